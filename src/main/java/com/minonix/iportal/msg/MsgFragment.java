/*
 * Shows the logged-in user's conversation list and keeps it in step with the server, the local
 * database and bus events. onCreateView reads the user id, builds the action bar, list and top
 * buttons, and then starts getMsgFromNet. That request parses the server sessions into
 * Conversation objects. MyInsertConversationDBTask rewrites the user's rows, and
 * MyReadConversationTask reads them back, filtered by MainActivity.From_Type, into fcons, which
 * render pushes to the adapter. fcons and the static head-result map are shared with
 * MsgMainAdapter and are changed only in place. A chat event moves one conversation to the top,
 * and a push event starts a fresh server query.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.LoadMsgFragmentOkEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息Fragment
 * 
 */
public class MsgFragment extends SherlockFragment{

	/**
	 * Set by newInstance to the last instance it built; this code never reads it.
	 */
	private static MsgFragment msgFragment;
	private SherlockFragmentActivity mCtx;
	private LinearLayout emptyLayout;
	private GifMovieView emptyView;
	private ListView listview;
	/**
	 * The adapter holds this same list, so the code only clears, adds and removes in place and
	 * then calls render; assigning a new list would leave the adapter showing the old one.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();
	private MsgMainAdapter msgMainAdapter;
	private DBHelper dbHelper;
	private Dao<Conversation, Long> conDao;
	private RadioButton conncatButton;		//通讯录按钮
	private RadioButton groupButton;		//分组按钮
	private RadioButton favorButton;		//全部好友按钮
	/**
	 * Stays 0 until onCreateView parses the login user; every "u" Address for the current user is
	 * built from it.
	 */
	private long userId = 0;
	private RadioButton groupMsgButton;	//组织消息领导按钮
	private boolean needQueryMsg = true;
	// 头像色集合
	public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	public static MsgFragment newInstance() {
		msgFragment = new MsgFragment();
		return msgFragment;
	}

	/**
	 * The helper is fetched lazily with mCtx, so this works only after onAttach has set mCtx.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a SherlockFragmentActivity, otherwise this cast throws.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view=inflater.inflate(R.layout.fragment_msg, null);
		
		// The stored login user is JSON whose "userId" becomes userId. If nothing is stored, the
		// user is sent to login, but the view is still built with userId 0.
		String userStr = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
		if (userStr != null && userStr.length() > 0) {
			try {
				JSONObject obj = new JSONObject(userStr);
				userId = Long.parseLong(obj.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(mCtx, "非正常登录，请先登录", Toast.LENGTH_SHORT).show();
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
		}
		
		initActionBar();
		
		listview=(ListView)  view.findViewById(R.id.msgListView);
		// The adapter gets fcons and the static map by reference, so later in-place changes show
		// after notifyDataSetChanged.
		msgMainAdapter = new MsgMainAdapter(mCtx, fcons,map);
		listview.setAdapter(msgMainAdapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onLongItemClickListener);
		
		conncatButton = (RadioButton) view.findViewById(R.id.conncat_top);
		conncatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Contacts are refreshed from the network before ContactActivity opens.
				ContactUtilNew.initContactFomeNet(mCtx, false);
				Intent personsIntent = new Intent(mCtx,ContactActivity.class);
				MsgFragment.this.startActivity(personsIntent);
			}
		});
		
		groupButton = (RadioButton) view.findViewById(R.id.group_top);
		groupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FriendUtil.initFriendFomeNet(mCtx);
				Intent groupIntent = new Intent(mCtx,FriendGroupManageActivity.class);
				MsgFragment.this.startActivity(groupIntent);
			}
		});
		
		favorButton = (RadioButton) view.findViewById(R.id.favor_top);
		favorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent contactIntent = new Intent(mCtx, GeneralContactActivity.class);
				contactIntent.putExtra("fromType", "0");
				MsgFragment.this.startActivity(contactIntent);
			}
		});
		
		groupMsgButton = (RadioButton) view.findViewById(R.id.group_msg_top);
		groupMsgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent groupMsgIntent = new Intent(mCtx,GroupMessageActivity.class);
				MsgFragment.this.startActivity(groupMsgIntent);
			}
		});
		// The group-message button state is cached per user under keys ending in userId. A cached
		// value is used only if its time passes DateUtil.isInTwentyMinutes. The time is saved only
		// when the server answers "1", so any other answer makes the next view creation ask the
		// server again.
		long historyTime = SeuMobileUtil.getLongFromSharedPreferences(mCtx, "group_message_time_" + userId);
		if (DateUtil.isInTwentyMinutes(historyTime)) {
			String value = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "group_message_value_" + userId);
			if (value != null && value.equals("1")) {
				groupMsgButton.setVisibility(View.VISIBLE);
			} else {
				groupMsgButton.setVisibility(View.GONE);
			}
		} else {
			getRolesDeptFromNet();
		}
		
		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		// The loading animation stays until render either hides the layout or switches it to the
		// empty-list animation.
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout = (LinearLayout)view.findViewById(R.id.msg_empty_layout);
		
		// Each view creation queries the server. onResume separately shows whatever the database
		// already holds.
		getMsgFromNet();
		return view;
	}
	
	/**
	 * Posts type "0" with login required. A result of "1" shows the group-message button and
	 * caches both the time and the value; any other result hides it and caches only the value.
	 */
	private void getRolesDeptFromNet() {
		RequestParams params = new RequestParams();
		params.put("type", "0");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(mCtx, Urls.RoleDepartment_URL, params, new SudyJsonHttpResponseHandler(){
			// 返回的json数据处理
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							groupMsgButton.setVisibility(View.VISIBLE);
							SeuMobileUtil.putLongFromSharedPreferences(mCtx, "group_message_time_" + userId, System.currentTimeMillis());
							SeuMobileUtil.putStringFromSharedPreferences(mCtx, "group_message_value_" + userId, result);
						} else {
							groupMsgButton.setVisibility(View.GONE);
							SeuMobileUtil.putStringFromSharedPreferences(mCtx, "group_message_value_" + userId, result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	
	private void initData() {
		// On API 16 and up the read runs on a new cached thread pool instead of the default
		// executor, so it is not queued behind other AsyncTasks; each call creates a new pool.
		if (Build.VERSION.SDK_INT >= 16) {
			new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			new MyReadConversationTask().execute();
		}
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(mCtx);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("消息", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView abv = new SeuActionBarView(mCtx, null);
		abv.init(builder);

		// CommonActionBar installs the custom view with the message background, and the bar is
		// then made visible.
		ActionBar actionBar = CommonActionBar.getInstance().setActionBar(mCtx, abv, mCtx.getResources().getDrawable(R.drawable.actionbar_bg_msg));
		actionBar.show();
	}
	

	@Override
	public void onResume() {
		// The list is reloaded from the database on every resume, so it reflects rows written
		// while the fragment was away.
		initData();
		
		//消除通知栏的消息通知
		MNotification.clearNotification(mCtx);	
		
		//强制设置当前会话为空
		MessageSaveUtil.setCurrentConversation("", "");
		
		// Bus events reach this fragment only between onResume and onPause, so events posted while
		// it is paused are not delivered to it.
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		// The head-result map is emptied on pause and refilled by the next MyReadConversationTask
		// after resume.
		map.clear();
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// This cancels only requests posted with mCtx as their context, that is the session query
		// and the role query; the delete request is posted without a context.
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Resets the list filter to 1, so the next read returns all of the user's conversations.
		MainActivity.From_Type = 1;
		super.onDestroyView();
	}

	/**
	 * Drops events the current filter would hide. With From_Type 2 it drops "u:" targets, "b:0"
	 * and other users' conversations; with 3 it drops "b:" targets and other users' conversations;
	 * other values accept every event. A matching user and target entry is then replaced at the
	 * top: with [A,B,C] and a new B, the list becomes [B',A,C].
	 */
	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {

		//要做个筛选，校园消息、聊天有区分（插入到fcons之前先都设置）
		Conversation conv = event.conv;
		boolean isIn = false;
		int index = 0;
		if(MainActivity.From_Type==2){
			if(conv.getTargetId().startsWith("u:") || conv.getTargetId().equals("b:0")
			 || !conv.getUserId().equals(new Address("u",userId+"").toString())){
				return;
			}
		}else if(MainActivity.From_Type==3){
			if(conv.getTargetId().startsWith("b:") || !conv.getUserId().equals(new Address("u",userId+"").toString())){
				return;
			}
		}

		for (Conversation con : fcons) {
			if (con.getTargetId().equals(conv.getTargetId()) && con.getUserId().equals(conv.getUserId())) {
				isIn = true;
				break;
			}
			++index;
		}

		if (isIn){
			fcons.remove(index);
		}
		fcons.add(0, conv);		
		render();
	}
	
	/**
	 * Set by a push event and cleared when getMsgFromNet succeeds or fails, so pushes that arrive
	 * during a request are dropped, not queued. The query started by onCreateView does not set it.
	 */
	private boolean isRequesting = false;
	@Subscribe
	public void onReciveChat(ReceivePushMsgEvent event) {
		if (isRequesting) {
			return;
		}
		isRequesting = true;
		// The request is started from the UI thread, whatever thread the bus delivered the event
		// on.
		mCtx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getMsgFromNet();
			}
		});
		
	}

	/**
	 * Can be called from any thread, because the view changes are posted to the UI thread.
	 */
	public void render() {
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// 设置emptyView
				if (fcons == null || fcons.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					emptyView.setMovieResource(R.drawable.no_conv);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				msgMainAdapter.notifyDataSetChanged();
			}
		});
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is checked against fcons, because the list may have shrunk since the
			// row was drawn.
			if(fcons.size()>position){
				Conversation con=fcons.get(position);
				
				// "b:1" opens DialogRequestActivity. Other "b:" targets open
				// DialogMsgComponentActivity when Urls.UserNewMsgPage is 1, and DialogNewActivity
				// otherwise. All remaining targets open DialogNewActivity. Every route passes the
				// same three extras.
				if (con.getTargetId().equals("b:1")) {
					Intent intent = new Intent(mCtx, DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				} else if (con.getTargetId().startsWith("b:")) {
					
					if(Urls.UserNewMsgPage==1){
						Intent intent = new Intent(mCtx, DialogMsgComponentActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						startActivity(intent);
					}else{
						Intent intent = new Intent(mCtx, DialogNewActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						startActivity(intent);
					}
				}else {
					Intent intent = new Intent(mCtx, DialogNewActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				}
			}
		}
	};

	AdapterView.OnItemLongClickListener onLongItemClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// The only option is delete. The row is removed locally only after the server confirms
			// the delete, through deleteMsgFromNet and then deleteConFromLocal.
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setTitle("操作");
			final String[] items = new String[]{"删除聊天"}; 
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// The position is checked again, because fcons may have changed while the
						// dialog was open.
						if (fcons!=null && fcons.size() > 0 && fcons.size() > position) {
							Conversation con = fcons.get(position);
							deleteMsgFromNet(con.getUserId(), con.getTargetId());
						}
					}
					dialog.dismiss();
					
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	};
	
	/**
	 * Asks the server to remove the session between owner and target. A result of "1" deletes the
	 * conversation locally; any other result shows and logs the server's reason.
	 */
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		RequestParams params = new RequestParams();
		params.put("method", "removeMessageBySession");
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		SeuHttpClient.getClient().post(Urls.Delete_Chat_Message_URL, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							deleteConFromLocal(_userId, _targetId);
						} else {
							String reason = response.getString("reason");
							Toast.makeText(mCtx, reason, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(IndexActivity.class.getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			
		});
	}
	
	/**
	 * Removes the conversation row, then its chat rows, then the matching fcons entry. index holds
	 * position + 1, so 0 means no match: a match at i=0 gives index 1 and removes element 0.
	 */
	private void deleteConFromLocal(String _userId, String _targetId) {
		Conversation con = null;
		int index = 0;
		try {
			conDao = getHelper().getConversationDao();
			conDao.executeRaw(
					"delete from t_m_conversation where userId=? and targetId=? ", 
					_userId,
					_targetId);
			deleteMsgFromLocal(_userId, _targetId);
			for (int i = 0; i < fcons.size(); i++) {
				con = fcons.get(i);
				if (con.getUserId().equals(_userId) && con.getTargetId().equals(_targetId)) {
					index = i + 1;
					break;
				}
			}
			if (fcons.size() > 0 && index > 0 ) {
				fcons.remove(index - 1);
			}
			render();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The SQL takes chatterId first, so the arguments are passed as target then user, the reverse
	 * of this method's parameter order. RefreshMainActivityEvent is posted only if the delete does
	 * not throw.
	 */
	private void deleteMsgFromLocal(String _userId, String _targetId) {
		try {
			Dao<Chat,String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			chatDao.executeRaw(
					"delete from t_m_chat where chatterId=? and myId=?",
					_targetId,
					_userId);
			BusProvider.getInstance().post(new RefreshMainActivityEvent());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the server for the current user's sessions. On result "1", each entry becomes a
	 * Conversation, and the whole list goes to MyInsertConversationDBTask.
	 */
	private void getMsgFromNet() {
		RequestParams params = new RequestParams();
		params.put("method", "querySessionMessages");
		params.put("senderId", new Address("u",userId+""));
		SeuHttpClient.getClient().post(mCtx, Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isRequesting = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isRequesting = false;
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<Conversation> convs = new ArrayList<Conversation>();
							for (int i = 0; i < data.length(); i++) {
								Conversation conv = new Conversation();
								JSONObject obj = data.getJSONObject(i);
								// "total" becomes the unread count, and the rest of the fields
								// come from the nested "lastMessage".
								int unRead = Integer.parseInt(obj.getString("total").toString());
								conv.setUnReadCount(unRead);
								obj = obj.getJSONObject("lastMessage");
								
								// When inout is 0 the target is taken from the sender fields; any
								// other value takes it from the recipient fields.
								int inout = Integer.parseInt(obj.getString("inout"));
								if (inout == 0) {
									conv.setTargetId(obj.getString("fromUserId"));
									conv.setTargetName(obj.getString("fromName"));
								} else {
									conv.setTargetId(obj.getString("toUserId"));
									conv.setTargetName(obj.getString("toUserName"));
								}
								
								String content = "";
								// Type 0 takes "text" from the JSON in "content", unless a Chat
								// built from that content is a friend-verify "agree", which uses
								// the system tip. Types 1 and 4 use the photo and sound labels,
								// type 7 uses the system tip, and any other type leaves the
								// preview empty.
								int contentype = Integer.parseInt(obj.getString("contentType"));
								if (contentype == 0) {
									content = new JSONObject(obj.getString("content")).getString("text");
									Chat chat = new Chat();
									chat.setContent(obj.getString("content"));
									if (chat.getImMsgtype().equals("0") && chat.getImSysSubtype().equals("im_friendVerify") && chat.getImFriendVerifyCommand().equals("agree")) {
										content = mCtx.getResources().getString(R.string.tip_friend_already_system);
									}
								}else if(contentype == 1){
									content = mCtx.getResources().getString(R.string.chat_content_type_photo);
								}else if(contentype == 4){
									content = mCtx.getResources().getString(R.string.chat_content_type_sound);
								}else if(contentype == 7){
									content = mCtx.getResources().getString(R.string.tip_friend_already_system);
								}
								conv.setMsgContent(content);
								conv.setMsgTimeStamp(Long.parseLong(obj.getString("timeStamp")));
								conv.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
								conv.setLastMessageId(obj.getString("messageId"));
								conv.setUserId(new Address("u",userId+"").toString());
								// The row id is a random long, not a value from the server.
								conv.setId(RandomUtils.nextLong());
								convs.add(conv);
							}
							// Parsing ends on the UI thread; the database write runs in the
							// background task.
							new MyInsertConversationDBTask().execute(convs);
						} else {
							String reason = response.getString("reason");
							Toast.makeText(mCtx, reason, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(IndexActivity.class.getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			
		});
	}
	
	/**
	 * Writes the server sessions to the database. onPostExecute then starts a read, so the list is
	 * refreshed only after the write has finished. It also posts LoadMsgFragmentOkEvent. An
	 * exception during the write is printed, and the read and event still follow.
	 */
	class MyInsertConversationDBTask extends AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> convs = (List<Conversation>) params[0];
			try {
				conDao = getHelper().getConversationDao();
				insertConversationDB(convs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convs;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(List<Conversation> result) {
			new MyReadConversationTask().execute();
			LoadMsgFragmentOkEvent event = new LoadMsgFragmentOkEvent("ok");
			BusProvider.getInstance().post(event);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs as one ORMLite batch and needs conDao set by the caller. If the server list has this
	 * user's "b:0" row, all of the user's rows are deleted; otherwise the local "b:0" row is kept
	 * and the others are deleted. Each server conversation is then created or updated.
	 */
	private void insertConversationDB(final List<Conversation> convs) throws Exception {
		conDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				boolean hasSysConv = false;
				conDao.queryBuilder();
				for (Conversation conv : convs) {
					if (conv.getUserId().equals(new Address("u",userId+"").toString()) && conv.getTargetId().equals("b:0")) {
						hasSysConv = true;
						break;
					}
				}
				if (hasSysConv) {
					conDao.executeRaw(
							"delete from t_m_conversation where userId=? ", 
							new Address("u",userId+"").toString()
							);
				} else {
					conDao.executeRaw(
							"delete from t_m_conversation where userId=? and targetId!=? ", 
							new Address("u",userId+"").toString(),
							"b:0"
							);
				}
				
				// Chat row "-1" decides the "b:0" unread count. If the row is missing or isDeal is
				// true, the count is left as is; otherwise it is raised by one, for example from 2
				// to 3.
				Chat chat = getHelper().getChatDao().queryForId("-1");
				boolean isDeal = false;
				if(chat==null){
					isDeal = true;
				}else{
					if(chat!=null &&  chat.isDeal()){
						isDeal=true;
					}
				}
				for (Conversation conv : convs) {
					if (conv.getUserId().equals(new Address("u",userId+"").toString()) && conv.getTargetId().equals("b:0") && (!isDeal)) {
						conv.setUnReadCount(conv.getUnReadCount()+1);
					}
					conDao.createOrUpdate(conv);
				}
				return null;
			}
		});
	}
	
	/**
	 * Reads the user's conversations, newest timeStamp first. From_Type 2 keeps "b:%" targets
	 * except "b:0", 3 keeps "u:%" targets, and 1 or any other value keeps all of them. Any
	 * exception yields an empty list.
	 */
	class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> cons = new ArrayList<Conversation>();
			try {
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
				builder.orderBy("timeStamp", false);
				if(MainActivity.From_Type==2){
					builder.where().like("targetId", "b:%").and()
					.ne("targetId", new Address("b", "0").toString())
					.and().eq("userId", new Address("u",userId+"").toString());
				}else if(MainActivity.From_Type==1){
					builder.where().eq("userId", new Address("u",userId+"").toString());
				}else if(MainActivity.From_Type ==3){
					builder.where().like("targetId", "u:%")
					.and().eq("userId", new Address("u",userId+"").toString());
				}
				else{
					builder.where().eq("userId", new Address("u",userId+"").toString());
				}
				cons = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cons;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Copies the rows into fcons in place, so the adapter's list reference stays valid.
		 */
		@Override
		protected void onPostExecute(List<Conversation> cons) {
			fcons.clear();
			for (Conversation _con : cons) {
				fcons.add(_con);
			}
			
			String [] ids = new String[fcons.size()];
			for (int i = 0; i < fcons.size(); ++i) {
				ids[i] = new Address(fcons.get(i).getTargetId()).getPath();
			}
			// The head results are looked up by the path part of each target Address. They go into
			// the map the adapter holds.
			map.putAll(ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids));
			render();
			super.onPostExecute(cons);
		}
	}
}
