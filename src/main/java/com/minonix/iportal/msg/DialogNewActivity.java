/*
 * Shows one conversation, either with a user or with a message box, chosen by the "u:" or "b:"
 * prefix of the targetId extra, and lets the user send text, picture and voice messages in it.
 * MyReadChatTask pages chats from the local chat table using the cursors lastMsgTime, newMsgTime
 * and messageId. When a page needs the server, getMsgDataFromNet fetches it, MyInsertChatDBTask
 * stores it, and then MyReadChatTask or BackReadChatTask reloads the shown list. Every path writes
 * into the one list field that DialogNewAdapter draws, and render() refreshes and scrolls it. A
 * send first saves the chat with status 1 (saveChat), may upload a file (uploadToServer), then
 * goes out through XMPPManager (sendChat), whose reply sets the final status and server id; voice
 * capture fills a raw PCM file on a writer thread, which stopRecording encodes and sends once that
 * thread has ended.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.samsung.sample.lame4android.LameActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.MyURLSpan;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.DownMoreListView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's pull listener so that onLoadMore can page in older chats; the inner tasks
 * and the adapter read and write this activity's fields directly.
 */
public class DialogNewActivity extends SherlockFragmentActivity implements
		DownMoreListView.IDListViewListener {

	/**
	 * Rebuilt by render() from list so that it holds just the picture chats (content type 1) in
	 * display order; being static, it is shared by every instance and outlives this one.
	 */
	public static ArrayList<Chat> photoChatList = new ArrayList<Chat>();

	private DialogNewAdapter dialogAdapter;
	private DownMoreListView listView;
	/**
	 * Reassigned from the DBHelper by several tasks and methods before use; saveChat and sendChat
	 * rely on it having been set already, which initData does on the first resume.
	 */
	private Dao<Chat, String> chatDao;
	private Dao<Conversation, Long> conDao;
	private Dao<Friend, Long> friendDao;
	private DBHelper dbHelper;
	/**
	 * The chats on screen, oldest first. The adapter holds this same list, so each change shows
	 * only after render() or notifyDataSetChanged.
	 */
	private List<Chat> list = new ArrayList<Chat>();
	/**
	 * The "u:" or "b:" prefix of this address decides the input area, the roles in server
	 * requests, the time headers and the click actions.
	 */
	private String targetId = "";
	/**
	 * Filled in onCreate from the stored login JSON. If that JSON is missing or bad, it stays
	 * empty, and getMsgDataFromNet and deleteMsgFromNet then do nothing.
	 */
	private String userId = "";
	private String userName = "";
	private String targetName = "";
	/**
	 * Exclusive upper time bound for the next MyReadChatTask page. It moves back to the oldest
	 * chat of each rendered page and is reset to now when such a page comes back empty.
	 */
	private long lastMsgTime = System.currentTimeMillis();
	/**
	 * Exclusive lower time bound for MyReadNewChatTask, kept at the timestamp of the newest shown
	 * or sent chat.
	 */
	private long newMsgTime = System.currentTimeMillis();
	/**
	 * needToPosition, position and isLastRow steer render(). isLastRow jumps to the end;
	 * otherwise, when needToPosition is set, position (the count of chats just prepended) is kept
	 * near the top.
	 */
	private boolean needToPosition = true;
	private int position = 0;
	private boolean isLastRow = true;
	private boolean fromPause = false;
	private SmileyParser parser;
	/**
	 * Id of the oldest chat of the last page rendered by a read task. It is the cursor sent to the
	 * server and is compared with the returned cursor in MyInsertChatDBTask to choose how to
	 * reload.
	 */
	private String messageId = "";
	/**
	 * Set when a server fetch starts and cleared only by onLoadMore. While it is true,
	 * MyReadChatTask only renders, first dropping the provisional rows counted by length.
	 */
	private boolean useNetMethod = false;
	/**
	 * Avatar lookups keyed by the numeric user id. They are rebuilt from every chatter in list
	 * after each rendered page and read by the adapter for incoming user chats.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	// 语音录制布局的控件
	private LinearLayout areaCancel;
	private ImageView voiceImage;
	private TextView voiceTip;
	/**
	 * initData marks chats still in sending status (1) as failed (3) when their timestamp is older
	 * than now minus this value. For example, a chat sent 45 s before the screen opens is failed,
	 * while one sent 10 s before is not.
	 */
	private static final long timeout = 30000; //30 seconds

	private LinearLayout emptyLayout;
	private GifMovieView emptyView;

	/**
	 * Input area with text, emoji, picture and voice controls. It is hidden for box targets and
	 * shown for user targets only when checkUserBlack finds no block.
	 */
	private DialogContentView emotionView;
	/**
	 * Volatile because the writer thread reads it in its loop while the UI thread and the
	 * AsyncUtil task in stopRecording write it; clearing it ends both the write loop and the level
	 * polling.
	 */
	public static volatile boolean isRecording;

	/**
	 * Kept in a field so that the runnable posted from onActivityResult can read the chosen path.
	 */
	private String filePath; // 图片地址

	private Handler handler;
	/**
	 * Every 20 s, checks the loaded history for a gap and, when one exists and the activity is not
	 * paused, asks the server for the chats at that gap. It re-posts itself before checking, so
	 * the next poll is queued whatever the check finds; it stops once onStop has cleared handler.
	 */
	Runnable r = new Runnable() {
		public void run() {

			if (handler != null) {
				handler.postDelayed(this, 20000);
				if (checkPreMessage() && !stop) {

					// checkPreMessage has just set index to the newest chat without a
					// preMessageId, and that chat's id becomes the server cursor.
					final String _messageId = list.get(index).getId();
					getMsgDataFromNet(_messageId);
				}
			}
		}
	};
	/**
	 * stop record
	 */
	private boolean isStopped;
	/**
	 * Set in onPause and cleared in onResume, so the poll skips server fetches while the activity
	 * is not in front. isStopped above lets stopRecording run once per recording, and
	 * startRecording resets it.
	 */
	private boolean stop = false;
	private int index = 0;

	/**
	 * Blocks repeat pulls; onLoadMore sets it and the end of render() clears it.
	 */
	private boolean isLoadingMore = false;

	/**
	 * Number of local chats that MyReadChatTask prepended just before starting a server fetch.
	 * When the refetched window renders, that many rows are removed from the front so the same
	 * window is not shown twice; for example, a local page of 20 sets 20, and the reread drops
	 * those 20 before prepending the fresh page.
	 */
	private int length = 0;

	/**
	 * Right side of the action bar, holding the read-all button. initActionBar hides it, and only
	 * a box info reply with im_box_showReadALLBtn "1" shows it.
	 */
	private LinearLayout rightll;

	/**
	 * Hides the soft keyboard through the focused view's window token, when a view has focus, and
	 * then finishes.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (DialogNewActivity.this.getCurrentFocus() != null) {
				InputMethodManager im = (InputMethodManager) DialogNewActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(DialogNewActivity.this
						.getCurrentFocus().getWindowToken(), 0);
			}
			exitActivity();

		}

	};

	/**
	 * The read-all button asks the server to mark the whole conversation read (see
	 * httpReadMessage).
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 添加全部已读的点击事件
			httpReadMessage();
		}

	};

	/**
	 * Fetches the DBHelper singleton on first use and caches it.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dialog);

		// Keeps the keyboard closed on entry and resizes the window when it opens, so the list
		// shrinks above the input area.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// targetId and userId must be set before initActionBar, which looks up the friend remark
		// using both.
		final Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetName = intent.getStringExtra("targetName");

		String userJson = SeuMobileUtil.getStringFromSharedPreferences(this,
				"login_user");
		// A missing value or one of a single character is skipped. A parse failure also leaves
		// userId and userName empty.
		if (userJson != null && userJson.length() > 1) {
			try {
				JSONObject obj = new JSONObject(userJson);
				// userId is kept as a full address built from protocol "u"; new
				// Address(userId).getPath() recovers the bare id where the code needs it.
				userId = new Address("u", obj.get("userId").toString())
						.toString();
				userName = obj.getString("username").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		initActionBar();

		// Only warns. Text still works, while the picture and voice paths below write under
		// /sdcard.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			Toast.makeText(getApplicationContext(), "内存卡不可用,部分消息无法发送！",
					Toast.LENGTH_SHORT).show();
		}
		listView = (DownMoreListView) findViewById(R.id.dialogListView);
		parser = new SmileyParser(getApplicationContext());
		listView.setPullLoadMoreEnable(true);
		listView.setDListViewListener(this);
		// The adapter shares list by reference, so later changes to list reach it without a new
		// adapter.
		dialogAdapter = new DialogNewAdapter(this, list, parser);
		listView.setAdapter(dialogAdapter);

		emotionView = (DialogContentView) findViewById(R.id.dialog_content_layout);

		// Each of the three branches hides the input area. For user targets, checkUserBlack may
		// show it again, so only unblocked user chats get an input area; targets with any other
		// prefix keep the layout's visibility.
		if (targetId.equals("b:0")) {
			emotionView.setVisibility(View.GONE);
		} else if (targetId.startsWith("u:")) {
			emotionView.setVisibility(View.GONE);
			checkUserBlack();
		} else if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
			emotionView.setVisibility(View.GONE);
		}

		emotionView.setSendListerner(new DialogContentView.SendListerner() {

			@Override
			public void sendClick(String content) {
				// Whitespace-only input is refused. Otherwise saveChat shows and stores the chat
				// with status 1 before sendChat hands it to XMPP.
				if (content.trim().length() == 0) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.tip_gmsg_nocontent),
							Toast.LENGTH_SHORT).show();
				} else {
					Chat chat = saveChat(content, 0);
					sendChat(chat, "");
				}
			}

		});

		emotionView.setMoreListerner(new DialogContentView.MoreListerner() {

			@Override
			public void moreClick() {
				// The picker is not opened during a recording; its result arrives in
				// onActivityResult under request code 1000.
				if (!isRecording) {
					// start act for result
					Intent intent = new Intent(DialogNewActivity.this,
							SelectArticlePicWindow.class);
					startActivityForResult(intent, 1000);
				}
			}

		});

		emotionView.setVoiceListener(new DialogContentView.VoiceListener() {

			// On finger down, stops any playback, resets the tip and shows the cancel area, then
			// starts a recording unless one is already running or no SD card is mounted.
			@Override
			public void setDown(View v, MotionEvent e) {
				// 开始录音
				if (mRecorder == null) {
					mRecorder = RecordHelper.getInstance();
				}
				mRecorder.stopPlayback();

				voiceTip.setText(getResources().getString(
						R.string.chat_sound_tip_1));
				voiceTip.setBackgroundDrawable(null);
				areaCancel.setVisibility(View.VISIBLE);
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				if (!sdCardExist) {
					Toast.makeText(getApplicationContext(), "内存卡不可用！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!isRecording) {
					// Set before startRecording so that the writer thread's while loop runs as
					// soon as the thread starts; it also keeps a second press from starting a
					// second recording.
					isRecording = true;
					startRecording();
				}
			}

			// On finger up, hides the cancel area and ends the recording. needSend false means the
			// finger was over the cancel area, so stopRecording deletes the file instead of
			// sending it.
			@Override
			public void setUp(View v, MotionEvent event, boolean needSend) {
				areaCancel.setVisibility(View.INVISIBLE);
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				if (sdCardExist)
					// 发出录音
					stopRecording(needSend);
			}

			// While the finger moves, the tip follows needSend: the release-to-send text, or the
			// cancel text on a highlighted background.
			@Override
			public void setMove(View v, MotionEvent event, boolean needSend) {
				if (needSend) {
					voiceTip.setText(getResources().getString(
							R.string.chat_sound_tip_1));
					voiceTip.setBackgroundDrawable(null);

				} else {
					voiceTip.setText(getResources().getString(
							R.string.chat_sound_tip_2));
					voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
				}
			}
		});
		// Only the voice callbacks use these views, and those fire after onCreate has returned, so
		// finding the views after the listeners are set is still in time.
		areaCancel = (LinearLayout) findViewById(R.id.dialog_cancel_layout);
		voiceImage = (ImageView) findViewById(R.id.dilaog_voice_volumn_img);
		voiceTip = (TextView) findViewById(R.id.chat_sound_tip);

		emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view);
		emptyView.setMovieResource(R.drawable.native_app_state_loading);

		emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout);

		// Builds the AudioRecord before the first press. stopRecording releases it, and
		// startRecording then builds a new one.
		initRecorder();

		handler = new Handler();
		// First poll 20 s after creation; the chats themselves are loaded by initData in onResume.
		handler.postDelayed(r, 20000);
		
		// Box targets also ask the server for the box's app name and its read-all flag.
		httpQueryBox();
	}

	/**
	 * Walks list from the newest chat down to index 1 (index 0 is not checked) and stops at the
	 * first chat whose preMessageId is null or empty, storing its position in index. Server pages
	 * give their last chat an empty preMessageId, so such a chat marks a point where older history
	 * is not yet linked. For example, with 6 chats and empty preMessageIds at positions 3 and 1,
	 * index becomes 3 and the method returns true.
	 */
	private boolean checkPreMessage() {
		boolean hasNull = false;
		for (int i = list.size() - 1; i > 0; i--) {
			Chat chat = list.get(i);
			if (chat.getPreMessageId() == null
					|| chat.getPreMessageId().equals("")) {
				hasNull = true;
				index = i;
				break;
			}
		}
		return hasNull;
	}

	/*
	 * 根据传过来的targetName 显示标题的值 。
	 */
	private void initActionBar() {
		// The title is targetName unless this owner has a friend record for a user target with a
		// non-empty remark. Any lookup failure falls back to targetName.
		String _targetName = targetName;
		try {
			friendDao = DBHelper.getInstance(this).getFriendDao();
			if (targetId.startsWith("u:")) {
				List<Friend> rs = friendDao.queryBuilder().where()
						.eq("userId", new Address(targetId).getPath()).and()
						.eq("ownerId", new Address(userId).getPath()).query();
				if (rs != null && rs.size() > 0) {
					if (rs.get(0).getRemark() != null
							&& rs.get(0).getRemark().length() > 0) {
						_targetName = rs.get(0).getRemark();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds the custom bar: back arrow on the left, the title in the centre, and the read-all
		// text with rightListener on the right.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(_targetName, 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("全部已读", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));

		rightll = (LinearLayout) findViewById(R.id.right_actionbar_base);

		rightll.setVisibility(View.GONE);

	}

	/**
	 * Pull-to-load handler that reads the next older local page. isLastRow false keeps render()
	 * from jumping to the end, useNetMethod false lets the read go on to the server, and
	 * isLoadingMore blocks repeat pulls until render() clears it.
	 */
	@Override
	public void onLoadMore() {

		if (!isLoadingMore) {
			isLoadingMore = true;
			isLastRow = false;
			useNetMethod = false;
			new MyReadChatTask().execute();
		}

	}

	/**
	 * Runs on each resume that does not follow a pause. It clears the list, fails stale sends,
	 * marks the system chat read for the system box "b:0", and then starts the first page read.
	 */
	private void initData() {
		list.clear();
		// 先对最消息进行check , 如果30秒还没有发送成功, 就认为发送失败了
		try {
			chatDao = this.getHelper().getChatDao();

			// Runs before the read, so the rows loaded next already show the failed status.
			chatDao.executeRaw(
					"update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ? ",
					String.valueOf(3),
					String.valueOf(1),
					String.valueOf(System.currentTimeMillis() - timeout));

			// 系统消息标记为已读
			if (targetId.equals("b:0")) {
				// The system chat uses the fixed id "-1", which deleteMsgFromNet also treats as
				// local only.
				Chat sysChat = chatDao.queryForId("-1");
				if (sysChat != null) {
					sysChat.setDeal(true);
					chatDao.update(sysChat);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		new MyReadChatTask().execute();
	}

	public void exitActivity() {
		finish();
	}

	/**
	 * Takes a page ordered newest first and inserts each chat at index 0, which puts it oldest
	 * first above the rows already shown; for example, [c3, c2, c1] onto [c4] gives [c1, c2, c3,
	 * c4]. position becomes the page size for render(), and pulling stays enabled only when a full
	 * page came back.
	 */
	private void handlerChats(List<Chat> chats) {
		// An empty page ends paging: pulling is switched off and the spinner stopped, with no
		// render.
		if (chats.size() == 0) {
			listView.setSelection(0);
			dialogAdapter.notifyDataSetChanged();
			listView.setPullLoadMoreEnable(false);
			listView.stopLoadMore();
			return;
		}
		for (Chat chat : chats) {
			list.add(0, chat);
		}
		position = chats.size();
		if (position != 0) {
			render();
		}
		if (chats.size() < SettingManager.PageSize) {
			listView.setPullLoadMoreEnable(false);
		} else {
			listView.setPullLoadMoreEnable(true);
		}
		needToPosition = true;
	}

	/**
	 * Asks the server for up to one page of chats at cursor _messageId and passes them to
	 * MyInsertChatDBTask. useNetMethod is set before the user check, so the next MyReadChatTask
	 * renders without fetching again.
	 */
	private void getMsgDataFromNet(final String _messageId) {
		useNetMethod = true;
		if (userId.equals("")) {
			return;
		}
		final RequestParams params = new RequestParams();
		params.put("method", "queryChatMessages");
		// For a user target the current user is the owner; for a box, the box is the owner and the
		// user is the target, so the two roles swap.
		if (targetId.startsWith("u:")) {
			params.put("ownerId", userId);
			params.put("targetId", targetId);
		} else if (targetId.startsWith("b:")) {
			params.put("ownerId", targetId);
			params.put("targetId", userId);
		}
		params.put("count", SettingManager.PageSize);
		params.put("messageId", _messageId);

		SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On failure the local page is read again; useNetMethod is already true,
						// so that read renders without fetching again.
						new MyReadChatTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");

									List<Chat> chats = new ArrayList<Chat>();
									// Rebuilds each Chat from its JSON object. A missing field
									// read with getString throws JSONException, which drops the
									// whole page.
									for (int i = 0; i < data.length(); i++) {
										Chat chat = new Chat();
										JSONObject obj = data.getJSONObject(i);

										// Each chat's preMessageId is the messageId of the next
										// element in the array. The last element gets "", which
										// checkPreMessage later treats as an unlinked gap unless
										// insertChatDB keeps an older link.
										String preMsgId = "";
										if (i + 1 < data.length()) {
											JSONObject objPre = data
													.getJSONObject(i + 1);
											preMsgId = objPre
													.getString("messageId");
										}
										chat.setPreMessageId(preMsgId);

										chat.setContent(obj.getString("content"));
										chat.setContentType(Integer.parseInt(obj
												.getString("contentType")));
										// Chats from the server count as delivered (2).
										chat.setDeliverStatus(2);
										chat.setId(obj.getString("messageId"));
										// A literal "null" string becomes business type 0.
										chat.setBusinessType(obj
												.getString("businessType") == null
												|| obj.getString("businessType")
														.equals("null") ? 0
												: Integer.parseInt(obj
														.getString("businessType")));
										if (obj.has("businessTypeName")) {
											chat.setBusinessTypeName(obj
													.getString("businessTypeName"));
										}
										chat.setLinkUrl(obj.getString("linkUrl"));
										chat.setAppHandle(Integer.parseInt(obj
												.getString("appHandle")));
										if (obj.has("messageType"))
											chat.setMessageType(obj
													.getInt("messageType"));
										else
											chat.setMessageType(0);
										if (obj.has("readType"))
											chat.setReadType(obj
													.getInt("readType"));
										else
											chat.setReadType(0);
										// isRecent "0" marks the chat as dealt with (read); any
										// other value leaves it unread.
										chat.setDeal((obj.getString("isRecent") != null && obj
												.getString("isRecent").equals(
														"0")) ? true : false);

										// inout 0 means incoming, so the current user is the
										// receiver; any other value makes the user the sender.
										// Either way myId is the user's side and chatterId the
										// other side, which is the pair the read tasks query.
										int inout = Integer.parseInt(obj
												.getString("inout"));
										chat.setInOut(inout);
										if (inout == 0) {
											chat.setMyId(obj
													.getString("toUserId"));
											chat.setChatterId(obj
													.getString("fromUserId"));
											chat.setChatterName(obj
													.getString("fromName"));
										} else {
											chat.setMyId(obj
													.getString("fromUserId"));
											chat.setChatterId(obj
													.getString("toUserId"));
											chat.setChatterName(obj
													.getString("toUserName"));
										}

										chat.setTimeStamp(Long.parseLong(obj
												.getString("timeStamp")));
										chats.add(chat);
									}
									// The cursor travels with the chats so that MyInsertChatDBTask
									// can tell whether it still matches messageId.
									new MyInsertChatDBTask().execute(chats,
											_messageId);
								} else {
									// A result other than "1" shows the server's reason and stores
									// nothing, so no reload follows.
									Toast.makeText(getApplicationContext(),
											response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil
											.error(IndexActivity.class
													.getName(), response
													.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(IndexActivity.class.getName(),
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

	/**
	 * Stores a fetched page in one batch. When the messageId field is non-empty, the chat named by
	 * the _messageId cursor gets the first fetched id as its preMessageId, linking the two pages.
	 * Each fetched chat is then created or updated, keeping an existing non-empty preMessageId so
	 * that an earlier link is not lost to the "" of a page end.
	 */
	private void insertChatDB(final List<Chat> chats, final String _messageId)
			throws Exception {
		chatDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				if (messageId.length() > 0) {
					// 更新最后一条消息的preMessageId
					Chat chat = chatDao.queryForId(_messageId);
					if (chat != null && chats.size() > 0) {
						chat.setPreMessageId(chats.get(0).getId());
						chatDao.update(chat);
					}
				}

				for (Chat _chat : chats) {

					Chat chat = chatDao.queryForId(_chat.getId());
					if (chat != null && chat.getPreMessageId() != null
							&& chat.getPreMessageId().length() > 0) {
						_chat.setPreMessageId(chat.getPreMessageId());
					}
					chatDao.createOrUpdate(_chat);
				}
				return null;
			}
		});
	}

	/**
	 * Wraps the chat in a Message and sends it through XMPPManager. The reply sets the chat's
	 * status, its timestamp and, on success, its server id, then stores the chat and updates the
	 * conversation row. success() copies the status into the shown list through onSendChat, and
	 * failure() marks the chat failed (3).
	 */
	private void sendChat(final Chat chat, String url) {

		final Message msg = new Message();
		msg.setId(String.valueOf(chat.getId()));
		msg.setContent(chat.getContent());
		msg.setContentType(chat.getContentType());
		msg.setFrom(chat.getMyId());
		msg.setTo(chat.getChatterId());
		msg.setFromName(userName);
		msg.setTimeStamp(chat.getTimeStamp());
		// A non-empty url is the uploaded file's server path, added as an attachment for picture
		// and voice chats.
		if (url != null && !url.equals(""))
			msg.addAttachment(url); // 为ex添加图片地址
		msg.setReadType(chat.getReadType());
		XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {

			@Override
			protected void onRecieveResponse(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					// An empty reply object leaves the chat untouched in sending status.
					if (obj == null || obj.length() == 0)
						return;
					String result = obj.getString("result");
					// Result "1" means delivered (2) with the server's timestamp. Otherwise the
					// reason maps to a status with the local time: receiveconfig gives 6,
					// existBlackList 2, notFoundDevice 7, and anything else 3. These all get
					// preMessageId "failed", so checkPreMessage does not treat them as gaps.
					if (result.equals("1")) {
						chat.setDeliverStatus(2);
						if (obj.getString("timeStamp") != null) {
							chat.setTimeStamp(Long.parseLong(obj
									.getString("timeStamp")));
						} else {
							chat.setTimeStamp(System.currentTimeMillis());
						}
					} else {
						if (obj.getString("reason").equals("receiveconfig")) { // 当前消息未发送成功。
							chat.setDeliverStatus(6);
							chat.setTimeStamp(System.currentTimeMillis());

						} else if (obj.getString("reason").equals(
								"existBlackList")) { // 当前消息已发送，但已经发送到了对方的黑名单中。
							chat.setDeliverStatus(2);
							chat.setTimeStamp(System.currentTimeMillis());

						} else if (obj.getString("reason").equals(
								"notFoundDevice")) { // 当前消息已发送但并未收到。
							chat.setDeliverStatus(7);
							chat.setTimeStamp(System.currentTimeMillis());

						} else { // 当前消息发送未成功。
							chat.setDeliverStatus(3);
							chat.setTimeStamp(System.currentTimeMillis());
						}

						chat.setPreMessageId("failed");
					}
					chatDao.createOrUpdate(chat);

					// On success, the random local id is replaced by the server id in the table,
					// in the file names and in every list entry with the old id, so a later
					// resend, delete or picture view finds it. A messageid of "0" leaves the local
					// id in place.
					if (result.equals("1")) {
						String messageId = "";
						if (obj.getString("messageid") != null) {
							messageId = obj.getString("messageid");
						}
						if (messageId != null && !messageId.equals("0")) {
							// 更新
							chatDao.executeRaw(
									"update t_m_chat set id=? where id=?",
									messageId,
									String.valueOf(chat.getId()));

							// Voice files are kept as voice/<id> and pictures as image/<id>.jpg,
							// the names FailClick and onActivityResult use, so both are renamed to
							// the new id.
							if (chat.getContentType() == 4) {
								File f = new File(
										"/sdcard/com.minonix.iportal/voice/"
												+ chat.getId());
								ZipUtil.renameFile(f, messageId);

							} else if (chat.getContentType() == 1) {
								ZipUtil.renameFile(
										"/sdcard/com.minonix.iportal/image/"
												+ chat.getId() + ".jpg",
										"/sdcard/com.minonix.iportal/image/"
												+ messageId + ".jpg");

							}
							// list may hold a different Chat object with this id, so entries are
							// matched by id rather than by reference.
							for (Chat _chat : list) {
								if (TextUtils.equals(_chat.getId(), chat.getId())) {
									_chat.setId(messageId);
								}
							}
							chat.setId(messageId);

						}
					}
					// Runs for failed sends too, so the conversation preview and time follow the
					// latest send whatever its outcome.
					updateThisConversation(chat);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Copies the status decided in onRecieveResponse into the list; any status other than
			// 3, 6 or 7 is passed on as 2.
			@Override
			protected void success(String content) {
				if (chat.getDeliverStatus() == 7) {
					onSendChat(chat, 7);
				} else if (chat.getDeliverStatus() == 6) {
					onSendChat(chat, 6);
				} else if (chat.getDeliverStatus() == 3) {
					onSendChat(chat, 3);
				} else {
					onSendChat(chat, 2);
				}
			}

			@Override
			protected void failure(int code, String message) {
				// A transport failure still updates the conversation, and the list row is shown as
				// failed (3).
				updateThisConversation(chat);
				onSendChat(chat, 3);
			}

		});

	}

	/**
	 * Builds an outgoing chat for this pair with sending status 1 and a random long id, which is
	 * used until the server returns a real one. The content is wrapped as a version "1.0" message
	 * body; _type is 0 for text, 1 for picture and 4 for voice in this class. The chat is appended
	 * to the list and rendered before it is stored, and the same object is returned for sending.
	 */
	private Chat saveChat(String content, int _type) {
		Chat chat = new Chat();
		chat.setId(String.valueOf(RandomUtils.nextLong()));
		chat.setContent(new Message.Body("1.0", content, null).toString());
		chat.setInOut(1);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		chat.setDeliverStatus(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setContentType(_type);
		chat.setMessageType(0);
		chat.setReadType(0);

		try {
			onSendChat(chat, 1);
			chatDao.createOrUpdate(chat);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return chat;
	}

	/**
	 * Marks this conversation as current, clears notifications and starts listening for incoming
	 * chats on the bus. The first resume loads the history through initData; after a pause, only
	 * chats newer than newMsgTime are appended. stop is cleared so the poll may fetch again.
	 */
	@Override
	protected void onResume() {
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		MNotification.clearNotification(getApplicationContext());
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		if (fromPause) {
			new MyReadNewChatTask().execute();
		} else {
			initData();
		}
		fromPause = false;
		stop = false;
		super.onResume();
	}

	/**
	 * Undoes onResume: clears the current conversation, stops bus delivery and image loading, and
	 * stops any voice playback. It also sets fromPause for the next resume and stop for the poll.
	 */
	@Override
	protected void onPause() {

		MessageSaveUtil.setCurrentConversation("", "");
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		fromPause = true;
		if (mRecorder == null) {
			mRecorder = RecordHelper.getInstance();
		}
		mRecorder.stopPlayback();

		stop = true;
		super.onPause();

	}

	/**
	 * Status 1 appends a new chat. Any other status is written to every list entry with the chat's
	 * id: 2, 3, 6 and 7 are copied, and other values, such as the 5 used by a text resend, become
	 * 1. The method then records the newest time and scrolls to the end.
	 */
	public void onSendChat(Chat chat, int status) {
		if (status == 1) {
			list.add(chat);

		} else {
			if (status == 3) {
				for (Chat _chat : list) {
					if (TextUtils.equals(_chat.getId(), chat.getId())) {
						_chat.setDeliverStatus(3);
					}
				}
			} else if (status == 2) {
				for (Chat _chat : list) {
					if (TextUtils.equals(_chat.getId(), chat.getId())) {
						_chat.setDeliverStatus(2);
					}
				}
			} else if (status == 6) {
				for (Chat _chat : list) {
					if (TextUtils.equals(_chat.getId(), chat.getId())) {
						_chat.setDeliverStatus(6);
					}
				}
			} else if (status == 7) {
				for (Chat _chat : list) {
					if (TextUtils.equals(_chat.getId(), chat.getId())) {
						_chat.setDeliverStatus(7);
					}
				}
			} else {
				for (Chat _chat : list) {
					if (TextUtils.equals(_chat.getId(), chat.getId())) {
						_chat.setDeliverStatus(1);
					}
				}
			}

		}
		newMsgTime = chat.getTimeStamp();
		needToPosition = true;
		position = list.size();
		isLastRow = true;
		render();
	}

	/**
	 * Bus handler that appends only chats for this user and target and ignores the rest.
	 * needToPosition is cleared, so render() scrolls to the end only while isLastRow is still set,
	 * and a reader looking at older history stays in place.
	 */
	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {

		Chat chat = event.chat;
		needToPosition = false;

		if (chat.getMyId().equals(userId)
				&& chat.getChatterId().equals(targetId)) {
			list.add(chat);
			newMsgTime = chat.getTimeStamp();
			render();
		}

	}

	/**
	 * Finds this pair's conversation row, or makes one with a random id, then resets its unread
	 * count and sets its preview and time from the chat. Text previews use the body text, except a
	 * friend-verify agree notice, which uses the fixed system tip. Pictures, voice and type 7 use
	 * fixed strings, and any other type leaves the preview empty.
	 */
	private void updateThisConversation(Chat chat) {
		Conversation _con = null;

		try {
			conDao = this.getHelper().getConversationDao();
			QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
			builder.where().eq("userId", userId).and().eq("targetId", targetId);
			_con = conDao.queryForFirst(builder.prepare());

		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		if (_con == null) {
			_con = new Conversation();
			_con.setId(RandomUtils.nextLong());
			_con.setTargetId(targetId);
			_con.setUserId(userId);
		}
		_con.setTargetName(targetName);
		_con.setUnReadCount(0);
		String content = "";
		if (chat.getContentType() == 0) {
			content = new Message.Body(chat.getContent()).getText();
			if (chat.getImMsgtype().equals("0") && chat.getImSysSubtype().equals("im_friendVerify") && chat.getImFriendVerifyCommand().equals("agree")) {
				content = getResources().getString(R.string.tip_friend_already_system);
			}
		} else if (chat.getContentType() == 1) {
			content = getResources().getString(R.string.chat_content_type_photo);
		} else if (chat.getContentType() == 4) {
			content = getResources().getString(R.string.chat_content_type_sound);
		} else if (chat.getContentType() == 7) {//系统 通知
			content = getResources().getString(R.string.tip_friend_already_system);
		}
		_con.setMsgContent(content);
		_con.setMsgTimeStamp(chat.getTimeStamp());
		_con.setTimeStamp(chat.getTimeStamp());

		try {
			conDao.createOrUpdate(_con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the conversation record and stops the load-more spinner, then redraws and scrolls
	 * on the UI thread. runOnUiThread runs the block at once when already on the UI thread and
	 * posts it otherwise, so isLoadingMore may be cleared before the block runs.
	 */
	public void render() {

		MessageSaveUtil.updateCurrentConversation(userId, targetId,
				getApplicationContext());

		listView.stopLoadMore();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialogAdapter.notifyDataSetChanged();

				if (isLastRow) {
					listView.setSelection(list.size() - 1);
				} else {
					// After older chats are prepended, position is their count, and row position+1
					// is placed a fixed distance below the top: 90 dp if rows position and
					// position+1 are within fifteen minutes of each other, else 60 dp. For
					// example, 20 prepended chats put row 21 at that distance; when there is no
					// row after position, the list jumps to the end instead.
					if (needToPosition) {
						if (position + 1 < list.size()) {
							long littleTime = list.get(position)
									.getTimeStamp();
							long bigTime = list.get(position + 1)
									.getTimeStamp();
							int plusHeight = 0;
							DisplayMetrics dm = getResources()
									.getDisplayMetrics();
							if (DateUtil.isInFifteenMinutes(littleTime,
									bigTime)) {
								plusHeight = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 90, dm);
							} else {
								plusHeight = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 60, dm);
							}

							listView.setSelectionFromTop(position + 1,
									plusHeight);
						} else {
							listView.setSelection(list.size() - 1);
						}
					}
				}
				emptyLayout.setVisibility(View.GONE);

				// Rebuilt here so the static picture list matches list after each render.
				photoChatList.clear();
				for (Chat chat : list) {
					if (chat.getContentType() == 1) {
						photoChatList.add(chat);
					}
				}

			}
		});

		isLoadingMore = false;
	}

	/**
	 * RecordHelper instance used to stop voice playback and, in getAmplitude, to read a level;
	 * recording in this class goes through mAudioRecorder.
	 */
	private RecordHelper mRecorder;

	/**
	 * 拍完照之后， 把拍照获取的图片，保存到指定的位置
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only request 1000 (the picture picker) is handled; other codes, such as 3004 from the
		// picture viewer, fall through.
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {

		case 1000: // 从相册中选取图片
			if (null == intent) {
				return;
			}

			// realUrl is the chosen picture's path; without it nothing is sent.
			if (null == intent.getStringExtra("realUrl")) {
				return;
			}

			filePath = intent.getStringExtra("realUrl");
			// A copy resized with 200 is Base64-encoded into the chat content next to the file
			// path, and the adapter shows it as the thumbnail.
			final Bitmap bitmap = ImageUtil.compress(filePath);
			if (bitmap == null) {
				 Toast.makeText(getApplicationContext(), "获取图片失败",Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				final Bitmap bitmap2 = ImageUtil.resizeImage(bitmap, 200);
				final String data = ImageUtil.imgToBase64(bitmap2);

				final String content = MessageSaveUtil.toContentJson(filePath,
						data);
				runOnUiThread(new Runnable() {
					public void run() {

						// The chat is saved with the thumbnail content, and the picked file is
						// renamed to image/<chatId>.jpg. The chat url points there for a later
						// resend, and the file is then uploaded; the bitmaps are recycled only
						// after this block has run.
						Chat chat = saveChat(content, 1);

						File newFile = ZipUtil
								.renameFile(
										filePath,
										"/sdcard/com.minonix.iportal/image/"
												+ chat.getId() + ".jpg");
						chat.setUrl("/sdcard/com.minonix.iportal/image/"
								+ chat.getId() + ".jpg");

						try {
							chatDao.createOrUpdate(chat);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}

						InputStream input = null;
						try {
							input = new FileInputStream(newFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						uploadToServer(chat, input, 1);

						bitmap2.recycle();
						bitmap.recycle();

					}
				});
			} catch (Exception e) {
				// Any failure while resizing or encoding, such as running out of memory, ends in
				// the memory toast and sends nothing.
				Log.e("onActivityResult",
						e.getMessage() + "onActivityResult");
				Toast.makeText(getApplicationContext(), "手机内存不够，获取图片失败",
						Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;

		}
	}

	/**
	 * Uploads a picture (type 1, as JPEG) or a voice clip (type 4, as MP3) as the multipart field
	 * "file"; other types add no file. On result "1", the returned path becomes the chat's full
	 * url, and sendChat sends the bare path as the attachment. Any other result, or a transport
	 * failure, marks the chat failed (3) and redraws.
	 */
	private void uploadToServer(final Chat chat, InputStream input, int type) {
		RequestParams params = new RequestParams();

		if (type == 1) {
			params.put("file", input, "file.jpg", "image/jpeg", "file");
		} else if (type == 4) {
			params.put("file", input, "head.mp3", "audio/mpeg", "file");
		}
		SeuHttpClient.getClient().post(Urls.Upload_Msg_Photo_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									final String _url = response
											.getString("data");
									final String url = Urls.MESSAGE_SERVER
											+ "/im/" + _url;
									chat.setUrl(url);
									// 发送XMPP消息图片地址
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											sendChat(chat, _url);
										}

									});
								} else {
									// The status change shows in the list only because saveChat
									// put this same object into list.
									chat.setDeliverStatus(3);
									dialogAdapter.notifyDataSetChanged();
									SeuLogUtil.error(
											DialogNewActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										DialogNewActivity.class.getName(),
										"解析json数据失败", e);
							}

						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						chat.setDeliverStatus(3);
						dialogAdapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});

	}

	/**
	 * Recording constants; initRecorder captures at SAMPLE_RATE, mono, as 16-bit PCM from the
	 * microphone.
	 */
	public static final int BITRATE = 128;
	public static final int MODE = 1; // Mono.
	public static final int QUALITY = 2; // 2 = 高质量
	public static final int NUM_CHANNELS = 1; // Mono.
	public static final int SAMPLE_RATE = 16000;
	private AudioRecord mAudioRecorder;

	private String audioFileName;
	private int bufferSize;

	/**
	 * Length of the last recording in ms, from startTime to endTime.
	 */
	private long voiceLength = 0;
	/**
	 * Created with the activity on the UI thread, so mPollTask runs there and may update
	 * voiceImage.
	 */
	private Handler mHandler = new Handler();

	// 开始时间
	private long startTime = 0;
	// 结束时间
	private long endTime = 0;

	/**
	 * 语音发送
	 * 
	 * @param sendFile
	 */
	private void stopRecording(final boolean sendFile) {
		// isStopped makes a second call for the same recording return at once, for example when
		// both finger-up and the writer's error path call it.
		if (!isStopped) {
			isStopped = true;
		} else {
			return;
		}
		// The rest runs as a background task because it joins the writer thread and encodes the
		// file.
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {

				final File f;
				endTime = System.currentTimeMillis();
				voiceLength = endTime - startTime;

				// Clearing isRecording ends the write loop in startBufferedWrite, which then
				// flushes and closes the raw file; the recorder is stopped and the file encoded
				// only after that.
				isRecording = false;
				try {
					if (writer != null) {
						writer.join();
					}
				} catch (InterruptedException e) {
					Log.e(SeuUtil.SUDY_TAG, "stopRecording" + e.getMessage());
				}
				try {
					// Stop and release happen after the join, so the writer no longer reads from
					// the recorder. A failure here returns without encoding or sending.
					if (mAudioRecorder != null) {
						mAudioRecorder.stop();
						mAudioRecorder.release();
					}
				} catch (Exception ex) {
					Log.e(SeuUtil.SUDY_TAG, "stopRecording" + ex.getMessage());
					return;
				}

				// Clearing it makes the next startRecording build a fresh recorder through
				// initRecorder.
				mAudioRecorder = null;

				// Encodes the raw file at fullPath; the code then looks for the encoded result as
				// voice/recording.mp3.
				LameActivity la = new LameActivity();
				la.init(fullPath);
				File directory = new File("/sdcard/com.minonix.iportal/voice/");
				if (!directory.exists()) {
					directory.mkdirs();
				}
				f = new File(directory, "recording.mp3");

				// Recordings shorter than 1000 ms are dropped with a toast. For example, a 700 ms
				// tap deletes the encoded file and sends nothing.
				if (voiceLength < 1000) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "录音时间太短！",
									Toast.LENGTH_SHORT).show();
						}

					});

					if (f.exists())
						f.delete();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (f.exists()) {
								if (sendFile) {
									// The content keeps the raw path and the length in seconds.
									// The long division happens before the cast, so 2750 ms gives
									// "2.0".
									String content = MessageSaveUtil
											.toContentJson(
													fullPath,
													(float) (voiceLength / 1000) + "");
									Chat chat = saveChat(content, 4);
									// Renamed to voice/<chatId>, the name that a resend and the
									// rename in sendChat expect.
									File newFile = ZipUtil.renameFile(f,
											chat.getId());
									InputStream input = null;
									try {
										input = new FileInputStream(newFile);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
									uploadToServer(chat, input, 4);
								} else {
									f.delete();
								}
							}
						}
					});

				}
			}
		});

	}

	String fullPath;

	/**
	 * 开始记录语音
	 */
	private void startRecording() {
		// Starts capture and the writer thread for a new raw file named by the current time in ms,
		// and resets isStopped so the next stopRecording runs. A failure, such as a denied
		// microphone, shows a permission toast.
		try {
			isStopped = false;
			startTime = System.currentTimeMillis();
			if (mAudioRecorder == null) {
				initRecorder();
			}
			mAudioRecorder.startRecording();
			audioFileName = String.valueOf(System.currentTimeMillis()) + ".raw";
			fullPath = "/sdcard/com.minonix.iportal/voice/" + audioFileName;

			File f = new File(fullPath);
			f.getParentFile().mkdirs(); // the voice folder may not exist yet on a new device
			startBufferedWrite(f);
		} catch (Exception ex) {
			Log.e(SeuUtil.SUDY_TAG, "startRecording" + ex.getMessage());
			Toast.makeText(getApplicationContext(), "获取录音权限失败，无法录音",
					Toast.LENGTH_SHORT).show();
		}
	}

	private short[] mBuffer;

	/**
	 * 更新分贝数
	 * 
	 * @param signalEMA
	 */
	private void updateDisplay(double signalEMA) {

		// Picks one of seven images by the integer part of the level, two levels per image: 0–1
		// gives the first, 2–3 the second, up to 10–11 for the sixth, and 12 or more the seventh.
		// For example, 7.9 gives 7, which selects the fourth image.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			voiceImage.setImageResource(R.drawable.recordingbkg0012x);
			break;
		case 2:
		case 3:
			voiceImage.setImageResource(R.drawable.recordingbkg0022x);
			break;

		case 4:
		case 5:
			voiceImage.setImageResource(R.drawable.recordingbkg0032x);
			break;

		case 6:
		case 7:
			voiceImage.setImageResource(R.drawable.recordingbkg0042x);
			break;

		case 8:
		case 9:
			voiceImage.setImageResource(R.drawable.recordingbkg0052x);
			break;
		case 10:
		case 11:
			voiceImage.setImageResource(R.drawable.recordingbkg0062x);
			break;

		default:
			voiceImage.setImageResource(R.drawable.recordingbkg0072x);
			break;
		}
	}

	/**
	 * 计算 分贝数
	 */
	public double getAmplitude() {
		// Scales RecordHelper's maximum amplitude by 2700 and returns 0 when no helper exists; the
		// level image uses dB instead.
		if (mRecorder != null)
			return (mRecorder.getMaxAmplitude() / 2700.0);
		else
			return 0;

	}

	/**
	 * Written by the writer thread after each read and read by mPollTask on the UI thread.
	 */
	private double dB;

	private void initRecorder() {
		// The minimum buffer size is also used as the sample count of mBuffer, so each read asks
		// for up to that many samples.
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	/**
	 * 将 分贝 显示出来
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			// Maps the level onto the image steps. For example, dB 60 gives 10, which selects the
			// sixth image, and dB 40 or less gives 0, the first. It polls every 500 ms while
			// recording.
			double amp = Math.max(dB - 40, 0) / 2;

			updateDisplay(amp);
			if (isRecording) {
				mHandler.postDelayed(mPollTask, 500);
			}
		}
	};

	private Thread writer;

	/**
	 * Writer thread: opens the raw file, schedules the first level poll, and then, while
	 * isRecording holds, reads samples, computes their level and appends them. DataOutputStream
	 * writes each short high byte first. The file is flushed and closed in the finally block,
	 * which is what stopRecording waits for with join.
	 */
	private void startBufferedWrite(final File file) {
		writer = new Thread(new Runnable() {

			@SuppressWarnings("resource")
			@Override
			public void run() {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					mHandler.postDelayed(mPollTask, 500);
					while (isRecording) {
						int readSize;
						if (mAudioRecorder != null) {
							readSize = mAudioRecorder.read(mBuffer, 0,
									mBuffer.length);
						} else
							readSize = 0;
						// A negative read is an error code from AudioRecord; it is turned into an
						// IOException so that the error path below runs.
						if (readSize < 0) {
							throw new IOException("录制失败");
						}

						// The level is 10·log10 of the mean square of the samples; samples all at
						// ±1000 give a mean square of 1,000,000 and 60 dB. With readSize 0 the
						// quotient is NaN, and the poll's int cast turns that into level 0.
						double v = 0;
						for (int i = 0; i < readSize; i++) {
							v += mBuffer[i] * mBuffer[i];
						}
						dB = 10 * Math.log10(Math.abs(v / readSize));

						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DialogNewActivity.this, "录音失败，请打开录音权限再试",
									Toast.LENGTH_SHORT).show();
						}
					});

					// stopRecording(false) hands its work to AsyncUtil, so its join on this thread
					// waits for this finally block instead of blocking here, and nothing is sent.
					stopRecording(false);
					e.printStackTrace();
				} finally {
					// close runs even if flush fails.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		writer.start();
	}

	/**
	 * Reads, in the background, up to one page of this pair's chats older than lastMsgTime, newest
	 * first. onPostExecute then decides whether to show them as final, or to show them
	 * provisionally and fetch from the server.
	 */
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				builder.limit((long) SettingManager.PageSize);
				builder.orderBy("timeStamp", false);
				builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId)
						.and().eq("chatterId", targetId);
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

			// Renders only when this read follows a server fetch, when there is no network, or
			// when a full local page came back and a cursor already exists. Otherwise the page is
			// shown provisionally and a fetch at messageId follows; for example, the first open
			// with network has messageId "", so it fetches the newest server page.
			if (useNetMethod
					|| !NetWorkHelper
							.isNetworkAvailable(getApplicationContext())
					|| (chats.size() >= SettingManager.PageSize && !messageId
							.equals(""))) {
				// Removes the provisional rows counted by length before the same window is
				// prepended again; lastMsgTime did not move in the provisional branch, so this
				// read returns that window.
				if (useNetMethod) {
					for (int i = 0; i < length; i++) {
						if (list.size() > 0)
							list.remove(0);
					}
				}
				emptyLayout.setVisibility(View.GONE);
				handlerChats(chats);

				// 获取头像数据Map
				String[] ids = new String[list.size()];
				// Avatar data is looked up for every chatter in the whole list, not only for the
				// new page.
				for (int i = 0; i < list.size(); i++) {
					ids[i] = new Address(list.get(i).getChatterId()).getPath();
				}
				map = ShowHeadUtil.getInstance(getApplicationContext())
						.queryShowHeadResult(ids);

				// The cursors move to the oldest chat of this page, and newMsgTime to the newest
				// shown chat; an empty page resets lastMsgTime to now.
				lastMsgTime = System.currentTimeMillis();
				if (chats != null && chats.size() > 0 && list != null
						&& list.size() > 0) {
					lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
					messageId = chats.get(chats.size() - 1).getId();
					newMsgTime = list.get(list.size() - 1).getTimeStamp();
				}
			} else {
				// length remembers the provisional count for the removal in the render-only
				// branch.
				length = chats.size();
				if (chats.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
				}
				handlerChats(chats);
				getMsgDataFromNet(messageId);
			}
			super.onPostExecute(chats);
		}
	}

	/**
	 * Fetches, in ascending time, every chat of this pair newer than newMsgTime and appends them.
	 * newMsgTime moves to the last shown chat, and render() runs, with needToPosition cleared,
	 * only if something arrived.
	 */
	class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				builder.orderBy("timeStamp", true);
				builder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId)
						.and().eq("chatterId", targetId);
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
			for (Chat chat : chats) {
				list.add(chat);
			}

			if (list != null && list.size() > 0) {
				newMsgTime = list.get(list.size() - 1).getTimeStamp();
			}

			needToPosition = false;
			if (chats.size() == 0) {
				return;
			} else {
				render();
			}
			super.onPostExecute(chats);
		}
	}

	/**
	 * Reloads the newest list.size() chats of this pair and replaces the whole list; it is used
	 * when a fetch was for a cursor other than messageId, such as a gap found by the poll. The
	 * cursors are reset from the reloaded window, and the adapter is refreshed without render(),
	 * so no scroll is requested.
	 */
	class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				long pageSize = list.size();
				builder.limit(pageSize);
				builder.orderBy("timeStamp", false);
				builder.where().lt("timeStamp", System.currentTimeMillis())
						.and().eq("myId", userId).and()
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
			list.clear();
			if (chats.size() == 0) {
				listView.setSelection(0);
				dialogAdapter.notifyDataSetChanged();
				listView.setPullLoadMoreEnable(false);
				listView.stopLoadMore();
				return;
			} else {
				for (Chat chat : chats) {
					list.add(0, chat);
				}

				dialogAdapter.notifyDataSetChanged();
				lastMsgTime = System.currentTimeMillis();
				if (chats != null && chats.size() > 0 && list != null
						&& list.size() > 0) {
					lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
					messageId = chats.get(chats.size() - 1).getId();
					newMsgTime = list.get(list.size() - 1).getTimeStamp();
				}
			}

			super.onPostExecute(chats);
		}
	}

	/**
	 * Stores a fetched page off the UI thread; the params are the chat list and the cursor used
	 * for the request.
	 */
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			List<Chat> chats = (List<Chat>) params[0];
			String _messageId = (String) params[1];
			try {
				chatDao = getHelper().getChatDao();
				insertChatDB(chats, _messageId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return _messageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// If the cursor still equals messageId, the current window is reread and its
			// provisional rows replaced; otherwise the whole visible window is reloaded.
			if (result.equals(messageId)) {
				new MyReadChatTask().execute();
			} else {
				new BackReadChatTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Draws list rows in two view types: type 0 for system notices (content type 7) using
	 * item_dialog_text, and type 1 for every other chat using item_dialog_photo. The Holder is
	 * kept as the view tag, and getViewTypeCount lets recycled views come back only to rows of the
	 * same type, so the cached fields match the layout.
	 */
	class DialogNewAdapter extends BaseAdapter {

		private Context ctx;
		private List<Chat> chatList;
		private SmileyParser parser;

		private LayoutInflater mInflater;

		private DisplayImageOptions options;

		public DialogNewAdapter(Context _ctx, List<Chat> _list,
				SmileyParser _parser) {
			this.ctx = _ctx;
			this.chatList = _list;
			this.parser = _parser;
			mInflater = LayoutInflater.from(this.ctx);

			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
		}

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int pos) {
			return chatList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public int getItemViewType(int position) {
			Chat item = (Chat) getItem(position);
			if (item.getContentType() == 7) {
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2; // 2种不同样式的view
		}

		/**
		 * Binds one row: reuses or inflates the view for its type, then, for type 1, sets the time
		 * header, side, avatar, status indicator, content and click actions. Each call builds its
		 * own long-press menu for copy or delete.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			final Chat item = (Chat) getItem(pos);
			Holder holder = null;
			View view = null;

			/**
			 * 长按复制或删除
			 */
			View.OnLongClickListener onlongLis = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle("操作");

					String[] items = new String[] { "复制消息内容", "删除消息" };

					builder.setSingleChoiceItems(items, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Pictures and voice clear the clipboard and show a toast;
									// other chats copy their body text.
									if (which == 0) {
										// 复制
										ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										if (item.getContentType() == 1) {
											Toast.makeText(ctx, "图片不能复制到剪贴板",
													Toast.LENGTH_SHORT).show();
											clip.setText("");
										} else if (item.getContentType() == 4) {
											Toast.makeText(ctx, "语音不能复制到剪贴板",
													Toast.LENGTH_SHORT).show();
											clip.setText("");
										} else {
											String content = new Message.Body(item.getContent())
													.getText();
											clip.setText(content);
										}
									} else if (which == 1) {
										// 删除
										if (item.getDeliverStatus() == 3) {
											// Chats in status 1, 3, 6 or 7 are removed only
											// locally; status 2 and any other status go through
											// the server first.
											deleteMsgFromLocal(item.getId());
										} else if (item.getDeliverStatus() == 1) {
											deleteMsgFromLocal(item.getId());
										} else if (item.getDeliverStatus() == 2) {
											deleteMsgFromNet(item.getId());
										} else if (item.getDeliverStatus() == 6
												|| item.getDeliverStatus() == 7) {
											deleteMsgFromLocal(item.getId());
										} else {
											deleteMsgFromNet(item.getId());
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
					return true;
				}
			};

			if (getItemViewType(pos) == 0) {
				if (convertView != null) {
					view = convertView;
					holder = (Holder) view.getTag();
				} else {
					holder = new Holder();
					view = mInflater.inflate(R.layout.item_dialog_text, parent,
							false);
					holder.timeLayout = (LinearLayout) view
							.findViewById(R.id.msg_system_time_layout);
					holder.timeView = (TextView) view
							.findViewById(R.id.msg_system_time);
					holder.refusedTipTextView = (TextView) view
							.findViewById(R.id.msg_system_accept);
				}
				// System notice rows only hide their time header; no content is bound here.
				holder.timeLayout.setVisibility(View.GONE);
			} else {

				if (convertView != null) {
					view = convertView;
					holder = (Holder) view.getTag();
				} else {
					holder = new Holder();
					view = mInflater.inflate(R.layout.item_dialog_photo,
							parent, false);
					holder.timeLayout = (LinearLayout) view
							.findViewById(R.id.msg_dialog_time_layout);
					holder.timeView = (TextView) view
							.findViewById(R.id.msg_dialog_time);

					holder.headView = (ImageView) view
							.findViewById(R.id.msg_dialog_other);
					holder.dialogTextView = (TextView) view
							.findViewById(R.id.msg_dialog_detail_text);
					holder.dialogImageView = (ImageView) view
							.findViewById(R.id.msg_dialog_detail_img);
					holder.imageLayout = (LinearLayout) view
							.findViewById(R.id.msg_dialog_content_img_layout);
					holder.itemSoundLayout = (ItemDialogSoundLayout) view
							.findViewById(R.id.msg_dialog_sound_layout);
					holder.footView = (ImageView) view
							.findViewById(R.id.msg_dialog_my);
					holder.layout = (LinearLayout) view
							.findViewById(R.id.msg_dialog_detail_layout);
					holder.contentLayout = (LinearLayout) view
							.findViewById(R.id.dialog_content_view);
					holder.progressBar = (ProgressBar) view
							.findViewById(R.id.chat_progress_bar);
					holder.sendFail = (ImageView) view
							.findViewById(R.id.chat_send_fail);
					holder.refusedTipTextView = (TextView) view
							.findViewById(R.id.msg_refused_tip);

				}

				// 显示时间
				Date date = new Date();
				date.setTime(item.getTimeStamp());
				holder.timeView.setText(DateUtil.getDateStr2(date));

				// The first row shows its time. After that, user chats show it when the gap to the
				// previous row exceeds fifteen minutes, and box chats when the two rows fall on
				// different days; with any other prefix the recycled visibility is kept.
				if (pos == 0) {
					holder.timeLayout.setVisibility(View.VISIBLE);
				} else {
					long currentTime = item.getTimeStamp();
					long lastTime = ((Chat) getItem(pos - 1)).getTimeStamp();

					//当前会话是否单聊
					if(targetId.startsWith("u:")){
						if (DateUtil.isInFifteenMinutes(lastTime, currentTime)) {
							// 如果间隔在15分钟之内，不需要显示时间
							holder.timeLayout.setVisibility(View.GONE);
						} else {
							// 如果间隔在15分钟之外，需要显示时间
							holder.timeLayout.setVisibility(View.VISIBLE);
						}
					}else if(targetId.startsWith("b:")){
						if (!DateUtil.isInOneDay(lastTime, currentTime)) {
							// 如果最后一次消息不是当天的，需要显示时间
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					}
				}

				// Outgoing chats show the user's own avatar on the right, which opens the user's
				// detail, and keep the other avatar invisible so it still holds its space. The
				// delivery status picks the indicator: 1 a spinner, 3 a fail icon with the resend
				// menu, 6 and 7 a refusal tip, and anything else none.
				if (item.getInOut() == 1) {
					holder.headView.setVisibility(View.INVISIBLE);
					holder.footView.setVisibility(View.VISIBLE);
					holder.contentLayout
							.setBackgroundResource(R.drawable.my_dialog_bg);

					holder.footView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SoftInputUtil.hideSoftInput(v);
							Intent intent =  new Intent(ctx, UserDetailActivity.class);
							startActivity(intent);
						}
					});
					ShowHeadUtil.getInstance(ctx).showNormalDetailHead(new Address(userId).getPath(), holder.footView);
					holder.layout.setGravity(Gravity.RIGHT);
					// 判断是否发送成功
					if (item.getDeliverStatus() == 1) {
						holder.refusedTipTextView.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.sendFail.setVisibility(View.GONE);
					} else if (item.getDeliverStatus() == 3) {
						holder.refusedTipTextView.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.VISIBLE);

						// 重新发送的事件处理
						holder.sendFail.setOnClickListener(new FailClick(item));

					} else if (item.getDeliverStatus() == 6) {
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
						holder.refusedTipTextView.setVisibility(View.VISIBLE);
						holder.refusedTipTextView.setText(getResources()
								.getString(R.string.msg_unrecive));
					} else if (item.getDeliverStatus() == 7) {
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
						holder.refusedTipTextView.setVisibility(View.VISIBLE);
						holder.refusedTipTextView
								.setText(getResources()
										.getString(
												R.string.msg_unrecive_not_found));
					} else {
						holder.refusedTipTextView.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
					}

				} else {
					// Incoming chats from a user take their avatar from map; tapping it opens the
					// user's own detail when userId equals targetId, and the contact detail
					// otherwise. A box shows its icon from the server, except "b:0", which uses a
					// fixed drawable.
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.headView.setVisibility(View.VISIBLE);
					holder.footView.setVisibility(View.INVISIBLE);
					holder.contentLayout
							.setBackgroundResource(R.drawable.other_dialog_bg);

					Address address = new Address(item.getChatterId());

					if (address.getProtocol().equals("u")) {
						holder.headView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (userId.equals(targetId)) {
											// 个人页面
											SoftInputUtil.hideSoftInput(v);
											Intent intent =  new Intent(ctx, UserDetailActivity.class);
											startActivity(intent);
										}else{
											// 进入联系人详情页面
											SoftInputUtil.hideSoftInput(v);
											Intent intent =  new Intent(ctx, ContactSomeOneDetailActivity.class);
											intent.putExtra("fromType", "user");
											intent.putExtra("fromActivity", "DialogNewActivity");
											intent.putExtra("haveSearchIcon", false);
											intent.putExtra("userName", item
													.getChatterName());
											intent.putExtra("user",
													Long.parseLong(new Address(item
															.getChatterId())
															.getPath()));
											startActivity(intent);
										}
									}
								});
						// This local userId hides the field inside the block; it is the chatter's
						// numeric id, used as the map key.
						long userId = Long.parseLong(new Address(item
								.getChatterId()).getPath());
						ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId), holder.headView, userId);
					} else { // 应用和系统消息
						if (item.getChatterId().equals("b:0")) {
							ImageUtil.showNetWorkRoundImage(
									"drawable://2130837829", holder.headView,
									options);
						} else {
							String url = Urls.Msg_Box_Icon_URL
									+ address.getPath();
							ImageUtil.showNetWorkRoundImage(url,
									holder.headView, options);
						}

					}

					holder.layout.setGravity(Gravity.LEFT);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
				}

				// Pictures show the Base64 thumbnail kept in the chat, voice hands the chat to the
				// sound layout, and everything else is shown as text.
				if (item.getContentType() == 1) {
					holder.dialogTextView.setVisibility(View.GONE);
					holder.itemSoundLayout.setVisibility(View.GONE);
					holder.imageLayout.setVisibility(View.VISIBLE);
					holder.dialogImageView.setImageBitmap(ImageUtil
							.base64ToBitmap(item.getData(), "", ""));

					holder.contentLayout.setOnLongClickListener(onlongLis);
				} else if (item.getContentType() == 4) {
					holder.itemSoundLayout.setChatData(item);
					holder.dialogTextView.setVisibility(View.GONE);
					holder.imageLayout.setVisibility(View.GONE);
					holder.itemSoundLayout.setVisibility(View.VISIBLE);
				} else {
					holder.imageLayout.setVisibility(View.GONE);
					holder.itemSoundLayout.setVisibility(View.GONE);
					holder.dialogTextView.setVisibility(View.VISIBLE);

					String content = new Message.Body(item.getContent()).getText();
					// When the smiley-replaced text is one character or shorter, four spaces are
					// put in front of it, as with an emoji alone as the body.
					if (content.length() > 1) {
						holder.dialogTextView
								.setText(parser.replace(content).length() > 1 ? parser
										.replace(content) : "    "
										+ parser.replace(content));
						holder.dialogTextView.setOnLongClickListener(onlongLis);

						// Existing URL spans are swapped for MyURLSpan over the same range,
						// passing whether the chat carries its own link.
						if (holder.dialogTextView.getText() instanceof Spannable) {
							// 处理URLSpan
							boolean hasLink = false;
							if (item.getLinkUrl() != null
									&& !item.getLinkUrl().equals("")
									&& !item.getLinkUrl().equals("null")) {
								hasLink = true;
							}

							Spannable sp = (Spannable) holder.dialogTextView
									.getText();
							int end = holder.dialogTextView.getText().length();
							URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

							SpannableStringBuilder style = new SpannableStringBuilder(
									holder.dialogTextView.getText());

							for (URLSpan url : urls) {
								style.removeSpan(url);
								MyURLSpan myURLSpan = new MyURLSpan(ctx,
										url.getURL(), hasLink);
								style.setSpan(myURLSpan, sp.getSpanStart(url),
										sp.getSpanEnd(url),
										Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}

							holder.dialogTextView.setText(style);

						}
					} else {
						holder.dialogTextView
								.setText(parser.replace(content).length() > 1 ? parser
										.replace(content) : "    "
										+ parser.replace(content));
						holder.dialogTextView.setOnLongClickListener(onlongLis);
					}
				}
				// The sound layout gets the long-press menu on every row, whether or not it is
				// visible.
				holder.itemSoundLayout.setOnLongClickListener(onlongLis);
				openChat(item, holder);
			}
			view.setTag(holder);
			return view;
		}

		/**
		 * Sets the tap action for a content row from its IM version, link, message type and
		 * target. Version 1 chats with a link open that link with IM parameters added, and message
		 * type 3 in an app box without a link opens the box's app. Chats of other versions open
		 * their link unchanged, or the box's app when appHandle is 1. In user chats, pictures open
		 * the full viewer, and other content gets an empty listener, which also replaces one left
		 * on a recycled view.
		 */
		private void openChat(final Chat item, Holder holder) {
			if (item.getImVersion() == 1) {
				if (item.getImMsgtype().equals("3")
						|| (item.getLinkUrl() != null
								&& !item.getLinkUrl().equals("") && !item.getLinkUrl().equals("null"))) {
					// 跳转html页面
					if (item.getLinkUrl() != null
							&& !item.getLinkUrl().equals("") && !item.getLinkUrl().equals("null")) {

						//添加参数
						User user = SeuMobileUtil.getCurrentUser();
						// The parameters carry the chat id, the current user's id and uxid (empty
						// when there is no user), an empty box id, and the ucp_sendMsgId
						// attribute.
						String urlParam = "iportal.im.imid="
								+ item.getId()
								+ "&iportal.im.recvUid="
								+ (user == null ? "" : user.getId())
								+ "&iportal.im.recvUxid="
								+ (user == null ? "" : user.getUxid())
								+ "&iportal.im.recvBoxId="
								+ "&ucp_sendMsgId="
								+ item.getImAttrbutes("ucp_sendMsgId");

						String linkUrl = item.getLinkUrl();
						// Appends the IM parameters with "&" if the link already has a query, else
						// with "?". The extended link is what the view opens when clicked; the chat
						// keeps its own link, so a later bind extends it once again.
						if(linkUrl.indexOf("?") != -1){
							linkUrl += "&"+urlParam;
						}else{
							linkUrl += "?"+urlParam;
						}

						final String appUrl = linkUrl;
						holder.dialogTextView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										Intent intent = new Intent(
												DialogNewActivity.this,
												HtmlAppActivity.class);
										intent.putExtra("appUrl",
												appUrl);
										intent.putExtra("appName",
												item.getChatterName());
										startActivity(intent);

									}
								});

					} else {
						// 进入应用列表子项页面
						if (targetId.startsWith("b:")
								&& !targetId.equals("b:0")) {
							holder.contentLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											openAppMsg(item);

										}
									});
						}
					}

				} else {
					// 进入对话
					if (targetId.startsWith("u:")) {

						if (item.getContentType() == 1) {
							holder.contentLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											SoftInputUtil.hideSoftInput(v);

											//获取屏幕的尺寸
											Rect outRect = new Rect();
											getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

											// The visible window height and the screen width are
											// stored in DeviceInfo statics before the viewer opens
											// under request code 3004.
											DeviceInfo.displayHeight = outRect.height();

											DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(getApplicationContext());

											// 查看大图
											Intent intent = new Intent(
													DialogNewActivity.this,
													MsgPicActivity.class);
											intent.putExtra("chatId",
													item.getId());
											startActivityForResult(intent, 3004);

										}
									});
						} else {
							holder.contentLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// 不做任何处理

										}
									});
						}

					}
				}
			} else {
				if (item.getLinkUrl() != null
						&& !item.getLinkUrl().equals("")
						&& !item.getLinkUrl().equals("null")) {
					// 跳转html页面
					holder.dialogTextView
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(
											DialogNewActivity.this,
											HtmlAppActivity.class);
									intent.putExtra("appUrl",
											item.getLinkUrl());
									intent.putExtra("appName",
											item.getChatterName());
									startActivity(intent);

								}
							});
				} else if (item.getAppHandle() == 1) {
					// 进入应用列表子项页面

					if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
						holder.contentLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										openAppMsg(item);

									}
								});
					}
				} else {
					// 进入对话
					if (targetId.startsWith("u:")) {

						if (item.getContentType() == 1) {
							holder.contentLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											SoftInputUtil.hideSoftInput(v);

											//获取屏幕的尺寸
											Rect outRect = new Rect();
											getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
											DeviceInfo.displayHeight = outRect.height();
											DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(getApplicationContext());

											// 查看大图
											Intent intent = new Intent(
													DialogNewActivity.this,
													MsgPicActivity.class);
											intent.putExtra("chatId",
													item.getId());
											startActivityForResult(intent, 3004);

										}
									});
						} else {
							holder.contentLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// 不做任何处理

										}
									});
						}

					} else {
						holder.contentLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// 不做任何处理

									}
								});
					}
				}
			}

		}

		/**
		 * Menu behind the failed-send icon: resend, copy or delete. A picture resend reads the
		 * local file from the chat url, resizes it with 1000, compresses it in memory as JPEG at
		 * quality 100 and uploads it, while a voice resend uploads voice/<id>. A text resend sets
		 * the row back to sending through onSendChat(item, 5), stores the chat and sends it again;
		 * delete removes the chat locally only.
		 */
		class FailClick implements View.OnClickListener {
			private Chat item;

			public FailClick(Chat item) {
				this.item = item;
			}

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("操作");

				String[] items = new String[] { "重新发送", "复制消息内容", "删除消息" };
				builder.setSingleChoiceItems(items, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 重新发送
								if (which == 0) {
									if (item.getContentType() == 1) {
										final Bitmap bitmap = ImageUtil
												.compress(item.getUrl());
										if (bitmap == null) {
											Toast.makeText(ctx, "获取图片失败",
													Toast.LENGTH_SHORT).show();
											return;
										}
										Bitmap bitmap2 = ImageUtil
												.resizeImage(bitmap, 1000);
										ByteArrayOutputStream out = new ByteArrayOutputStream();
										bitmap2.compress(Bitmap.CompressFormat.JPEG,
												100, out);
										ByteArrayInputStream input = new ByteArrayInputStream(
												out.toByteArray());
										try {
											out.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}

										// Goes back to sending before the upload, so the spinner
										// replaces the fail icon.
										item.setDeliverStatus(1);
										dialogAdapter.notifyDataSetChanged();

										uploadToServer(item, input, 1);
									} else if (item.getContentType() == 4) {
										

										File f = new File("/sdcard/com.minonix.iportal/voice/" + item.getId()); // the recording is kept under the chat id
										InputStream input = null;
										try {
											input = new FileInputStream(f);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
											Toast.makeText(ctx, "获取语音失败",
													Toast.LENGTH_SHORT).show();
											return;
										}
										uploadToServer(item, input, 4);
									} else {
										try {
											onSendChat(item, 5);
											chatDao.createOrUpdate(item);
										} catch (SQLException e) {
							
											e.printStackTrace();
										}

										sendChat(item, "");
									}

								} else if (which == 1) {
									// 复制
									ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									if (item.getContentType() == 1) {
										Toast.makeText(ctx, "图片不能复制到剪贴板",
												Toast.LENGTH_SHORT).show();
										clip.setText("");
									} else if (item.getContentType() == 4) {
										Toast.makeText(ctx, "语音不能复制到剪贴板",
												Toast.LENGTH_SHORT).show();
										clip.setText("");
									} else {
										String content = new Message.Body(item
												.getContent()).getText();
										clip.setText(content);
									}

								} else if (which == 2) {
									// 删除
									deleteMsgFromLocal(item.getId());
								}
								dialog.dismiss();
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.show();
			}
		}

	}

	/**
	 * View cache for one row; system notice rows fill only timeLayout, timeView and
	 * refusedTipTextView.
	 */
	class Holder {
		public LinearLayout timeLayout;
		public TextView timeView;
		public ImageView headView;
		public TextView dialogTextView;
		public LinearLayout imageLayout;
		public ImageView dialogImageView;
		public ImageView footView;
		public LinearLayout layout;
		public ItemDialogSoundLayout itemSoundLayout;
		public ImageView sendFail;
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public TextView refusedTipTextView;
	}

	/**
	 * Carries the static login flag through saved state. Restore writes it back and, for user
	 * targets, checks the block list again to show or hide the input area.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		// 再检测黑名单，如果是黑名单，发送框就关闭。
		if (targetId.startsWith("u:")) {
			checkUserBlack();
		}
		
	}

	/**
	 * Deletes a chat on the server, then locally once the result is "1"; any other result shows
	 * the reason and keeps the chat. The system chat "-1" is deleted only locally, and without a
	 * user nothing happens.
	 */
	private void deleteMsgFromNet(final String _messageId) {
		if (userId.equals("")) {
			return;
		}
		if (_messageId.equals("-1")) {
			deleteMsgFromLocal(_messageId);
			return;
		}
		final RequestParams params = new RequestParams();
		params.put("method", "removeMessageById");
		params.put("ownerId", userId);
		params.put("messageId", _messageId);

		SeuHttpClient.getClient().post(Urls.Delete_Chat_Message_URL, params,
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
									deleteMsgFromLocal(_messageId);
								} else {
									Toast.makeText(getApplicationContext(),
											response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil
											.error(IndexActivity.class
													.getName(), response
													.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(IndexActivity.class.getName(),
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

	/**
	 * Deletes the row and removes the last list entry with that id. When that entry was the last
	 * one (index equal to the new size), the conversation preview is set from the new last chat.
	 * For example, deleting index 4 of 5 entries updates the preview, index 2 does not, and an id
	 * not in the list (index -1) never does; newMsgTime follows the new last chat, or now when the
	 * list is empty.
	 */
	private void deleteMsgFromLocal(String _messageId) {
		try {
			chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			chatDao.executeRaw("delete from t_m_chat where id=?", _messageId);

			int index = -1; // 列表删除位置，-1 表示列表中没有这条消息
			for (int i = 0; i < list.size(); i++) {
				Chat chat = list.get(i);
				if (chat.getId().equals(_messageId)) {
					index = i;
				}
			}
			if (index >= 0)
				list.remove(index);

			// 判断最后一条信息的预览显示内容
			if (list.size() > 0) {
				Chat chat = list.get(list.size() - 1);

				newMsgTime = chat.getTimeStamp();
				if (index == list.size()) {
					String content = new Message.Body(chat.getContent()).getText();
					conDao.executeRaw(
							"update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
							content, String.valueOf(chat.getTimeStamp()),
							chat.getChatterId());
				}
			} else {
				newMsgTime = System.currentTimeMillis();
			}
			dialogAdapter.notifyDataSetChanged();
			emptyLayout.setVisibility(View.GONE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Box app package name, filled by httpQueryBox for box targets and empty until then.
	 */
	private String boxPackageName = "";

	/**
	 * Uses the cached package name if there is one. Otherwise it asks the server for the box info,
	 * updates the read-all button and opens the app with the fetched name; that name is not
	 * stored, so the next tap asks again.
	 */
	private void openAppMsg(final Chat chat) {

		if (boxPackageName != null && boxPackageName.length() > 0) {
			openAppMsg(chat, boxPackageName);
		} else {
			RequestParams params = new RequestParams();

			SeuHttpClient.getClient().post(
					Urls.Msg_Box_App_URL
							+ new Address(chat.getChatterId()).getPath(),
					params, new SudyJsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									if (response.getString("result").equals(
											"1")) {

										JSONObject attr = response
												.getJSONObject("data")
												.getJSONObject("attributes");
										String appPackageName = "";
										if (attr.has("im_box_appName")) {
											appPackageName = attr
													.getString("im_box_appName");
										}
										if (attr.has("im_box_showReadALLBtn")) {
											if (attr.getString(
													"im_box_showReadALLBtn")
													.equals("1")) {
												rightll.setVisibility(View.VISIBLE);
											} else {
												rightll.setVisibility(View.GONE);
											}
										}
										openAppMsg(chat, appPackageName);
									} else {
										SeuLogUtil.error(
												LoginActivity.class.getName(),
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(
											LoginActivity.class.getName(),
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

	}

	/**
	 * Finds the first message component for this package and the chat's business type, and the
	 * installed app with this package name. A missing component, a missing app or app state 0
	 * gives a not-installed toast. Otherwise the app is opened at the component's entrance, with
	 * its action bar and orientation settings and the IM parameters.
	 */
	private void openAppMsg(final Chat chat, final String boxPackageName) {

		Dao<MessageComponent, Long> msgComponentDao;
		try {
			msgComponentDao = this.getHelper().getMsgComponentDao();
			Dao<MicroApp, Long> appDao = this.getHelper().getMicroAppDao();

			QueryBuilder<MessageComponent, Long> builder = msgComponentDao
					.queryBuilder();
			builder.where().eq("appPackageName", boxPackageName).and()
					.eq("bizType", chat.getBusinessType());
			List<MessageComponent> msgComponents = builder.query();
			if (msgComponents != null && msgComponents.size() > 0) {
				MessageComponent msgComponent = msgComponents.get(0);

				QueryBuilder<MicroApp, Long> appBuilder = appDao
						.queryBuilder();
				MicroApp app = appBuilder.where()
						.eq("packageName", boxPackageName).queryForFirst();
				if (app == null || app.getState() == 0) {
					Toast.makeText(getApplicationContext(), "相应应用未安装",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					User user = SeuMobileUtil.getCurrentUser();
					Map<String, String> params = new HashMap<String, String>();
					params.put("iportal.im.imid", chat.getId());
					params.put("iportal.im.recvUid",
							(user == null ? "" : user.getId() + ""));
					params.put("iportal.im.recvUxid",
							(user == null ? "" : user.getUxid() + ""));
					params.put("iportal.im.recvBoxId", "");
					params.put("ucp_sendMsgId",
							chat.getImAttrbutes("ucp_sendMsgId"));

					app.setMainUrl(msgComponent.getEntrance());
					app.setHideActionbar(msgComponent.getHideActionbar());
					app.setOrientation(msgComponent.getOrientation());
					app.setChatParams(params);
					new AppOperationUtil(this).openAppMethod(app, this);
				}

			} else {
				Toast.makeText(getApplicationContext(), "相应应用未安装",
						Toast.LENGTH_SHORT).show();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 检查用户是否在黑名单中
	 */
	private void checkUserBlack() {
		// A local friend record for the target with group -10 counts as blocked and hides the
		// input at once. Otherwise the server check is skipped, and the input shown, when the last
		// check was within one day; if not, the server decides, and the check time is saved on any
		// success reply before it is parsed. Only isBlack "1" hides the input; any other answer, a
		// parse error or a failed request shows it.
		boolean isBlack = false;
		try {
			Dao<Friend, Long> friendDao = this.getHelper().getFriendDao();
			QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
			Friend friend = queryBuilder.where()
					.eq("userId", new Address(targetId).getPath())
					.queryForFirst();
			if (friend != null && friend.getGroupId() == -10l) {
				isBlack = true;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		if (isBlack) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.tip_friend_is_black),
					Toast.LENGTH_SHORT).show();
			emotionView.setVisibility(View.GONE);
		} else {
			long lastTime = SeuMobileUtil.getLongFromSharedPreferences(
					getApplicationContext(), "check_user_in_black" + userId
							+ "_" + targetId);
			if (DateUtil.isInOneDay(lastTime, System.currentTimeMillis())) {
				emotionView.setVisibility(View.VISIBLE);
			} else {
				RequestParams params = new RequestParams();
				params.put("userId", new Address(targetId).getPath());
				params.setNeedLogin(true);
				SeuHttpClient.getClient().post(Urls.CheckBlack_URL, params,
						new SudyJsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {

								SeuMobileUtil.putLongFromSharedPreferences(
										getApplicationContext(),
										"check_user_in_black" + userId + "_"
												+ targetId,
										System.currentTimeMillis());

								if (response != null) {
									try {
										if (response.getString("result")
												.equals("1")) {
											JSONObject data = response
													.getJSONObject("data");
											String isBlack = data
													.getString("isBlack");
											if (isBlack != null
													&& isBlack.equals("1")) {
												Toast.makeText(
														getApplicationContext(),
														getResources()
																.getString(
																		R.string.tip_friend_is_black),
														Toast.LENGTH_SHORT)
														.show();
												emotionView
														.setVisibility(View.GONE);
											} else {
												emotionView
														.setVisibility(View.VISIBLE);
											}

										} else {
											emotionView
													.setVisibility(View.VISIBLE);
										}
									} catch (JSONException e) {
										SeuLogUtil.error(
												LoginActivity.class.getName(),
												"解析json数据失败", e);
										emotionView.setVisibility(View.VISIBLE);
									}

								} else {
									emotionView.setVisibility(View.VISIBLE);
								}
								super.onSuccess(statusCode, headers, response);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								emotionView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}
						});
			}

		}
	}

	/**
	 * 查询群信息，判断该群是否显示"全部已读"按钮
	 */
	private void httpQueryBox() {

		// 如果是群，首先查询接口，判断该群是否显示“全部已读”按钮
		if (!targetId.startsWith("u:")) {
			// Only non-user targets ask. The reply fills boxPackageName for openAppMsg and shows
			// or hides the read-all button; a failed request leaves both unchanged.
			RequestParams params = new RequestParams();

			params.put("boxId", new Address(targetId).getPath());

			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.GET_BOX_INFO_URL, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								if (response != null) {
									if (response.getString("result").equals("1")) {
										JSONObject data = response.getJSONObject("data");
										JSONObject attr = data.getJSONObject("attributes");
										if (attr.has("im_box_appName")) {
											boxPackageName = attr.getString("im_box_appName");
										}
										if (attr.has("im_box_showReadALLBtn")) {
											if (attr.getString("im_box_showReadALLBtn").equals("1")) {
												rightll.setVisibility(View.VISIBLE);
											} else {
												rightll.setVisibility(View.GONE);
											}
										}
									}
								}
							} catch (JSONException e) {
								SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
							}
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
		}
	}

	/**
	 * 停止轮询任务
	 */
	@Override
	protected void onStop() {

		// Clearing handler makes a queued poll do nothing and stop re-posting itself. Nothing here
		// posts it again, so after a stop the 20-second poll no longer runs.
		super.onStop();
		this.r = null;
		this.handler = null;
	}

	/**
	 * 消息全部设为已读请求数据
	 */
	private void httpReadMessage() {

		// Asks the server to mark this pair's messages read. On result "1", every unread stored
		// chat of the pair is marked as dealt with, the conversation record is refreshed, and the
		// shown chats are marked and redrawn; any other result does nothing.
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);

		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.SET_MESSAGE_READ_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response != null) {
								if (response.getString("result").equals("1")) {
									List<Chat> chats = new ArrayList<Chat>();
									try {
										chatDao = getHelper().getChatDao();
										QueryBuilder<Chat, String> builder = chatDao
												.queryBuilder();
										builder.where().eq("myId", userId)
												.and().eq("chatterId", targetId);
										chats = builder.query();

										for (Chat chat : chats) {
											if (!chat.isDeal()) {
												chat.setDeal(true);
												chatDao.update(chat);
											}
										}

										MessageSaveUtil.updateCurrentConversation(
												userId, targetId,
												getApplicationContext());

										for (Chat chat : list) {
											chat.setDeal(true);
										}
										dialogAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(LoginActivity.class.getName(),
									"解析json数据失败", e);
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
}
