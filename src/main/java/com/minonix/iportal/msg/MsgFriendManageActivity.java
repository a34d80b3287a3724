/*
 * Screen that lists the friends in one group owned by the logged-in user, read from the local
 * ORMLite database. It lets the user toggle an edit mode in which rows can be selected, moved to
 * another group or deleted, and the group title renamed. onResume reloads the list through
 * initData, which refills the list and head map that the adapter was built with. The move and
 * delete buttons first gather the selected rows into friendListChecked and a comma-joined id
 * string. A later callback, either the group picker result or the confirm dialog, posts them to
 * the server; a server success mirrors the change locally and reloads the list, while a failure
 * only redraws it.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友管理页面<br/>
 * 实现了编辑 移动分组 删除好友 增加好友功能
 */
public class MsgFriendManageActivity extends SherlockFragmentActivity {

	private ListView listView;// 显示好友列表
	private MsgFriendManageAdapter adapter;// 好友列表适配器
	private DBHelper dbHelper;// 数据库管理Helper
	private Dao<Friend, Long> friendDao;
	/**
	 * Same list instance handed to the adapter in onCreate. It is only cleared and refilled in
	 * place, never replaced, so notifyDataSetChanged is enough to show new rows.
	 */
	private List<Friend> data = new ArrayList<Friend>();// 真实显示的数据
	/**
	 * Read from the groupId extra in onCreate and stays 0 without one. The values -10 and -1
	 * switch off title editing, and -10 also sends moves through moveGroupFromBlackListNet.
	 */
	private long groupId;// 组Id
	private String groupName = "分组成员";// 组名称
	private TextView rightView;// 编辑/完成按钮文字
	private LinearLayout rightLayout;// 编辑/完成按钮
	private LinearLayout backLayout;// 返回按钮
	private EditText editTitle;// 标题内容
	private LinearLayout clearLayout;// 标题清空按钮
	private LinearLayout editLayout;// 操作布局
	private LinearLayout moveFriendLayout;// 移动组
	private LinearLayout deletefriendLayout;// 删除好友
	private LinearLayout addFriendLayout;// 增加成员布局
	/**
	 * Static, so every instance of this screen shares one flag, along with any other code that
	 * reads it. The back handlers and rightListener flip it and then redraw the list.
	 */
	public static boolean isEdit = false;// 是否在编辑界面标志

	/**
	 * Filled together with builder by the move and delete buttons, and read later by
	 * onActivityResult or deleteFriendListener. Both must therefore describe the same selection.
	 */
	List<Friend> friendListChecked = new ArrayList<Friend>();// 被选中的成员
	/**
	 * Example: selected user ids 23 and 234 give "23,234".
	 */
	private StringBuilder builder = new StringBuilder();// 被选中的用户id 以","隔开
	private long longinUserId = 0;// 登录用户id

	/**
	 * Same map instance given to the adapter. initData merges into it with putAll, so entries
	 * loaded for earlier lists stay in it.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();// 头像的信息参数
																				// Map<Userid,姓名名称...>

	/**
	 * 获取数据库帮助类
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			// Fetched lazily and cached; initData also reassigns this field through this method.
			dbHelper = DBHelper.getInstance(this);
		}

		return dbHelper;
	}

	/**
	 * 获取当前登录的用户的ID
	 */
	private long getLonginUserId() {
		return SeuMobileUtil.getLoginUserId(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isEdit = false; // a new screen starts out of edit mode, whatever an earlier one was left in
		setContentView(R.layout.activity_msg_friendmanage);

		longinUserId = getLonginUserId();
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				// The extra is read as an Object and its string form is trimmed and parsed, so
				// either a long or a numeric string yields the id.
				if (bundle.get("groupId") != null) {
					this.groupId = Long.parseLong(bundle.get("groupId")
							.toString().trim());
				}
				if (bundle.get("groupName") != null) {
					this.groupName = bundle.get("groupName").toString().trim();
				}
			}
		}

		initActionBar();// 初始化ActionBar

		rightView = (TextView) findViewById(R.id.right_actionbar_title_edit);
		rightView.setText("编辑");
		rightLayout = (LinearLayout) findViewById(R.id.right_actionbar_title_edit_layout);
		rightLayout.setOnClickListener(rightListener);

		editTitle = (EditText) findViewById(R.id.title_actionbar_icon_title_edit);
		clearLayout = (LinearLayout) findViewById(R.id.clear_title);
		backLayout = (LinearLayout) findViewById(R.id.left_actionbar_title_edit);
		backLayout.setOnClickListener(backListener);

		editLayout = (LinearLayout) findViewById(R.id.friendmanage_edit);

		listView = (ListView) findViewById(R.id.friendmanage_listview);

		// The adapter holds data and map by reference; both are still empty here and are filled in
		// onResume via initData.
		adapter = new MsgFriendManageAdapter(this, data, map);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);

		moveFriendLayout = (LinearLayout) findViewById(R.id.move_friend);
		deletefriendLayout = (LinearLayout) findViewById(R.id.delete_friend);
		deletefriendLayout.setOnClickListener(deleteListener);
		moveFriendLayout.setOnClickListener(moveListener);

		addFriendLayout = (LinearLayout) findViewById(R.id.add_friend);
		addFriendLayout.setOnClickListener(addListener);

	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		// 使用CommActionBar,实现通用MainActionBar
		CommonActionBar.getInstance().setActionBar(this, groupName);
	}

	/**
	 * 增加好友方法，跳转到添加好友页面
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MsgFriendManageActivity.this,
					MsgFriendsAddActivity.class);
			// Only the group id is passed on; a member added there shows up here when onResume
			// reloads the list on return.
			intent.putExtra("groupId", groupId);
			startActivity(intent);

		}
	};

	/**
	 * 移动操作方法，移动好友分组到指定的分组
	 */
	private View.OnClickListener moveListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Rebuild the selection from scratch: clear the id string and the list, then append
			// ",id" for every selected row.
			builder.delete(0, builder.length());
			friendListChecked.clear();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).isSelected()) {
					friendListChecked.add(data.get(i));
					builder.append("," + data.get(i).getUserId());
				}
			}
			// Drop the leading comma; with nothing selected the builder is empty and delete(0, 1)
			// removes nothing.
			builder.delete(0, 1);
			// Checks run in order: an empty list first, then no selection, and only then the move
			// itself.
			if (data.size() == 0) {
				Toast.makeText(MsgFriendManageActivity.this, "抱歉，没有人员可操作！",
						Toast.LENGTH_LONG).show();
			} else if (friendListChecked.size() == 0) {
				Toast.makeText(MsgFriendManageActivity.this, "请选择要移动的成员",
						Toast.LENGTH_LONG).show();
			} else {
				// From group -10 only a single member may be moved at a time, while any other
				// group hands the whole selection to the picker.
				if (groupId == -10) {
					if (friendListChecked.size() == 1) {
						Intent intent = new Intent(
								MsgFriendManageActivity.this,
								MsgGroupManageActivity.class);

						// 3007 is the request code that onActivityResult matches; the picked group
						// id comes back in the result extras.
						startActivityForResult(intent, 3007);
					} else {
						Toast.makeText(MsgFriendManageActivity.this,
								"请一个一个移动，不支持批量移动哦，亲！", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Intent intent = new Intent(MsgFriendManageActivity.this,
							MsgGroupManageActivity.class);

					startActivityForResult(intent, 3007);
				}

			}
		}
	};

	/**
	 * 删除好友方法，弹出确认框
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Same collection step as the move button, leaving builder and friendListChecked ready
			// for deleteFriendListener.
			builder.delete(0, builder.length());
			friendListChecked.clear();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).isSelected()) {
					friendListChecked.add(data.get(i));
					builder.append("," + data.get(i).getUserId());
				}
			}
			builder.delete(0, 1);
			if (data.size() == 0) {
				Toast.makeText(MsgFriendManageActivity.this, "抱歉，没有人员可操作！",
						Toast.LENGTH_LONG).show();
			} else if (friendListChecked.size() == 0) {
				Toast.makeText(MsgFriendManageActivity.this, "请选择要删除的成员",
						Toast.LENGTH_LONG).show();
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(
						MsgFriendManageActivity.this).create();
				alertDialog.setTitle("提示");
				alertDialog.setMessage("您确认要删除吗，确认继续？");
				// One listener serves both buttons and tells them apart by its which argument.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认",
						deleteFriendListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						deleteFriendListener);
				alertDialog.show();

			}

		}
	};

	/**
	 * 删除确认框的处理，确认后从网络删除好友
	 */
	private DialogInterface.OnClickListener deleteFriendListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {

				// Uses the shared builder and selection exactly as they were set when the dialog
				// was opened.
				deleteDataFromNet(builder.toString(), friendListChecked);

			} else {
				dialog.dismiss();
			}

		}
	};

	/**
	 * 界面返回方法
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// In edit mode, back resets the flag, hides the action panel, restores the button text
			// and may post a renamed title via changeEditTextShow. Outside edit mode it closes the
			// screen.
			if (isEdit) {
				isEdit = false;
				adapter.notifyDataSetChanged();

				editLayout.setVisibility(View.GONE);
				rightView.setText("编辑");

				changeEditTextShow();
			} else {
				MsgFriendManageActivity.this.finish();
			}
		}
	};

	/**
	 * ActionBar上编辑数据方法，展示出操作栏
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Entering edit mode shows the action panel and unlocks the title; leaving it hides
			// the panel and may post a rename.
			if (!isEdit) {
				editLayout.setVisibility(View.VISIBLE);
				rightView.setText("完成");

				changeEditTextEdit();
			} else {
				editLayout.setVisibility(View.GONE);
				rightView.setText("编辑");

				changeEditTextShow();
			}
			// The flag flips after the views change, and the list is then redrawn once with the
			// new value.
			isEdit = !isEdit;
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 列表项点击事件处理
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (null != data && data.size() > 0) {
				if (isEdit) {
					// In edit mode a tap toggles the row's selected flag instead of opening
					// details.
					data.get(position).setSelected(
							!data.get(position).isSelected());
					adapter.notifyDataSetChanged();
				} else {
					Intent contactDetailItent = new Intent(
							MsgFriendManageActivity.this,
							ContactSomeOneDetailActivity.class);
					contactDetailItent.putExtra("fromType", "friend");
					contactDetailItent
							.putExtra("fromActivity", "friendManage");
					contactDetailItent.putExtra("userName", data.get(position)
							.getUserName());
					// The user extra carries getId(), the row id, while userName carries the
					// display name.
					contactDetailItent.putExtra("user", data.get(position)
							.getId());
					startActivity(contactDetailItent);
				}
			}
		}
	};

	/**
	 * 选择分组后返回组id的处理操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {

		// Only a successful result from the group picker is handled; a cancelled pick leaves the
		// selection and the list unchanged.
		if (resultCode == RESULT_OK && requestCode == 3007) {
			// This local variable shadows the field and stays -1 when the result carries no
			// groupId extra.
			long groupId = -1;
			if (resultData != null) {
				Bundle bundle = resultData.getExtras();
				if (bundle != null) {
					if (bundle.get("groupId") != null) {
						groupId = Long.parseLong(bundle.get("groupId")
								.toString().trim());
					}

				}

			}
			// Moving to the group already shown sends nothing. Example: while showing group 5,
			// picking 5 does nothing, and picking 8 posts a move to group 8.
			if (this.groupId != groupId) {
				// Members of group -10 go through their own endpoint with flat parameters; every
				// other group sends a JSON object.
				if (this.groupId == -10) {
					moveGroupFromBlackListNet(builder.toString(), groupId,
							friendListChecked);
				} else {
					moveGroupFromNet(builder.toString(), groupId,
							friendListChecked);
				}

			}

		}
	}

	/**
	 * 从网络移动到新的组
	 * 
	 * @param selectedIds
	 *            ："23,234"
	 * @param gId
	 * @param friendList
	 */
	private void moveGroupFromNet(String selectedIds, final long gId,
			final List<Friend> friendList) {
		RequestParams params = new RequestParams();
		JSONObject groupidObj = new JSONObject();
		JSONArray useridsAry = new JSONArray();

		try {

			groupidObj.put("groupId", gId);
			// Each id is added to the JSON array as a string, so "23,234" becomes ["23","234"].
			String[] userIds = selectedIds.split(",");
			for (String userId : userIds) {
				useridsAry.put(userId);
			}

			groupidObj.put("userId", useridsAry);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// The request carries a single friendMove parameter holding {groupId, userId:[...]}.
		params.put("friendMove", groupidObj);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On failure the list is only redrawn; selections and local data stay as
						// they were.
						adapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info = "";
							try {
								// The server signals success with result "1". Otherwise its reason
								// text is logged and shown as the toast.
								if (response.getString("result").equals("1")) {
									info = "移动分组成功";

									// Each moved friend gets the new group id in the local
									// database before the list reloads.
									for (Friend friend : friendList) {
										friend.setGroupId(gId);
										try {
											getHelper().getFriendDao().update(
													friend);
										} catch (SQLException e) {

											e.printStackTrace();
										}
									}
									// Here groupId is the field, the group on screen, so the moved
									// friends drop out of the reloaded list.
									initData(groupId, longinUserId);
								} else {
									info = response.getString("reason");
									SeuLogUtil.error(
											MsgFriendManageActivity.class
													.getName(), info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(
										MsgFriendManageActivity.class.getName(),
										info);
							}
							Toast.makeText(getApplicationContext(), info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});

	}

	/**
	 * 移动黑名单到新的组别
	 * 
	 * @param selectedIds
	 * @param gId
	 * @param friendList
	 */
	private void moveGroupFromBlackListNet(String selectedIds, final long gId,
			final List<Friend> friendList) {
		RequestParams params = new RequestParams();

		// Unlike moveGroupFromNet, the ids travel as one comma-separated string in a plain userId
		// parameter.
		params.put("groupId", gId);
		params.put("userId", selectedIds);

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Move_Friend_From_Blacklist, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						adapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info = "";
							try {
								if (response.getString("result").equals("1")) {
									info = "移动分组成功";

									for (Friend friend : friendList) {
										friend.setGroupId(gId);
										try {
											// createOrUpdate inserts the row when it is absent,
											// rather than only updating an existing one.
											getHelper().getFriendDao()
													.createOrUpdate(friend);
										} catch (SQLException e) {

											e.printStackTrace();
										}
									}
									initData(groupId, longinUserId);
								} else if (response.getString("reason")
										.startsWith("1")) {
									// Reached when result is not "1" but the reason starts with
									// "1". It opens MsgFriendsAddActivity without a groupId extra
									// and leaves info unset.
									Intent intent = new Intent(
											getApplicationContext(),
											MsgFriendsAddActivity.class);
									startActivity(intent);
								} else {
									info = response.getString("reason");
									SeuLogUtil.error(
											MsgFriendManageActivity.class
													.getName(), info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(
										MsgFriendManageActivity.class.getName(),
										info);
							}
							Toast.makeText(getApplicationContext(), info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});

	}

	/**
	 * 从网络删除好友
	 * 
	 * @param selectedIds
	 * @param flist
	 */
	private void deleteDataFromNet(String selectedIds, final List<Friend> flist) {
		RequestParams params = new RequestParams();
		JSONObject groupidObj = new JSONObject();
		JSONArray useridsAry = new JSONArray();

		try {

			// The request names the group on screen, since deletion has no target group.
			groupidObj.put("groupId", groupId);
			String[] userIds = selectedIds.split(",");
			for (String userId : userIds) {
				useridsAry.put(userId);
			}

			groupidObj.put("userId", useridsAry);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		params.put("friendDelete", groupidObj);

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						adapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info = "";
							try {
								if (response.getString("result").equals("1")) {
									info = "删除成功";

									for (Friend friend : flist) {

										try {
											// Only after the server confirms is each friend row
											// deleted locally, followed by a reload from the
											// database.
											getHelper().getFriendDao().delete(
													friend);
										} catch (SQLException e) {

											e.printStackTrace();
										}
									}
									initData(groupId, longinUserId);
								} else {
									info = response.getString("reason");
									SeuLogUtil.error(
											MsgFriendManageActivity.class
													.getName(), info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(
										MsgFriendManageActivity.class.getName(),
										info);
							}
							Toast.makeText(getApplicationContext(), info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});

	}

	/**
	 * 初始化显示的数据
	 * 
	 * @param gId
	 * @param userId
	 */
	private void initData(long gId, long userId) {
		dbHelper = getHelper();
		try {
			// Cleared first so a reload replaces the rows rather than appending to them.
			data.clear();
			friendDao = dbHelper.getFriendDao();
			// Loads only friends of group gId owned by userId; groupId and ownerId are the column
			// names matched.
			List<Friend> flist = friendDao.queryBuilder().where()
					.eq("groupId", gId).and().eq("ownerId", userId).query();
			data.addAll(flist);

			// Head info is looked up by user ids converted to strings, one per row; an empty group
			// queries with an empty array.
			String[] ids = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				ids[i] = data.get(i).getUserId() + "";
			}
			map.putAll(ShowHeadUtil.getInstance(getApplicationContext())
					.queryShowHeadResult(ids));

			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 编辑模式下返回键退出编辑，否则关闭页面
	 */
	@Override
	public void onBackPressed() {
		// Same steps as backListener: the hardware back key first leaves edit mode, and it closes
		// the screen only when not editing.
		if (isEdit) {
			isEdit = false;
			adapter.notifyDataSetChanged();

			editLayout.setVisibility(View.GONE);
			rightView.setText("编辑");

			changeEditTextShow();
		} else {
			finish();
		}
	}

	/**
	 * 将EditText转换成可以编辑的状态，并获取焦点
	 */
	void changeEditTextEdit() {

		// Groups -10 and -1 keep a fixed title. For any other group the title becomes editable,
		// with the cursor at its end and the clear button shown.
		if (groupId != -10 && groupId != -1) {
			editTitle.setEnabled(true);
			editTitle.setInputType(InputType.TYPE_CLASS_TEXT);
			editTitle.setSelection(editTitle.getText().length());
			editTitle.setFocusableInTouchMode(true);
			editTitle.setFocusable(true);
			editTitle.requestFocus();
			editTitle.setBackgroundResource(R.color.white_bg);
			editTitle.setTextColor(getResources().getColor(R.color.black_bg));
			clearLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 将可编辑EditText转换成不可编辑状态
	 */
	void changeEditTextShow() {
		if (groupId != -10 && groupId != -1) {
			String title = editTitle.getText().toString();
			// An emptied title falls back to groupName so that the bar is not left blank.
			if (title == null || title.equals("")) {
				editTitle.setText(groupName);
			}
			editTitle.setEnabled(false);
			editTitle.setFocusableInTouchMode(false);
			editTitle.setFocusable(false);
			editTitle.setBackgroundResource(R.drawable.app_bg);
			editTitle.setTextColor(getResources()
					.getColor(R.color.white_bg));
			clearLayout.setVisibility(View.GONE);
			// A rename is posted only for a non-empty title that differs from groupName. Example:
			// groupName "Classmates" edited to "Old classmates" posts the new text. Because
			// groupName changes only on server success, a failed post is sent again the next time
			// edit mode ends.
			if (title != null && !title.equals("") && !title.equals(groupName)) {
				updateGroupName(title);
			}
		}
	}

	/**
	 * 更新分组的分组名称
	 * 
	 * @param title
	 */
	void updateGroupName(final String title) {
		// Delegates straight to the network call; the local row is updated only inside that call's
		// success handler.
		updateGroupNameOnLine(title);
	}

	void updateGroupNameOnLine(final String title) {
		RequestParams params = new RequestParams();
		// The new name and the current group id are sent as plain parameters.
		params.put("groupName", title);
		params.put("groupId", groupId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_Group_Name_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									Toast.makeText(getApplicationContext(),
											"修改成功", Toast.LENGTH_SHORT).show();
									// groupName changes only on success, so later comparisons in
									// changeEditTextShow use the confirmed name.
									groupName = title;
									try {

										// The local t_m_group row is updated with raw SQL, with
										// the id passed as a string argument.
										getHelper()
												.getGroupDao()
												.executeRaw(
														"update t_m_group set name=? where id=?",
														title,
														groupId + "");
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} else {
									SeuLogUtil.error(getApplicationContext()
											.toString(), response
											.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(getApplicationContext()
										.toString(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {

						super.onFinish();
					}

				});

	}

	@Override
	protected void onResume() {
		// Image loading resumes here and pauses in onPause, following the screen's visibility.
		ImageLoader.getInstance().resume();
		// Reloading on every resume picks up members added or changed by screens opened from here.
		initData(groupId, longinUserId);
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

}
