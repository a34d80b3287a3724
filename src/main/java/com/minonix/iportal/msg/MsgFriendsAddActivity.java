/*
 * Lets the logged-in user search for people who are not yet their friends and start adding one. A
 * tap on the search text queries the local database and fills the shared users list that the
 * adapter shows. A tap on a result posts the user id to the server. If the reply carries a friend
 * record, it is saved locally on a background task and the user gets either a blacklist prompt or
 * an "already friends" toast; otherwise the contact detail page opens. The clickCheck flag allows
 * only one such request at a time.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加好友页面
 */
public class MsgFriendsAddActivity extends SherlockActivity {

	private EditText edit;
	private TextView text;

	/**
	 * 通过通讯录加好友的对象
	 */
	private LinearLayout addFromContactLayout;

	private ListView listView;
	private MsgFriendsAddAdapter msgFriendsAddAdapter;
	/**
	 * Owned by this activity and shared with the adapter by reference, so it is filled in place
	 * and followed by notifyDataSetChanged rather than replaced.
	 */
	private List<User> users = new ArrayList<User>();

	/**
	 * Stays null when the intent has no extras; becomes "-1" when there are extras but no groupId
	 * key.
	 */
	private String groupId;// 将新建的好友添加到指定的组
	private Dao<Friend, Long> friendDao;
	private Dao<User, Long> userDao;
	private DBHelper dbHelper;

	/**
	 * Both ids come from SeuMobileUtil.getLoginUserId. myId becomes the ownerId of saved friends,
	 * while longinUserId filters the local search.
	 */
	private long myId = 0;
	private long longinUserId = 0;

	/**
	 * Set on a list tap and cleared in onFailure or at the end of onSuccess, so taps made while a
	 * check request is pending are ignored.
	 */
	private boolean clickCheck = false;

	/**
	 * Creates the helper lazily on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}

	private ImageView resetView;// 清除文本内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_add);
		longinUserId = getLonginUserId();
		initActionBar();
		// 获得当前登陆者ID
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		edit = (EditText) findViewById(R.id.activity_msg_friends_add_edit);
		text = (TextView) findViewById(R.id.activity_msg_friends_add_text);
		addFromContactLayout = (LinearLayout) findViewById(R.id.add_from_contact_layout);
		// The contact entry first starts a contact refresh through ContactUtilNew, then opens
		// ContactActivity.
		addFromContactLayout.setOnClickListener(addFromContactListener);

		Intent intent = getIntent();

		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				// Any extra value is converted with toString, so a numeric groupId is passed on as
				// text.
				groupId = (b.get("groupId") != null ? b.get("groupId")
						.toString() : "-1");
			}
		}
		text.setOnClickListener(queryFriendsListener);
		listView = (ListView) findViewById(R.id.friends_add_listview);
		msgFriendsAddAdapter = new MsgFriendsAddAdapter(MsgFriendsAddActivity.this,
				users);
		// 将选择的分组ID一起传过去
		msgFriendsAddAdapter.setGroupId(groupId);
		listView.setAdapter(msgFriendsAddAdapter);
		listView.setOnItemClickListener(addFriendListener);

		// 清除文本框
		resetView = (ImageView) findViewById(R.id.search_reset);
		// Hidden until the text watcher sees input.
		resetView.setVisibility(View.GONE);
		resetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text also makes the watcher hide this reset icon again.
				edit.setText("");
				users.clear();
				msgFriendsAddAdapter.notifyDataSetChanged();
			}
		});
		// 文本框监听
		edit.addTextChangedListener(textWatcher);
	}

	@Override
	protected void onDestroy() {
		// Detaches the watcher added in onCreate before the activity is torn down.
		edit.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the reset icon only while the field has at least one character, even if that
			// character is whitespace.
			if (s.toString().length() > 0) {
				resetView.setVisibility(View.VISIBLE);
			} else {
				resetView.setVisibility(View.GONE);
			}
		}

	};

	private View.OnClickListener addFromContactListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContactUtilNew.initContactFomeNet(MsgFriendsAddActivity.this, false);
			Intent intent = new Intent(MsgFriendsAddActivity.this,
					ContactActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		// 设置标题文字
		builder.centerTextViewOptions("添加 ",0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private long getLonginUserId() {
		// 获得当前登陆者ID
		return SeuMobileUtil.getLoginUserId(this);
	}

	private View.OnClickListener queryFriendsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The trimmed text is used, so input of only spaces counts as empty and shows the
			// no-input toast.
			String accountOrName = edit.getText().toString().trim();
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

			try {
				if (!accountOrName.equals("")) {
					initData(accountOrName);
					// Runs even when initData found nothing, so the emptied list clears any
					// earlier results from the screen.
					msgFriendsAddAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(
							MsgFriendsAddActivity.this,
							getResources().getString(
									R.string.tip_newfriend_noinput),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 按账号、姓名或拼音查找尚未加为好友的用户
	 */
	private void initData(String accountOrName) {
		// Cleared first, so a failed or empty search leaves an empty list rather than stale rows.
		users.clear();
		try {
			dbHelper = getHelper();
			userDao = dbHelper.getUserDao();
			friendDao = dbHelper.getFriendDao();

			// 拿好友Id
			QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
			// groupId -10 is the blacklist group, as the prompt in checkFriendById shows.
			// Blacklisted users are left out of this id list, so they can still appear in search
			// results.
			List<Friend> fs = fbuilder.where().eq("ownerId", longinUserId)
					.and().ne("groupId", -10).query();

			List<Long> ls = new ArrayList<Long>();
			for (Friend f : fs) {
				ls.add(f.getUserId());
			}

			// 拿到输入的用户名对应的用户
			QueryBuilder<User, Long> builder = userDao.queryBuilder();
			// The same term goes into substring LIKE patterns on userName, pinyin and loginName,
			// chained with the self-exclusion and the notIn on existing friend ids. For example,
			// "li" becomes "%li%".
			builder.where().like("userName", "%" + accountOrName + "%").or()
					.like("pinyin", "%" + accountOrName + "%").or()
					.like("loginName", "%" + accountOrName + "%").and()
					.ne("id", longinUserId).and().notIn("id", ls);
			List<User> rs = builder.query();
			// No match gives a toast and an early return, so users stays empty.
			if (rs == null || rs.size() <= 0) {
				Toast.makeText(
						MsgFriendsAddActivity.this,
						getResources().getString(R.string.tip_contact_noresult),
						Toast.LENGTH_LONG).show();
				return;
			}
			users.addAll(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Resumes image loading when the screen returns and pauses it in onPause while it is
		// hidden.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	private AdapterView.OnItemClickListener addFriendListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the id and name at the tapped position before any later search replaces the
			// list.
			if (!clickCheck) {
				clickCheck = true;
				checkFriendById(users.get(position).getId(), users.get(position)
						.getUserName());
			}

		}
	};

	/**
	 * 验证是否已经添加为好友
	 */
	void checkFriendById(final long userId, final String userName) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		// Marks the request as one that needs the login session.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params,
				new SudyJsonHttpResponseHandler() {			

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Clears the guard so the user can tap again after a failed request.
						clickCheck = false;
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								// Result "1" means the server returned a friend record in data;
								// "0" is only logged; any other value opens the detail page
								// directly.
								if (result != null && result.equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									Friend fri = new Friend();
									// Parsing the toString of id, userId and groupId accepts both
									// JSON numbers and numeric strings.
									fri.setId(Long.parseLong(data.get("id").toString()));
									fri.setUserId(Long.parseLong(data.get("userId").toString()));

									fri.setLoginName(data.getString("loginName"));
									fri.setIconUrl(data.getString("iconUrl"));
									// Only the string "1" counts as having a photo.
									fri.setHasPhoto(data.getString("hasPhoto") != null
											&& data.getString("hasPhoto")
													.equals("1"));
									fri.setSex(data.getString("sex"));
									fri.setMobilePhone(data
											.getString("mobilePhone"));
									fri.setTelephone(data.getString("telePhone"));
									fri.setEmail(data.getString("email"));
									fri.setPinyin(data.getString("pinyin"));
									String remark = data
											.getString("noteName");
									// A null or empty noteName is stored as an empty remark.
									if (remark != null && !remark.equals("")) {
										fri.setRemark(remark);
									} else {
										fri.setRemark("");
									}

									fri.setUserName(data.getString("userName"));
									fri.setGroupId(Long.parseLong(data.get("groupId").toString()));
									
									// Field4 and isActivated are optional. A missing Field4
									// becomes "", and a missing isActivated counts as not
									// activated.
									fri.setField4(data.has("Field4")?data.getString("Field4"):"");	
									
									boolean f=data.has("isActivated")?data.getString("isActivated").equals("1"):false;
									fri.setActivated(f);	
									
									// Ties the stored record to the logged-in user. The search
									// filters on ownerId, so this record is excluded from later
									// searches unless its group is -10.
									fri.setOwnerId(myId);// 设置当前所属人id

									// 加入数据库
									new MyInsertFriendDBTask().execute(fri);

									// The blacklist check uses the group id from the server reply,
									// not the groupId passed to this screen.
									if (fri.getGroupId() == -10) {
										// 该用户在当前用户的黑名单中
										runOnUiThread(new Runnable() {
											@Override
											public void run() {

												AlertDialog ad = new AlertDialog.Builder(
														MsgFriendsAddActivity.this)
														.create();
												ad.setTitle("提示");
												ad.setMessage("该人员已经在你的黑名单中，是否继续添加好友？");
												// Confirming opens the contact detail page with the
												// same extras as the direct path below; cancel only
												// closes the dialog.
												ad.setButton(
														DialogInterface.BUTTON_POSITIVE,
														"确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Intent intent2 = new Intent(
																		getApplicationContext(),
																		ContactSomeOneDetailActivity.class);
																intent2.putExtra(
																		"fromType",
																		"user");
																intent2.putExtra(
																		"user",
																		userId);
																intent2.putExtra(
																		"userId",
																		userId);
																intent2.putExtra(
																		"groupId",
																		groupId);
																intent2.putExtra(
																		"userName",
																		userName);
																startActivity(intent2);
															}
														});
												ad.setButton(
														DialogInterface.BUTTON_NEGATIVE,
														"取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														});
												ad.show();
											}
										});
									} else {
										Toast.makeText(
												getApplicationContext(),
												"你们已经是好友", Toast.LENGTH_SHORT)
												.show();
									}

								} else if (result != null
										&& result.equals("0")) {
									SeuLogUtil.error(
											MsgFriendsAddActivity.class.getName(),
											"请求失败");
								} else {

									// 直接打开详情页
									Intent intent2 = new Intent(
											getApplicationContext(),
											ContactSomeOneDetailActivity.class);
									// userId is put under both "user" and "userId", next to the
									// group id and name this screen received.
									intent2.putExtra("fromType", "user");
									intent2.putExtra("user", userId);
									intent2.putExtra("userId", userId);
									intent2.putExtra("groupId", groupId);
									intent2.putExtra("userName", userName);
									startActivity(intent2);

								}

							} catch (JSONException e) {
								SeuLogUtil.error(
										MsgFriendsAddActivity.class.getName(),
										"解析json数据失败", e);
							}

						}
						super.onSuccess(statusCode, headers, response);
						// Reached after every branch of a non-null or null response, except when
						// an exception other than JSONException escapes.
						clickCheck = false;

					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void insertFriendDB(final Friend fri) throws Exception {
		// friendDao must be set before this call; the background task assigns it first.
		// createOrUpdate inserts the row, or updates it when one with the same id already exists.
		friendDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});
	}

	class MyInsertFriendDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected Friend doInBackground(Object... params) {
			// Expects exactly one Friend as its first parameter.
			Friend fri = (Friend) params[0];
			try {
				// Refreshes the shared dao field on the background thread before insertFriendDB
				// reads it.
				MsgFriendsAddActivity.this.friendDao = getHelper().getFriendDao();
				// 加入数据库
				insertFriendDB(fri);
			} catch (Exception e) {
				// A failed insert is only printed; the friend is still returned and nothing is
				// shown to the user.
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
	
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
