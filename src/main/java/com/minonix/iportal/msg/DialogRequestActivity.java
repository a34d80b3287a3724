/*
 * Shows the friend-request messages between the logged-in user and one chatter (the targetId
 * extra), newest first, paging them from the local chat table and refreshing each page from the
 * server when the device is online. Each page starts with MyReadChatTask. While useNetMethod is
 * false and a network is available, that task's result is dropped and getMsgDataFromNet fetches
 * the page instead. MyInsertChatDBTask then stores the fetched page, and a second MyReadChatTask,
 * now with useNetMethod true, shows the stored rows. messageId and lastMsgTime mark the oldest row
 * shown and bound the next page, and onResume resets them so the list restarts from the current
 * time. Chats arriving on the event bus for the same pair are put at the top while the screen is
 * resumed, and FriendRequestAdapter draws each row's state and accept button from the message
 * fields.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogRequestActivity extends SherlockActivity implements XListView.IXListViewListener {

	private XListView listView;
	private FriendRequestAdapter adapter;
	private List<Chat> friendChats = new ArrayList<Chat>();

	private DBHelper dbHelper;
	private Dao<Chat, String> chatDao;
	/**
	 * Chatter id from the launching intent; it selects rows in both the local query and the server
	 * request.
	 */
	private String targetId="";
	/**
	 * Address form of the stored login user's id, or "" when nothing usable is stored or parsing
	 * fails; an empty value stops getMsgDataFromNet from sending anything.
	 */
	private String userId ="";
	/**
	 * Exclusive upper bound on timeStamp for the next local page; it starts at the current time
	 * and moves to the oldest shown row's timeStamp after each displayed page.
	 */
	private long lastMsgTime = System.currentTimeMillis();
	/**
	 * False until the server has been asked for the current page; while it is false and a network
	 * is available, MyReadChatTask's result goes unused and a network fetch starts instead.
	 */
	private boolean useNetMethod = false;
	/**
	 * Id of the oldest row shown, sent to the server as the paging cursor; "" marks the first
	 * page, which makes the next displayed page replace the list instead of appending to it.
	 */
	private String messageId="";
	/**
	 * Head lookups keyed by numeric user id; getView reads it and each displayed page replaces it.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	/**
	 * Creates the DBHelper reference once and keeps it for both background tasks.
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

		setContentView(R.layout.activity_dialog_request);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		targetId = getIntent().getStringExtra("targetId");
		String loginUser = SeuMobileUtil.getStringFromSharedPreferences(this, "login_user");
		// A stored value of length 0 or 1 counts as no login and leaves userId as "".
		if (loginUser != null && loginUser.length() > 1) {
			try {
				JSONObject user = new JSONObject(loginUser);
				// The stored userId is wrapped in an Address under "u", and this string is what
				// the local query compares to myId and the bus handler to getMyId().
				userId = new Address("u", user.get("userId").toString()).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initActionBar();
		listView = (XListView) findViewById(R.id.dialog_request_listview);
		// The adapter holds this same list object, so the tasks and the bus handler change
		// friendChats in place and only need notifyDataSetChanged.
		adapter = new FriendRequestAdapter(friendChats, getApplicationContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(false); // 关闭下拉刷新
		listView.setPullLoadEnable(true);
	}

	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			exitActivity();

		}
	};

	/**
	 * Builds the custom action bar with a fixed title and a back button that finishes the
	 * activity.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("新朋友", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	public void exitActivity() {
		this.finish();
	}

	private void initData() {
		MyReadChatTask task = new MyReadChatTask();
		task.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts over from the newest rows: the cursor and time bound are reset and
		// the network round is re-armed before the first read.
		messageId = "";
		this.lastMsgTime = System.currentTimeMillis();
		useNetMethod = false;
		initData();
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		// Undoes the bus registration made in onResume, so onReciveChat only runs while the screen
		// is resumed.
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent chatMessage) {
		Chat chat = chatMessage.chat;
		// Only chats for this exact user and chatter pair are shown; they go to index 0 because
		// the list is ordered newest first.
		if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
			friendChats.add(0, chat);
			adapter.notifyDataSetChanged();
			MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
		}
	}

	OnItemClickListener listener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// List positions run one higher than friendChats indices, so 1 is subtracted before
			// indexing.
			Chat chat = friendChats.get(arg2 - 1);
			// Version 1 rows route by the Im* fields and react only to im_friendVerify: an apply
			// command opens DealFriendRequestActivity and any other command opens
			// FriendRequestStateActivity, both with the same six extras.
			if (chat.getImVersion() == 1) {
				if (chat.getImSysSubtype().equals("im_friendVerify")) {
					Intent element;
					if (chat.getImFriendVerifyCommand().equals("apply")) {
						element = new Intent(DialogRequestActivity.this, DealFriendRequestActivity.class);
					} else {
						element = new Intent(DialogRequestActivity.this, FriendRequestStateActivity.class);
					}
					element.putExtra("fromUserId", chat.getImFromUserId());
					element.putExtra("fromUserName", chat.getImFromUserName());
					element.putExtra("myReason", chat.getImMyReason());
					element.putExtra("chatId", chat.getId());
					element.putExtra("categoryId", chat.getImCategoryId());
					element.putExtra("noteName", chat.getImNoteName());
					DialogRequestActivity.this.startActivity(element);
				}
			}else{
				Intent element2;
				// Other rows route by subtype: "-1" opens FriendRequestStateActivity and every
				// other value opens DealFriendRequestActivity.
				if (!chat.getSubtype().equals("-1")) {
					element2 = new Intent(DialogRequestActivity.this, DealFriendRequestActivity.class);
				} else {
					element2 = new Intent(DialogRequestActivity.this, FriendRequestStateActivity.class);
				}
				element2.putExtra("fromUserId", chat.getFromUserId());
				element2.putExtra("fromUserName", chat.getFromUserName());
				element2.putExtra("myReason", chat.getMyReason());
				element2.putExtra("chatId", chat.getId());
				element2.putExtra("categoryId", chat.getCategoryId());
				element2.putExtra("noteName", chat.getNoteName());
				DialogRequestActivity.this.startActivity(element2);
			}
		}
	};

	/**
	 * Adapter over the list it is given; it keeps that reference, so it must be the same object
	 * the tasks fill.
	 */
	class FriendRequestAdapter extends BaseAdapter {

		private List<Chat> friendChats;
		private Context ctx;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public FriendRequestAdapter(List<Chat> friendChats, Context ctx) {
			this.friendChats = friendChats;
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
			// Rows show the nologon_my drawable while an image loads or when it fails, and images
			// are cached in memory and on disk.
			this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return friendChats.size();
		}

		@Override
		public Object getItem(int position) {
			return friendChats.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not follow a chat when rows are inserted at the top.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			final Chat chat = friendChats.get(position);
			View view;
			ViewHolder holder;

			// A new row view is inflated and its holder filled only when no view is recycled; the
			// holder is attached with setTag at the end of the method on both paths.
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.item_dialog_request, null);
				holder.headView = (ImageView) view.findViewById(R.id.item_dialog_request_head);
				holder.nameView = (TextView) view.findViewById(R.id.item_dialog_request_name);
				holder.reasonView = (TextView) view.findViewById(R.id.item_dialog_request_reason);
				holder.acceptView = (TextView) view.findViewById(R.id.item_dialog_request_accept);
				holder.stateyView = (TextView) view.findViewById(R.id.item_dialog_request_state_yes);
				holder.statenView = (TextView) view.findViewById(R.id.item_dialog_request_state_no);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			String fromUserName=null;
			String fromUserId=null;
			// Rows are drawn from the Im* fields for version 1 and from the plain fields
			// otherwise; a version 1 row that is not im_friendVerify leaves fromUserId null and
			// gets the default head.
			if(chat.getImVersion()==1){
				if(chat.getImSysSubtype().equals("im_friendVerify")){
					fromUserName = chat.getImFromUserName();
					fromUserId = chat.getImFromUserId();
					holder.reasonView.setText(new Message.Body(chat.getContent()).getText()
							+ (chat.getImMyReason().equals("") ? "" : ("(" + chat.getImMyReason() + ")")));
					// A disagree command hides all three state views, whatever the verify state
					// is.
					if (chat.getImFriendVerifyCommand().equals("disagree")) {
						holder.statenView.setVisibility(View.GONE);
						holder.stateyView.setVisibility(View.GONE);
						holder.acceptView.setVisibility(View.GONE);
						// Recycled rows keep the accept listener of the row they last showed, so
						// each hidden case installs a no-op listener, which stops a stale one from
						// opening another request.
						holder.acceptView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						});
					}else{
						// Verify state "0" shows the accept button, which opens
						// AcceptFriendRequestActivity for this request; "1" shows the yes label
						// and "2" the no label.
						if (chat.getImFriendVerifyState().equals("0")) {
							holder.stateyView.setVisibility(View.GONE);
							holder.statenView.setVisibility(View.GONE);
							holder.acceptView.setVisibility(View.VISIBLE);
							holder.acceptView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Intent element = new Intent(DialogRequestActivity.this,
											AcceptFriendRequestActivity.class);
									element.putExtra("fromUserId", chat.getImFromUserId());
									element.putExtra("fromUserName", chat.getImFromUserName());
									element.putExtra("chatId", chat.getId());

									element.putExtra("targetCategoryId", chat.getImCategoryId());
									element.putExtra("targetNoteName", chat.getImNoteName());

									DialogRequestActivity.this.startActivity(element);
								}
							});
						} else if (chat.getImFriendVerifyState().equals("1")) {
							holder.statenView.setVisibility(View.GONE);
							holder.stateyView.setVisibility(View.VISIBLE);
							holder.acceptView.setVisibility(View.GONE);
							holder.acceptView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
								}
							});
						} else if (chat.getImFriendVerifyState().equals("2")) {
							holder.statenView.setVisibility(View.VISIBLE);
							holder.stateyView.setVisibility(View.GONE);
							holder.acceptView.setVisibility(View.GONE);
							holder.acceptView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
								}
							});
						}
					}
				}
			}else{
				fromUserName = chat.getFromUserName();
				fromUserId = chat.getFromUserId();
				if (chat.getSubtype().equals("-1")) {
					holder.reasonView.setText(new Message.Body(chat.getContent()).getText());
				} else {
					holder.reasonView.setText(new Message.Body(chat.getContent()).getText()
							+ (chat.getMyReason().equals("") ? "" : ("(" + chat.getMyReason() + ")")));
				}
				// Subtype picks the same states as the version 1 branch: "0" pending with the
				// accept button, "1" yes, "2" no, and "-1" hides all three; with "-1" the reason
				// is also left off the text above.
				if (chat.getSubtype().equals("0")) {
					holder.stateyView.setVisibility(View.GONE);
					holder.statenView.setVisibility(View.GONE);
					holder.acceptView.setVisibility(View.VISIBLE);
					holder.acceptView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent element = new Intent(DialogRequestActivity.this,
									AcceptFriendRequestActivity.class);
							element.putExtra("fromUserId", chat.getFromUserId());
							element.putExtra("fromUserName", chat.getFromUserName());
							element.putExtra("chatId", chat.getId());

							element.putExtra("targetCategoryId", chat.getCategoryId());
							element.putExtra("targetNoteName", chat.getNoteName());

							DialogRequestActivity.this.startActivity(element);
						}
					});
				} else if (chat.getSubtype().equals("1")) {
					holder.statenView.setVisibility(View.GONE);
					holder.stateyView.setVisibility(View.VISIBLE);
					holder.acceptView.setVisibility(View.GONE);
					holder.acceptView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
						}
					});
				} else if (chat.getSubtype().equals("2")) {
					holder.statenView.setVisibility(View.VISIBLE);
					holder.stateyView.setVisibility(View.GONE);
					holder.acceptView.setVisibility(View.GONE);
					holder.acceptView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
						}
					});
				} else if (chat.getSubtype().equals("-1")) {
					holder.statenView.setVisibility(View.GONE);
					holder.stateyView.setVisibility(View.GONE);
					holder.acceptView.setVisibility(View.GONE);
					holder.acceptView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
						}
					});
				}
			}
			
			holder.nameView.setText(fromUserName);
			// Only ids containing a colon are parsed; the Address path becomes the numeric key
			// into map, so an id whose path is "1024" looks up key 1024. A null or colon-free id
			// gets the fixed drawable URI instead.
			if (fromUserId != null && fromUserId.indexOf(":") != -1) {
				long targetUserId = Long.parseLong(new Address(fromUserId).getPath());
				ShowHeadUtil.getInstance(ctx).showListHead(map.get(targetUserId), holder.headView, targetUserId);
			} else {
				ImageUtil.showNetWorkRoundImage("drawable://2130837866", holder.headView, options);
			}
			view.setTag(holder);
			return view;
		}

		class ViewHolder {
			ImageView headView;
			TextView nameView;
			TextView reasonView;
			TextView stateyView;
			TextView statenView;
			TextView acceptView;
		}
	}

	// 将网络获取的消息写入数据库
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, List<Chat>> {

		@Override
		protected List<Chat> doInBackground(Object... params) {
			// The only parameter is the page of parsed server chats; it is returned as given, so
			// onPostExecute runs even after a failed insert.
			List<Chat> chats = (List<Chat>) params[0];
			try {
				// The activity's chatDao field is assigned here, and insertChatDB relies on it
				// being set.
				chatDao = getHelper().getChatDao();
				insertChatDB(chats);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chats;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			// Re-reading from the database shows the stored page; useNetMethod is already true
			// here, so the read task displays the rows instead of fetching again.
			MyReadChatTask task = new MyReadChatTask();
			task.execute();
			super.onPostExecute(result);
		}

	}

	/**
	 * Reads one page from the chat table, then either shows it or starts the server fetch,
	 * depending on useNetMethod and connectivity.
	 */
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				// At most PageSize rows for this user and chatter, newest first, strictly older
				// than lastMsgTime; any database error yields an empty list.
				builder.limit(Long.valueOf(SettingManager.PageSize));
				builder.orderBy("timeStamp", false);
				builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and()
						.eq("chatterId", targetId);

				chats = builder.query();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return chats;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(List<Chat> chats) {
			// Rows are displayed only after the network round for this page or when offline;
			// otherwise the local rows are discarded and the page is fetched from the server.
			if (useNetMethod || !NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
				// Only the first page, with an empty cursor, clears the list, so load-more pages
				// append below the rows already shown.
				if(messageId.equals("")){
					friendChats.clear();
				}
				friendChats.addAll(chats);
				// Head lookups are keyed by the path part of each sender address (the Im* field for
				// version 1 rows, as getView reads it) and cover every row shown so far, not only the
				// new page, because map is replaced wholesale.
				String[] payloadId = new String[friendChats.size()];
				for (int i = 0; i < friendChats.size(); i++) {
					Chat row = friendChats.get(i);
					Address address = new Address(row.getImVersion() == 1 ? row.getImFromUserId() : row.getFromUserId());
					payloadId[i] = address.getPath();
				}
				map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(payloadId);
				adapter.notifyDataSetChanged();
				MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
				if (chats.size() > 0) {
					// The last row is the oldest because of the descending order, so it becomes
					// both the server cursor and the next local bound; an empty page leaves both
					// unchanged.
					messageId = chats.get(chats.size() - 1).getId();
					lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
				}
				// A short page means no older rows remain locally, so load-more is turned off; if
				// PageSize were 20, a page of 7 rows disables it and a page of 20 keeps it on.
				if (chats.size() < SettingManager.PageSize) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}

			} else {
				getMsgDataFromNet();
			}
			super.onPostExecute(chats);
		}
	}

	/**
	 * Runs on MyInsertChatDBTask's background thread and needs chatDao set first. callBatchTasks
	 * runs the delete and all writes as one batch, and createOrUpdate lets a server row with an
	 * existing id replace the stored one.
	 */
	private void insertChatDB(final List<Chat> chats) throws Exception {
		chatDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// The stored rows of this pair older than lastMsgTime (all of them for the newest
				// page) are deleted before the server rows are written, inside one batch, so the
				// newer pages already stored stay.
				chatDao.executeRaw("delete from t_m_chat where myId=? and chatterId=? and timeStamp<?", userId + "",
						targetId + "", lastMsgTime + "");
				for (Chat _chat : chats) {

					chatDao.createOrUpdate(_chat);
				}
				return null;
			}
		});

	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Load-more re-arms the network round, so each older page is again read locally, fetched
		// with messageId as the cursor, stored and re-read.
		useNetMethod = false;
		initData();
	}

	private void getMsgDataFromNet() {
		useNetMethod = true;
		// With no user id, no request is sent and useNetMethod stays true.
		if (!userId.equals("")) {
			RequestParams params = new RequestParams();
			params.put("method", "queryChatMessages");
			// ownerId is sent the chatter id and targetId the user's id; count is the page size
			// and messageId the cursor, which is "" for the first page.
			params.put("ownerId", targetId);
			params.put("targetId", userId);
			params.put("count", SettingManager.PageSize);
			params.put("messageId", messageId);
			SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// After a failed request the read task runs again with useNetMethod now true,
					// so the locally stored rows are shown.
					new MyReadChatTask().execute();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.e("response", String.valueOf(response));
					if (response != null) {
						final List<Chat> chata;

						try {
							// A result of "1" means the data array holds the page; any other
							// result shows the server's reason and falls back to the stored rows.
							if (response.getString("result").equals("1")) {
								JSONArray dataJsonArray = response.getJSONArray("data");
								chata = new ArrayList<Chat>();
								for (int i = 0; i < dataJsonArray.length(); i++) {
									Chat chat = new Chat();
									JSONObject jsonObject = dataJsonArray.getJSONObject(i);

									chat.setContent(jsonObject.getString("content"));
									chat.setContentType(Integer.parseInt(jsonObject.getString("contentType")));
									// Every row taken from the server is stored with deliver
									// status 2.
									chat.setDeliverStatus(2);

									chat.setId(jsonObject.getString("messageId"));
									// A businessType given as the text "null" is stored as 0; any
									// other value is parsed as an integer.
									chat.setBusinessType(jsonObject.getString("businessType") == null
											|| jsonObject.getString("businessType").equals("null") ? 0
											: Integer.parseInt(jsonObject.getString("businessType")));
									if (jsonObject.has("businessTypeName"))
										chat.setBusinessTypeName(jsonObject.getString("businessTypeName"));
									chat.setLinkUrl(jsonObject.getString("linkUrl"));
									chat.setAppHandle(Integer.parseInt(jsonObject.getString("appHandle")));
									if(jsonObject.has("messageType")){
										chat.setMessageType(jsonObject.getInt("messageType"));
									}else{
										chat.setMessageType(0);
									}
									if(jsonObject.has("readType")){
										chat.setReadType(jsonObject.getInt("readType"));
									}else{
										chat.setReadType(0);
									}
									// isRecent "0" marks the chat as dealt with; any other value
									// leaves it not dealt with.
									if (jsonObject.getString("isRecent") != null&&jsonObject.getString("isRecent").equals("0")) {
										chat.setDeal(true);
									} else {
										chat.setDeal(false);
									}

									// inout 0 is read as an incoming message, so the receiver
									// becomes myId and the sender the chatter; any other value
									// swaps them and takes the chatter name from toUserName.
									int inout = Integer.parseInt(jsonObject.getString("inout"));
									chat.setInOut(inout);
									if (inout == 0) {
										chat.setMyId(jsonObject.getString("toUserId"));
										chat.setChatterId(jsonObject.getString("fromUserId"));
										chat.setChatterName(jsonObject.getString("fromName"));
									} else {
										chat.setMyId(jsonObject.getString("fromUserId"));
										chat.setChatterId(jsonObject.getString("toUserId"));
										chat.setChatterName(jsonObject.getString("toUserName"));
									}
									chat.setTimeStamp(Long.parseLong(jsonObject.getString("timeStamp")));

									chata.add(chat);
								}
								// The parsed page is stored off the main thread, and that task
								// then re-reads and shows it.
								MyInsertChatDBTask task = new MyInsertChatDBTask();
								task.execute(chata);
							} else {
								Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT)
										.show();
								SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
								new MyReadChatTask().execute(); // the cached rows, as on a failure
							}
						} catch (JSONException e) {
							// Any JSONException drops the whole parsed page; it is logged and no
							// read task is started.
							SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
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
	}
}
