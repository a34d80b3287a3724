/*
 * Lets the user send a friend request to the user whose id arrives in the launching intent, along
 * with a chosen group, a remark and a verification reason. The group label starts from the local
 * default system group and may be replaced by the group stored under groupId. It is updated again
 * when the group picker returns under request code 3007. The action bar's send button checks the
 * input lengths and sends an "addFriend" command over XMPP. Depending on the JSON reply's
 * "result", it shows a toast, may store the new friend locally on a background task, and goes back
 * to the screen named by the "from" extra. The clickable flag, progressDialog and groupId are
 * shared between the click listener, the response callbacks and onActivityResult.
 */
package com.minonix.iportal.msg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendsAddConfirmActivity extends SherlockActivity {
	private SeuActionBarView.ActionBarBuilder builder;
	private EditText remarkEditText, reasonEditText;
	private ScrollView addConfirmScroview;
	private LinearLayout selectGroupLayout;
	/**
	 * userId is the request's target and stays 0 unless the intent carries one. groupId stays -1
	 * until the group picker returns one and is sent as categoryId. longinUserId becomes the owner
	 * of a newly stored friend.
	 */
	private long userId = 0l, groupId = -1l, longinUserId = 0l;
	private ProgressDialog progressDialog;
	/**
	 * Cleared when a request is sent and set back in both the success and failure callbacks, so
	 * taps made while a request is pending send nothing.
	 */
	private boolean clickable = true;// 按钮是否处于可用状态，默认为可用
	private Dao<Friend, Long> friendDao;
	private Dao<Group, Long> groupDao;
	private DBHelper dbHelper;
	private TextView groupNameTextView;
	/**
	 * from names the activity to return to after a request; passToOtherActivity matches it against
	 * three fixed names.
	 */
	private String groupName, from;

	private OnClickListener getFriendsGroupsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Calls FriendUtil.initFriendFomeNet before opening the group manager, which gets the
			// current groupId and needBlack "0"; its reply is handled under 3007 in
			// onActivityResult.
			FriendUtil.initFriendFomeNet(getApplicationContext());
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this,
					MsgGroupManageActivity.class);
			intent.putExtra("needBlack", "0");
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, 3007);
		}
	};
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);
			// Limits apply to trimmed text: at most 20 characters for the reason and 8 for the
			// remark. For example, a 21-character reason only shows a toast and nothing is sent.
			// The params below carry the untrimmed text.
			if (reasonEditText.getText().toString().trim()
					.length() > 20) {
				Toast.makeText(getApplicationContext(), "输入的验证信息长度超过最大长度",
						Toast.LENGTH_LONG).show();
			}else if (remarkEditText.getText().toString().trim()
					.length() > 8) {
				Toast.makeText(getApplicationContext(), "输入的别名长度超过最大长度",
						Toast.LENGTH_LONG).show();
			}else if (clickable) {
				clickable = false;
				Command cmd = new Command();
				cmd.setMethod("addFriend");
				Map<String, Object> map = new HashMap<String, Object>();
				// The target is wrapped as an Address of kind "u", e.g. userId 42 becomes new
				// Address("u", "42"), and its string form is sent.
				map.put("targetUserId", new Address("u", ""+userId).toString());
				map.put("categoryId", groupId);
				map.put("myReason", reasonEditText.getText().toString());
				map.put("noteName", remarkEditText.getText().toString());
				cmd.setParams(map);
				// The dialog is not created while the activity is finishing; both callbacks check
				// progressDialog for null before dismissing it.
				if (!MsgFriendsAddConfirmActivity.this.isFinishing()) {
					progressDialog = CommonProgressDialog
							.createCommonProgressDialog(
									MsgFriendsAddConfirmActivity.this,
									progressDialog,
									getResources()
											.getString(
													R.string.tip_request_friend_ing));
				}
				XMPPManager.getInstance().sendCommand(cmd,
						new IQResponseHandler() {
							@Override
							protected void success(String content) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								clickable = true;
								try {
									// The reply must hold "result": "1" is treated as success, "0"
									// comes with a "reason", and "2" means the friend was added at
									// once. A missing key throws JSONException, which is printed
									// below after the dialog has already been dismissed and
									// clickable restored.
									JSONObject obj = new JSONObject(content);
									String result = obj.getString("result");
									if (result != null && result.equals("1")) {// 成功
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(R.string.tip_request_friend_ed),
												Toast.LENGTH_SHORT).show();
										passToOtherActivity();
									} else if (result.equals("0")) {
										// The reasons redofriendrequest, existfriendblacklist and
										// notFoundDevice each show the same toast as result "1"
										// and navigate back; any other reason shows nothing and
										// stays on this screen.
										String reason = obj.getString("reason");
										if (reason.trim().equals(
												"redofriendrequest")) {
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(R.string.tip_request_friend_ed),
													Toast.LENGTH_SHORT).show();
											passToOtherActivity();
										} else if (reason.trim().equals(
												"existfriendblacklist")) {
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(R.string.tip_request_friend_ed),
													Toast.LENGTH_SHORT).show();
											passToOtherActivity();
										} else if (reason.trim().equals(
												"notFoundDevice")) {// 对方不在线
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(R.string.tip_request_friend_ed),
													Toast.LENGTH_SHORT).show();
											passToOtherActivity();
										}
									} else if (result.equals("2")) {// 成功添加好友
										// Before the new friend is stored, any row for this userId
										// under groupId -10 is deleted; a database error here is
										// printed and the rest still runs.
										try {
											friendDao = getHelper()
													.getFriendDao();
											friendDao.executeRaw(
													"delete from t_m_friend where userId=? and groupId=? ",
													userId + "", "-10");
										} catch (Exception e) {
											e.printStackTrace();
										}

										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(R.string.tip_add_friend_ed),
												Toast.LENGTH_SHORT).show();

										// insertFriendDB
										JSONObject data = obj
												.getJSONObject("data");
										// id, userId and groupId are read with get and parsed from
										// their string form, so a JSON number 1005 and the string
										// "1005" both give 1005.
										Friend fri = new Friend();
										fri.setId(Long.parseLong(data.get("id")
												.toString()));
										fri.setUserId(Long.parseLong(data.get(
												"userId").toString()));
										fri.setLoginName(data
												.getString("loginName"));
										fri.setIconUrl(data
												.getString("iconUrl"));
										// hasPhoto becomes true only when the value is the string
										// "1".
										fri.setHasPhoto(data
												.getString("hasPhoto") == null ? false
												: data.getString("hasPhoto")
														.equals("1"));
										fri.setSex(data.getString("sex"));
										fri.setMobilePhone(data
												.getString("mobilePhone"));
										fri.setTelephone(data
												.getString("telePhone"));
										fri.setEmail(data.getString("email"));
										fri.setPinyin(data.getString("pinyin"));
										String remark = data
												.getString("noteName");
										// An empty noteName is stored as an empty remark.
										if (remark != null
												&& !remark.equals("")) {
											fri.setRemark(remark);
										} else {
											fri.setRemark("");
										}
										fri.setUserName(data
												.getString("userName"));
										fri.setGroupId(Long.parseLong(data.get(
												"groupId").toString()));
										// Field4 and isActivated are optional: a missing Field4
										// becomes "" and a missing isActivated becomes false;
										// isActivated is true only for "1".
										fri
												.setField4(data
														.has("Field4") ? data
														.getString("Field4")
														: "");
										fri.setActivated(data
												.has("isActivated") ? data
												.getString("isActivated")
												.equals("1") : false);
										fri.setOwnerId(longinUserId);

										// The insert runs on an AsyncTask off the UI thread, and
										// passToOtherActivity is called right away without waiting
										// for it to finish.
										new MyInsertFriendDBTask()
												.execute(fri);

										passToOtherActivity();
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}

							// On failure the dialog is closed, a generic toast is shown and
							// sending is enabled again, so the user can retry from this screen.
							@Override
							protected void failure(int errorCode,
									String errorMsg) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								Toast.makeText(getApplicationContext(),
										"好友请求发送失败", Toast.LENGTH_SHORT).show();
								clickable = true;
							}
						});
			}
		}
	};
	/**
	 * The first back tap only hides the keyboard for both fields. The flag is never set back, so
	 * every later tap finishes the activity.
	 */
	private boolean isFirstClick = true;
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isFirstClick){
				isFirstClick = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(reasonEditText.getWindowToken(), 0);
			}else{
				finish();
			}
			
		}
	};

	/**
	 * Creates the helper lazily on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * 获取当前登录用户Id
	 * 
	 * @return
	 */
	private long getLonginUserId() {
		return SeuMobileUtil.getLoginUserId(this);
	}

	/**
	 * 获取默认分组的分组名称
	 */
	public String getDefaultGroupName() {
		// Returns the first group with isSystem true whose name is not "黑名单", e.g. system groups
		// [黑名单, 我的好友] give 我的好友. With no system groups it falls back to "我的好友". It returns null
		// when every system group is "黑名单" or when the query throws.
		String defaultGroupName = null;
		try {
			groupDao = getHelper().getGroupDao();
			List<Group> gs = groupDao.queryBuilder().where().eq("isSystem",
					true).query();
			if (gs != null && gs.size() != 0) {
				for (Group g : gs) {
					if (!g.getName().equals("黑名单")) {
						defaultGroupName = g.getName();
						break;
					}
				}
			} else {
				defaultGroupName = "我的好友";
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return defaultGroupName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friendsadd_confirm);
		longinUserId = getLonginUserId();
		groupNameTextView = (TextView) this
				.findViewById(R.id.friends_add_confirm_groupname);
		// The default group name is shown first; the lookup below may replace it.
		groupNameTextView.setText(getDefaultGroupName());
		remarkEditText = (EditText) this
				.findViewById(R.id.friends_add_confirm_remark);
		reasonEditText = (EditText) this
				.findViewById(R.id.friends_add_confirm_reason);
		addConfirmScroview = (ScrollView) this
				.findViewById(R.id.friends_add_confirm_scrollview);
		selectGroupLayout = (LinearLayout) this
				.findViewById(R.id.select_group);
		selectGroupLayout.setOnClickListener(getFriendsGroupsListener);
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The group list opens this screen with "groupName" only, so "userId" is read
				// only when it is there.
				if (bundle.get("userId") != null) {
					// Parsed from the extra's trimmed string form, so a long extra and a numeric
					// string extra are both accepted.
					userId = Long.parseLong(bundle.get("userId").toString().trim());
				}
				from = bundle.getString("from");
			}
		}

		try {
			// At this point groupId still holds its initial -1, so the label changes only if a
			// group with id -1 exists.
			Group gs = getHelper().getGroupDao().queryForId(groupId);
			if (gs != null) {
				String groupNameNew = gs.getName();
				groupNameTextView.setText(groupNameNew);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initActionBar();
		addConfirmScroview.scrollTo(0, 0);// 滚动到顶部
	}

	private void initActionBar() {
		// 初始化SeuActionBar
		builder = new SeuActionBarView.ActionBarBuilder(this);
		// The left button is wired to backListener and the right "发送" text to rightListener, which
		// sends the request.
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("发送", 0);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("验证信息", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(
				MsgFriendsAddConfirmActivity.this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply with a non-null groupName changes the selection; if the reply has
		// no "groupId" extra, groupId keeps its previous value.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3007:
				if (data != null
						&& data.getStringExtra("groupName") != null) {
					groupName = data.getStringExtra("groupName");
					groupId = data.getLongExtra("groupId",
							groupId);
					groupNameTextView.setText(groupName);
				}
				break;
			}
		}
	}
	
	/**
	 * Starts the activity named in "from" with CLEAR_TOP and SINGLE_TOP, which reuses an existing
	 * instance in the task and finishes the activities above it, this one included. A null or
	 * unknown value leaves this screen open.
	 */
	private void passToOtherActivity(){
		if(from!=null&&from.equals("MsgFriendsAddActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this,MsgFriendsAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MsgFriendsAddConfirmActivity.this.startActivity(intent);
		}else if(from!=null&&from.equals("ContactSomeOneDetailActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this,ContactSomeOneDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MsgFriendsAddConfirmActivity.this.startActivity(intent);
		}else if(from!=null&&from.equals("SearchContactActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this,SearchContactActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MsgFriendsAddConfirmActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Receives the Friend built from the reply as its first parameter and stores it in the
	 * background. Errors are printed, and the result is returned without further use.
	 */
	class MyInsertFriendDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected Friend doInBackground(Object... params) {
			final Friend fri = (Friend) params[0];
			try {
				// Sets the friendDao field because insertFriendDB reads that field rather than
				// taking a parameter.
				friendDao = getHelper().getFriendDao();
				insertFriendDB(fri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return fri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Needs friendDao to be set first. createOrUpdate updates an existing row with the same id
	 * instead of adding a second one.
	 */
	private void insertFriendDB(final Friend fri) throws Exception {
		friendDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});
	}
}
