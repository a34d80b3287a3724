/*
 * Lets the logged-in user rename, create, delete and reorder their friend groups, keeping the
 * local ORMLite group table in step with the server. Each edit is first posted to the server; only
 * when the JSON reply carries result "1" does the activity bump a per-user friend-list version
 * counter in shared preferences, apply the same change to the local table, and reload the list
 * through initData. Drag-and-drop reordering changes only the in-memory list and sets the static
 * sortHasChange flag. Leaving the screen through back or the action-bar arrow runs exitActivity,
 * which uploads the new order and finishes only after the server accepts it.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManageActivity extends SherlockActivity {

	/**
	 * Built over the same groupsData list object, so its remove and insert calls change the list
	 * that sortGroups and initData read.
	 */
	private GroupManageAdapter groupManageAdapter;
	/**
	 * Groups shown in the list, in on-screen order; initData refills it from the database and
	 * drags reorder it in place.
	 */
	private List<Group> groupsData = new ArrayList<Group>();
	/**
	 * Holds the one group picked for deletion so the confirmation dialog's listener can pass it to
	 * deleteDataFromNet later.
	 */
	private List<Group> groupListForDelete = new ArrayList<Group>();
	/**
	 * Set once in onCreate from SeuMobileUtil; used as the owner of newly added groups and in the
	 * friend lookup before a delete.
	 */
	private long ownerId;
	private DragSortListView groupListView;
	private DBHelper dbHelper;
	/**
	 * Id of the group picked for deletion, kept until the user answers the confirmation dialog.
	 */
	private long currentGroupId;
	/**
	 * Set again by initData and by the sort-success handler before each use.
	 */
	private Dao<Group, Long> groupDao;
	/**
	 * Static, so it belongs to the class and not to one instance; drops set it and a successful
	 * sort upload clears it.
	 */
	public static boolean sortHasChange = false;
	/**
	 * Returned by SeuUtil.setListEmptyView with a loading animation; initData switches it to the
	 * no-data image when the query finds no groups.
	 */
	private GifMovieView emptyView;

	/**
	 * Tapping a row opens a rename dialog for that group.
	 */
	private AdapterView.OnItemClickListener editGroupListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows whose group id is -1 open no dialog.
			if (groupsData.get(position).getId()!= -1) {
				LayoutInflater inflater = LayoutInflater
						.from(GroupManageActivity.this);
				View textEntryView = inflater.inflate(
						R.layout.item_msg_group_dialog, null);
				final EditText etCon = (EditText) textEntryView
						.findViewById(R.id.edittext_edit);
				final Group group = groupsData.get(position);
				etCon.setText(group.getName());
				// Puts the cursor after the current name, so typing adds to the end instead of the
				// start.
				etCon.setSelection(group.getName().length());

				TextView textView = (TextView) textEntryView
						.findViewById(R.id.edittext_view);

				textView.setText("编辑分组名称");

				final TextView m_btnConfirm, m_btnCancel;
				final android.app.AlertDialog m_currDlg;
				m_btnConfirm = (TextView) textEntryView
						.findViewById(R.id.plsBtnConfirm);
				m_btnCancel = (TextView) textEntryView
						.findViewById(R.id.plsBtnCancel);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupManageActivity.this);
				m_currDlg = builder.create();
				m_currDlg.setView(textEntryView);
				m_currDlg.show();
				// With cancelling turned off, only the dialog's own confirm and cancel buttons can
				// close it.
				m_currDlg.setCancelable(false);

				// 为确认和取消按钮添加事件

				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {

						switch (v.getId()) {
						case R.id.plsBtnConfirm:
							// Names are trimmed. A blank entry becomes the default group name, and
							// anything over 20 characters shows a toast while the dialog stays
							// open for another try.
							String str = etCon.getText().toString().trim();
							if (str.length() == 0) {
								str = "我的分组";

							}
							if (str.length() > 20) {
								Toast.makeText(getApplicationContext(),
										"输入的长度超过最大长度", Toast.LENGTH_LONG)
										.show();
							} else {
								// The dialog closes before the request is sent. The name shown in
								// the list changes only after the server reply comes back and
								// initData reloads the list.
								m_currDlg.cancel();
								updateGroupNameOnLine(str, group.getId());
							}

							break;
						case R.id.plsBtnCancel:
							m_currDlg.cancel();
							break;
						default:
							break;
						}
					}
				};
				m_btnConfirm.setOnClickListener(clickListener);
				m_btnCancel.setOnClickListener(clickListener);

			}

		}
	};

	// 拖动完成后更新数据

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started changes nothing and leaves the flag alone. Otherwise
			// the group is taken out and put back at the target index; for example, dragging from
			// 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A].
			if (from != to) {
				sortHasChange = true;
				Group item = (Group) groupManageAdapter.getItem(from);
				groupManageAdapter.remove(item);
				groupManageAdapter.insert(item, to);
				groupListView.moveCheckState(from, to);
			}
		}
	};

	/**
	 * Fetches the shared DBHelper on first use and reuses it after that.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage);

		// Read before the list is set up, since row clicks and the add handler depend on it.
		ownerId = SeuMobileUtil.getLoginUserId(GroupManageActivity.this);
		initActionBar();
		groupListView = (DragSortListView) findViewById(R.id.group_listview);
		// The adapter starts empty; onResume, which runs after onCreate, loads the rows.
		groupManageAdapter = new GroupManageAdapter(this, groupsData);
		groupListView.setAdapter(groupManageAdapter);
		groupListView.setDropListener(onDrop);
		groupListView.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		groupListView.setOnItemClickListener(editGroupListener);
		// The empty view shows the loading animation until initData finds out whether any groups
		// exist.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
                groupListView,R.drawable.iportal_loading);

	}

	// 更新分组名称

	void updateGroupNameOnLine(String str, final long id) {
		// Posts the new name and group id with login required; the local table is only updated
		// after the server agrees.
		RequestParams params = new RequestParams();

		params.put("groupName", str);
		params.put("groupId", id);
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
						// A null reply changes nothing locally and shows no toast.
						if (response != null) {
							try {
								// Result "1" means the server accepted the change. Any other
								// result logs the server's reason and changes nothing locally.
								if (response.getString("result").equals("1")) {
									String version = SeuMobileUtil
											.getStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version");
									// A missing counter starts from 0, so "" becomes "0" and then
									// "1"; a stored "4" becomes "5".
									if (version.equals("")) {
										version = "0";
									}
									String newVersion = Integer
											.parseInt(version) + 1 + "";
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version",
													newVersion);
									Toast.makeText(getApplicationContext(),
											"修改成功", Toast.LENGTH_SHORT).show();

									try {
										// Raw SQL renames the row matching both the group id and
										// the current owner, so another user's group with the same
										// id is left untouched.
										getHelper().getGroupDao()
												.executeRaw(
														"update t_m_group set name=? where  id=? and ownerId=?",
														str, id + "",
														getLoginUserId() + "");
										// Reloads the list from the table so the new name shows.
										initData();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} else {
									SeuLogUtil.error(getApplicationContext()
											.toString(),
											response.getString("reason"));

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

	/**
	 * Back does not call the default handler; it goes through exitActivity so an unsaved new order
	 * is uploaded before the screen closes.
	 */
	@Override
	public void onBackPressed() {
		exitActivity();
	}

	protected void onResume() {
		super.onResume();
		// Reloads the groups each time the screen comes to the front, including the first time
		// after onCreate.
		initData();
	}

	public void exitActivity() {
		// While a new order is unsaved, finishing happens inside sortGroups' success path;
		// otherwise the activity closes right away with the slide-down animation.
		if (sortHasChange) {
			sortGroups(); // the flag clears once the server took the order, so a failed sync is tried again
		}

		else {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
		}

	}

	private void sortGroups() {
		// Sends each group's id with a sort weight that counts down from the top. With three
		// groups the top gets 2, the middle 1 and the bottom 0, which matches initData's
		// descending sort order.
		JSONArray array = new JSONArray();
		for (int i = 0; i < groupsData.size(); i++) {
			JSONObject obj = new JSONObject();
			Group group = groupsData.get(i);
			try {
				obj.put("groupId", group.getId() + "");
				obj.put("sort", groupsData.size() - i - 1 + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		final String url = Urls.AdjustFriendGroup_URL;
		RequestParams params = new RequestParams();
		// The whole order goes up as one JSON array string in a single groupAdjust parameter.
		params.put("groupAdjust", array.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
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
								// Only an accepted order is written locally and closes the screen.
								// On any other reply the screen stays open and the flag stays set.
								if (response.getString("result").equals("1")) {
									String version = SeuMobileUtil
											.getStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version");
									if (version.equals("")) {
										version = "0";
									}
									String newVersion = Integer
											.parseInt(version) + 1 + "";
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version",
													newVersion);
									try {
										groupDao = getHelper().getGroupDao();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}

									// Writes the same countdown weights into the local rows, so
									// the next descending query gives back the dragged order.
									for (int i = 0; i < groupsData.size(); i++) {
										Group c = groupsData.get(i);
										c.setSort(groupsData.size() - i - 1);
										try {
											groupDao.createOrUpdate(c);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}

									// Cleared before finish so a later exitActivity call does not
									// upload the order again.
									sortHasChange = false;
									finish();
									overridePendingTransition(R.anim.hold,
											R.anim.push_bottom_out);
								} else {
									// The screen stays open, so the user can press back again to
									// retry the upload.
									Toast.makeText(getApplicationContext(),
											"服务器内部错误，排序失败",
											Toast.LENGTH_SHORT).show();
									SeuLogUtil.error("RssColumnSelectActivity",
											response.getString("reason"));

								}

							} catch (JSONException e) {
								SeuLogUtil.error("RssColumnSelectActivity",
										"解析json数据失败", e);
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

	private void initData() {
		try {
			groupsData.clear();
			// Clears first so a reload never appends rows on top of old ones.
			groupDao = getHelper().getGroupDao();
			// Sorted by sort weight and then by id, both descending, and limited to the current
			// owner. Groups with ids -10 and -1 are left out of the list.
			Where<Group, Long> where = groupDao.queryBuilder()
					.orderBy("sort", false).orderBy("id", false).where()
					.eq("ownerId", getLoginUserId()).and().ne("id", -10).and()
					.ne("id", -1);
			List<Group> rs = where.query();
			// An empty result switches the empty view to the no-data image; the adapter is still
			// refreshed with the empty list.
			if (rs == null || rs.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}
			groupsData.addAll(rs);
			groupManageAdapter.notifyDataSetChanged();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到当前用户的id
	 */
	private long getLoginUserId() {

		// Returns 0 when the stored login JSON is missing, empty, equal to "0", or fails to parse.
		long ownerId = 0;
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(
				getApplicationContext(), "login_user");
		// Reads userId from the JSON kept under the "login_user" preference key; this value, not
		// the ownerId field, scopes the queries and raw SQL updates.
		if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
			JSONObject userObj;
			try {
				userObj = new JSONObject(userJson);
				ownerId = Long.parseLong(userObj.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ownerId;
	}

	private void initActionBar() {
		// The left arrow runs exitActivity just like back, and the right button with the add icon
		// opens the create-group dialog.
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("分组管理", 0);
		builder.rightViewOptions(R.drawable.app_bg, rigClickListener);
		builder.rightImageViewOptions(R.drawable.addfriend);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * 按钮监听回调
	 */

	private View.OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();

		}
	};

	/**
	 * Opens the same dialog layout as rename, with an empty field, to create a new group.
	 */
	private OnClickListener rigClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			LayoutInflater inflater = LayoutInflater
					.from(GroupManageActivity.this);
			View textEntryView = inflater.inflate(
					R.layout.item_msg_group_dialog, null);
			final EditText etCon = (EditText) textEntryView
					.findViewById(R.id.edittext_edit);
			// Moves the cursor to the end of the empty field's text when that text is a Spannable.
			etCon.setHint("请输入分组名称");
			CharSequence text = etCon.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			TextView textView = (TextView) textEntryView
					.findViewById(R.id.edittext_view);

			textView.setText("创建分组");

			final TextView m_btnConfirm, m_btnCancel;
			final android.app.AlertDialog m_currDlg;
			m_btnConfirm = (TextView) textEntryView
					.findViewById(R.id.plsBtnConfirm);
			m_btnCancel = (TextView) textEntryView
					.findViewById(R.id.plsBtnCancel);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					GroupManageActivity.this);
			m_currDlg = builder.create();
			m_currDlg.setView(textEntryView);
			m_currDlg.show();
			m_currDlg.setCancelable(false);

			// 为确认和取消按钮添加事件

			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					case R.id.plsBtnConfirm:
						String str = etCon.getText().toString().trim();
						if (str.length() == 0) {
							str = "我的分组";

						}
						// The same checks as rename: blank becomes the default name and more than
						// 20 characters keeps the dialog open.
						if (str.length() > 20) {
							Toast.makeText(getApplicationContext(),
									"输入的长度超过最大长度", Toast.LENGTH_LONG).show();
						} else {
							m_currDlg.cancel();
							addDataToNet(str);
						}

						break;
					case R.id.plsBtnCancel:
						m_currDlg.cancel();
						break;
					default:
						break;
					}
				}
			};
			m_btnConfirm.setOnClickListener(clickListener);
			m_btnCancel.setOnClickListener(clickListener);

		}
	};

	/**
	 * Posts only the name; the server returns the new group's id, name and sort, which are saved
	 * locally.
	 */
	private void addDataToNet(String str) {

		String url = Urls.AddGroup_URL;
		RequestParams params = new RequestParams();
		params.add("groupName", str);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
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
							String info;
							try {
								if (response.getString("result").equals("1")) {
									String version = SeuMobileUtil
											.getStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version");
									if (version.equals("")) {
										version = "0";
									}
									String newVersion = Integer
											.parseInt(version) + 1 + "";
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													SeuMobileUtil
															.getLoginUserId(getApplicationContext())
															+ "friend_list_version",
													newVersion);
									info = "添加成功";
									// The stored row is built from the server's data object rather
									// than from the typed text, so the local id matches the
									// server's.
									JSONObject object = response
											.getJSONObject("data");

									// New groups are marked as not selected, not system and not
									// blacklisted.
									Group grou = new Group();
									grou.setId(Long.parseLong(object.get("id")
											.toString().trim()));
									grou.setName(object.get("name").toString()
											.trim());
									grou.setSort(Integer.parseInt(object
											.get("sort").toString().trim()));
									grou.setSelected(false);
									grou.setSystem(false);
									grou.setBlackList(false);
									// Uses the ownerId field so the new row passes initData's
									// owner filter.
									grou.setOwnerId(ownerId);

									// createOrUpdate inserts the row, or overwrites it if a row
									// with that id already exists.
									getHelper().getGroupDao().createOrUpdate(
											grou);

									// Reloads so the new group appears at the place its sort
									// weight gives it.
									initData();

								} else {
									info = response.getString("reason");
									SeuLogUtil
											.error(MsgGroupManageActivity.class
													.getName(), info);

								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(MsgGroupManageActivity.class
										.getName(), info);
							} catch (SQLException e) {
								info = "添加数据失败";
								SeuLogUtil.error(MsgGroupManageActivity.class
										.getName(), info);
							}
							// Every non-null reply shows one toast: success, the server's reason,
							// a parse failure or a database failure.
							Toast.makeText(getApplicationContext(), info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});

	}

	// 自定义适配器
	public class GroupManageAdapter extends BaseAdapter {
		/**
		 * Context used to build the inflater and to read and write the version preference after a
		 * delete.
		 */
		private Context ctx;
		private LayoutInflater inflater;
		/**
		 * The same list object the activity passed in, not a copy.
		 */
		private List<Group> data;

		/**
		 * Stores the list reference as given; changes made through this adapter show up in the
		 * activity's groupsData.
		 */
		public GroupManageAdapter(Context ctx, List<Group> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return (Object) data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).getId();
		}

		/**
		 * Removes by index only when the list has items; the view is refreshed either way.
		 */
		public void remove(int p) {
			if (data != null && data.size() > 0)
				data.remove(p);
			notifyDataSetChanged();
		}

		public void remove(Group obj) {
			if (data != null && data.size() > 0) {
				data.remove(obj);
			}
			notifyDataSetChanged();
		}

		/**
		 * Adds at the given index, moving later items down one place; the drop listener uses this
		 * after remove.
		 */
		public void insert(Group obj, int position) {
			if (data != null) {
				data.add(position, obj);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row's ViewHolder when one is passed in, and otherwise inflates the
			// row and looks up its views once.
			final Group item = (Group) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_group_manage, null);
				holder.imgDelete = (ImageView) convertView
						.findViewById(R.id.img_delete_group);
				holder.txtgroupName = (TextView) convertView
						.findViewById(R.id.txt_group_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Groups with ids -1 or -10 get the grey delete icon, and their delete clicks are
			// ignored below.
			if (item.getId() == -1 || item.getId() == -10) {
				holder.imgDelete.setImageResource(R.drawable.rss_delete_gray);
			} else {
				holder.imgDelete.setImageResource(R.drawable.rss_delete);
			}

			holder.txtgroupName.setText(item.getName());
			holder.imgDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getId() == -1 || item.getId() == -10) {
						return;
					}
					// Counts this owner's local friends in the group to decide whether to ask
					// before deleting.
					List<Friend> list = null;
					try {
						list = getHelper().getFriendDao().queryBuilder()
								.where().eq("groupId", item.getId()).and()
								.eq("ownerId", ownerId).query();
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// The chosen group and its id are stored in activity fields because the dialog
					// listener needs them later.
					groupListForDelete.clear();
					currentGroupId = item.getId();
					groupListForDelete.add(item);
					// An empty group is deleted straight away. A group that still holds friends
					// first shows a confirm dialog, since its members move to another group.
					if (list == null || list.size() == 0) {

						deleteDataFromNet(String.valueOf(currentGroupId),
								groupListForDelete);
						return;
					} else {
						String msg = "删除分组后，该分组的人员会移动到默认分组，确认继续？";
						// The warning text changes when the list holds only one group.
						if (groupsData.size() == 1) {
							msg = "已是最后一个导航，确定删除？";
						}
						final AlertDialog dialog = new AlertDialog.Builder(
								GroupManageActivity.this).create();
						dialog.setMessage(msg);
						dialog.setTitle("提示");
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								"取消", deleteGroupListener);
						dialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"确认", deleteGroupListener);
						dialog.show();
					}
				}
			});

			// The holder is tagged again on every bind; recycled rows read it back above.
			convertView.setTag(holder);

			return convertView;
		}

		/**
		 * One listener serves both buttons: positive starts the delete with the stored group, and
		 * any other button closes the dialog.
		 */
		private DialogInterface.OnClickListener deleteGroupListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				if (button == DialogInterface.BUTTON_POSITIVE) {
					deleteDataFromNet(String.valueOf(currentGroupId),
							groupListForDelete);
				} else {
					dialog.dismiss();
				}
			}
		};

		/**
		 * Takes a comma-separated id string, so several groups could go in one request; here it is
		 * always a single id.
		 */
		private void deleteDataFromNet(String group, final List<Group> data) {

			RequestParams params = new RequestParams();
			JSONArray userIdsAry = new JSONArray();

			// Each piece becomes a string in a JSON array; "12" is sent as ["12"].
			String str[] = group.split(",");
			for (String st : str) {
				userIdsAry.put(st);
			}

			// The array is sent as a string in the groupIds parameter, with login required.
			params.add("groupIds", userIdsAry.toString());
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.DeleteGroups_URL, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// On a network failure the list is only redrawn, and the group stays
							// in it.
							groupManageAdapter.notifyDataSetChanged();
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								String info;
								try {
									if (response.getString("result").equals(
											"1")) {
										// The version counter is read and written through the
										// adapter's ctx, with the same key and increment as the
										// activity's handlers.
										String version = SeuMobileUtil
												.getStringFromSharedPreferences(
														ctx,
														SeuMobileUtil
																.getLoginUserId(ctx)
																+ "friend_list_version");
										if (version.equals("")) {
											version = "0";
										}
										String newVersion = Integer
												.parseInt(version) + 1 + "";
										SeuMobileUtil
												.putStringFromSharedPreferences(
														ctx,
														SeuMobileUtil
																.getLoginUserId(ctx)
																+ "friend_list_version",
														newVersion);
										info = "删除成功";
										// For each deleted group, the local row is removed and
										// this owner's friends in it move to groupId -1. A
										// SQLException stops the loop and shows the
										// database-failure toast.
										for (Group group : data) {
											getHelper().getGroupDao().delete(
													group);
											// Parameters bind in order, the group id first and
											// then the owner from getLoginUserId.
											getHelper()
													.getFriendDao()
													.executeRaw(
															"update t_m_friend set groupId=-1 where  groupId=?and ownerId=?",
															group.getId() + "",
															getLoginUserId()
																	+ "");
										}
										// Reloads the list from the table, so the deleted row goes
										// away on screen.
										initData();

									} else {
										info = response.getString("reason");
										SeuLogUtil
												.error(MsgGroupManageActivity.class
														.getName(), info);

									}
								} catch (JSONException e) {
									info = "解析json数据失败";
									SeuLogUtil.error(MsgGroupManageActivity.class
											.getName(), info);
								} catch (SQLException e) {
									info = "删除数据失败";
									SeuLogUtil.error(MsgGroupManageActivity.class
											.getName(), info);
								}
								// Like add, every non-null reply shows a single result toast.
								Toast.makeText(getApplicationContext(), info,
										Toast.LENGTH_SHORT).show();
							}

							super.onSuccess(statusCode, headers, response);
						}

					});
		}

		/**
		 * Caches a row's two views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView txtgroupName;
			ImageView imgDelete;
		}

	}

}
