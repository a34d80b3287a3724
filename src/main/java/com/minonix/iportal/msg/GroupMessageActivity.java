/*
 * Lists the logged-in user's sent group messages page by page, newest first, using a local ORMLite
 * table as the display source and the server as what fills it. Every load runs ReadGroupMsgTask
 * twice. The first pass, with queryOnNet false, discards its rows and calls getDataFromNet, which
 * sets queryOnNet and posts the page request. InsertGroupMsgTask writes the reply into the table,
 * and a second ReadGroupMsgTask then shows that page from the table; the non-1 result, JSON error
 * and failure paths also end in that second read, so cached rows are shown when the fetch fails.
 * page, isRefresh, queryOnNet and isRefreshing are shared state that onResume, onRefresh and
 * onLoadMore set before each cycle.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群发助手列表页面
 *
 */
public class GroupMessageActivity extends SherlockActivity implements
		XListView.IXListViewListener {

	// 群发助手列表集合
	private List<GroupSendMessage> data = new ArrayList<GroupSendMessage>();

	private GroupMessageAdapter groupMessageAdapter;
	private XListView groupMessageListView;
	/**
	 * Login user id; it filters the local query and is written as fromUserId on downloaded rows,
	 * so the two must match for fetched messages to appear.
	 */
	private long myId = 0;
	private String myName = "";
	/**
	 * 1-based page of the next load; it advances only after a non-empty page is shown, so load
	 * more asks for the page after the last one displayed.
	 */
	private long page = 1;
	// 新建群发按钮
	private TextView newConstructionBtn;
	// 数据库
	private DBHelper dbHelper;
	/**
	 * Assigned on a worker thread by each task before use; insertGroupSendMessageDB relies on it
	 * already being set.
	 */
	private Dao<GroupSendMessage, String> groupMsgDao;
	// 是否从网络刷新(false.从数据库取 true.从网络取)
	private boolean queryOnNet = false;
	// 是否刷新数据（true.刷新 false.加载更多）
	private boolean isRefresh = true;
	private boolean isRefreshing = false;// 是否正在刷新（避免频繁快速刷新造成的重复数据）
	private GifMovieView emptyView;
	public static boolean needRefresh = false;

	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_msg);
		initActionBar();
		newConstructionBtn = (TextView) findViewById(R.id.btn_new_construction);
		newConstructionBtn.setOnClickListener(newConstructionListener);
		groupMessageListView = (XListView) findViewById(R.id.groupmessage_listView);

		// The adapter holds this same list instance, so every change to data must be followed by
		// notifyDataSetChanged.
		groupMessageAdapter = new GroupMessageAdapter(this, data);
		groupMessageListView.setAdapter(groupMessageAdapter);
		groupMessageListView.setXListViewListener(this);
		groupMessageListView.setPullLoadEnable(true);
		groupMessageListView.setOnItemClickListener(itemClickListener);

		// 我的id，必须要
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		// The stored login_user JSON, when present, overrides the id above; a missing key throws
		// JSONException and keeps whatever was assigned before the failing line, so myName can
		// stay empty.
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(
				getApplicationContext(), "login_user");
		if (userJson != null && userJson.length() > 1) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				myId = Long.parseLong(obj.get("userId").toString());
				myName = obj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Starts as a loading animation; the display pass swaps it for the no_chat animation when
		// a shown page is empty.
		emptyView = SeuUtil.setListGrayEmptyView(getApplicationContext(),
				groupMessageListView, R.drawable.native_app_state_loading);
	}

	private void initData() {
		// Only starts the cycle; callers must set page, isRefresh and queryOnNet first.
		new ReadGroupMsgTask().execute();

	}

	/**
	 * 这是数据库插入万群发助手列表信息
	 */
	private void insertGroupSendMessageDB(
			final List<GroupSendMessage> groupMsgList) throws Exception {
		// createOrUpdate keys on the message id, so a message fetched again replaces its row
		// instead of adding a second one; callBatchTasks lets ORMLite run the whole loop as one
		// batch.
		groupMsgDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (GroupSendMessage gro : groupMsgList) {
					groupMsgDao.createOrUpdate(gro);
				}
				return null;
			}
		});
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群发", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView customView = new SeuActionBarView(this, null);
		customView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, customView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			exitActivity();
		}

	};

	public void exitActivity() {
		this.finish();
	}

	private View.OnClickListener newConstructionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GroupMessageActivity.this,
					GroupMessageSelectRolesActivity.class);
			// The result is not read here; returning resumes this activity, and onResume reloads
			// page one.
			startActivityForResult(intent, 3012);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen restarts at page one with a network fetch and a cleared
		// list.
		page = 1;
		queryOnNet = false;
		isRefresh = true;
		initData();
		// Empties the static receiver selection shared with the selection and delete screens, so a
		// new send starts with no receivers.
		GroupMessageSelectReceiverActivity.dataOption.clear();
	}

	/**
	 * 适配器类
	 *
	 */
	private class GroupMessageAdapter extends BaseAdapter {

		private List<GroupSendMessage> data;
		private LayoutInflater inflater;
		private Context ctx;

		public GroupMessageAdapter(Context context, List<GroupSendMessage> data) {
			this.ctx = context;
			this.data = data;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupSendMessage item = (GroupSendMessage) getItem(position);
			View view;
			ViewHolder viewHolder;
			if (convertView == null) {
				// Rows are inflated once and their TextViews cached in a ViewHolder tag, so
				// recycled rows skip the lookups and only rebind the text and listeners below.
				view = inflater.inflate(R.layout.item_msg_group_message, null);
				viewHolder = new ViewHolder();
				viewHolder.sendTime = (TextView) view
						.findViewById(R.id.send_time);
				viewHolder.sender = (TextView) view.findViewById(R.id.sender);
				viewHolder.receiver = (TextView) view
						.findViewById(R.id.receiver);
				viewHolder.content = (TextView) view.findViewById(R.id.content);
				viewHolder.stateView = (TextView) view
						.findViewById(R.id.view_group_msg_state);
				viewHolder.sendAgain = (TextView) view
						.findViewById(R.id.send_group_msg_again);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.sendTime.setText(DateUtil.getDateStr2(DateUtil
					.convertLongToDate(item.getTimeStamp())));
			viewHolder.receiver.setText(item.getNamesFromAddress());
			viewHolder.content.setText(item.getContent());
			// For downloaded rows the stored user name is this user's myName, appended to the name
			// taken from the address.
			viewHolder.sender.setText(item.getNameFromAddress()
					+ item.getFromUserName());
			viewHolder.stateView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(ctx, "view", Toast.LENGTH_SHORT).show();
				}
			});
			viewHolder.stateView.setVisibility(View.GONE);
			viewHolder.sendAgain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the editor prefilled with this message's author and receivers; on
					// return onResume reloads the list.
					Intent intent = new Intent(ctx,
							GroupMessageEditContentActivity.class);
					intent.putExtra("fromType", "sendAgain");
					intent.putExtra("sender", item.getSendAuthor());
					intent.putExtra("receivers", item.getRecipients());
					intent.putExtra("receiversName", item.getNamesFromAddress());
					startActivityForResult(intent, 3013);
				}
			});
			return view;
		}

		private class ViewHolder {
			TextView sendTime;
			TextView sender;
			TextView receiver;
			TextView content;
			TextView stateView;
			TextView sendAgain;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions run one ahead of data indices: position 0 opens nothing, position 3
			// opens data.get(2), and taps past the last message are dropped.
			if (position - 1 < data.size()) {
				Intent intent = new Intent(getApplicationContext(),
						GroupMessageDetailAcitivity.class);
				if (position == 0 || position - 1 >= data.size()) {
				} else {
					// Only the id is passed; the detail screen reads the message back from the
					// local table.
					intent.putExtra("gid", data.get(position - 1).getId());
					startActivity(intent);
				}
			}
		}
	};

	class ReadGroupMsgTask extends
			AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {
			List<GroupSendMessage> groupMsgs = new ArrayList<GroupSendMessage>();
			try {
				// Fetched here on the worker thread so the field is set before any insert uses it.
				groupMsgDao = getDBHelper().getGroupMsgDao();
				QueryBuilder<GroupSendMessage, String> builder = groupMsgDao
						.queryBuilder();
				// 降序排列 true-升序 false-降序
				builder.orderBy("timeStamp", false);
				builder.limit(Long.valueOf(SettingManager.PageSize));
				// Skips earlier pages: with page 3 and a page size of 10 it skips 20 rows and
				// returns rows 21 to 30 of this user's messages.
				builder.offset(Long.valueOf((page - 1) * SettingManager.PageSize));
				builder.where().eq("fromUserId", myId);
				groupMsgs = builder.query();
			} catch (Exception e) {
				// On a database error the empty list is returned, which the display pass treats as
				// an empty page.
				e.printStackTrace();
			}
			return groupMsgs;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			// First pass: its rows are ignored and the fetch starts; getDataFromNet sets
			// queryOnNet, so the read that follows displays instead of fetching again.
			if (!queryOnNet) {
				getDataFromNet();
			} else {
				if (isRefresh) {
					data.clear();
					groupMessageAdapter.notifyDataSetChanged();
				}
				if (result.size() > 0) {
					emptyView.setVisibility(View.GONE);
					data.addAll(result);
					// Advanced only when rows arrived, so an empty load more asks for the same
					// page next time.
					page++;
				} else {
					emptyView.setMovieResource(R.drawable.no_chat);
				}
				// A page shorter than PageSize means the end was reached; pull-to-load stays off
				// until onRefresh turns it back on.
				if (result.size() < SettingManager.PageSize) {
					groupMessageListView.setPullLoadEnable(false);
				}
				groupMessageAdapter.notifyDataSetChanged();
				groupMessageListView.stopLoadMore();
				groupMessageListView.stopRefresh();
				// Releases the guard that onRefresh checks.
				isRefreshing = false;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 从网络获取群发助手列表
	 */
	private void getDataFromNet() {
		// Set before the request so every later ReadGroupMsgTask in this cycle displays rather
		// than fetching again.
		queryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("act", "list");
		params.put("pageSize", SettingManager.PageSize);
		// Same page and size as the local offset, so fetched rows land in the page the display
		// pass reads.
		params.put("page", page);
		params.put("opUserId", myId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QueryGroupMessage_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isRefreshing = false;
						new ReadGroupMsgTask().execute(); // the cached rows, and the spinners stop
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// This local data is the JSON array and hides the adapter's
									// list field inside this block.
									JSONArray data = response
											.getJSONArray("data");
									List<GroupSendMessage> groupMsgs = new ArrayList<GroupSendMessage>();
									for (int i = 0; i < data.length(); i++) {
										JSONObject obj = data.getJSONObject(i);
										GroupSendMessage groupMsg = new GroupSendMessage();
										groupMsg.setId(obj
												.getString("messageId"));
										groupMsg.setChannels(obj.getJSONArray(
												"channels").toString());
										groupMsg.setContent(obj
												.getString("content"));
										groupMsg.setRecipients(obj
												.getJSONArray("recipients")
												.toString());
										// Stamped with this user's id and name so the local
										// fromUserId query finds the row.
										groupMsg.setFromUserId(myId + "");
										groupMsg.setFromUserName(myName);
										groupMsg.setSendAuthor(obj
												.getString("sendAuthor"));
										groupMsg.setTimeStamp(obj
												.getLong("timeStamp"));
										groupMsgs.add(groupMsg);
									}
									// The table, not this list, feeds the screen: the rows are
									// stored on a worker thread and read back afterwards.
									new InsertGroupMsgTask()
											.execute(groupMsgs);
								} else {
									Toast.makeText(getApplicationContext(),
											"获取失败", Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(
											GroupMessageActivity.class
													.getName(),
											response.getString("reason"));
									// A result other than "1" shows a toast, logs the reason and
									// falls back to the cached page.
									new ReadGroupMsgTask().execute();
								}

							} catch (JSONException e) {
								SeuLogUtil.error(
										GroupMessageActivity.class.getName(),
										"解析json数据失败", e);
								new ReadGroupMsgTask().execute();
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

	class InsertGroupMsgTask extends
			AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {
			// The list passed by onSuccess.
			List<GroupSendMessage> groupMsgs = (List<GroupSendMessage>) params[0];
			try {
				groupMsgDao = getDBHelper().getGroupMsgDao();
				// On refresh the table is emptied before inserting, and clearTable removes every
				// row whatever its fromUserId; on load more the new rows join what is cached.
				if (isRefresh) {
					TableUtils.clearTable(getDBHelper().getConnectionSource(),
							GroupSendMessage.class);
				}
				insertGroupSendMessageDB(groupMsgs);
			} catch (Exception e) {
				// Errors are only printed; onPostExecute still reads and shows the table.
				e.printStackTrace();
			}
			return groupMsgs;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			// Second read of the cycle; queryOnNet is true by now, so this one displays the page.
			new ReadGroupMsgTask().execute();
			super.onPostExecute(result);
		}
	}

	/*
	 * 将登录状态保存在Bundle中
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	/*
	 * 重新获取Activity实例变量的值
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

	@Override
	public void onRefresh() {
		// Ignores pulls while a refresh cycle is running; the display pass clears the flag.
		if (!isRefreshing) {
			isRefreshing = true;
			page = 1;
			isRefresh = true;
			queryOnNet = false;
			// Undoes a disable left by an earlier short page.
			groupMessageListView.setPullLoadEnable(true);
			initData();
		}
	}

	@Override
	public void onLoadMore() {
		// page keeps the value the display pass left, one past the last shown page, and isRefresh
		// false keeps both the shown rows and the cached rows.
		isRefresh = false;
		queryOnNet = false;
		initData();
	}
}
