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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.j256.ormlite.stmt.Where;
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
import com.minonix.iportal.broadcast.Command;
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
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.OnUrlClickListener;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.DeviceInfo;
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
 * Implementing the list's IDListViewListener makes a pull at the top of the message list call
 * onLoadMore, which fetches the next older page.
 */
public class DialogActivity extends SherlockFragmentActivity implements DownMoreListView.IDListViewListener
{
    /**
     * Age limit in milliseconds for rows still in the sending state. initData marks any row with
     * status 1 and timeStamp older than now minus 30000 as failed (3); with now = 100000, a
     * sending row stamped 65000 becomes failed and one stamped 80000 is left alone.
     */
    private static final long timeout = 30000L;

    /**
     * Shared by the activity and by DialogAdapter.getHelper, which both fill it lazily from the
     * same DBHelper singleton accessor.
     */
    private DBHelper dbHelper;

    /**
     * Returns the cached helper, fetching it on first use so the DAOs can be obtained from any
     * method without relying on onCreate order.
     */
    private DBHelper getHelper()
    {
        if (dbHelper == null)
        {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * Adapter over list, created in onCreate; every method that changes list calls render or
     * notifyDataSetChanged to make the change visible.
     */
    private DialogAdapter dialogAdapter;
    /**
     * Pull-to-load list; its load-more flag is switched off once a page comes back shorter than
     * SettingManager.PageSize.
     */
    private DownMoreListView listView;
    /**
     * Messages on screen, kept oldest first: older pages are prepended, new and sent messages are
     * appended. The same object is the adapter's chatList.
     */
    private List<Chat> list = new ArrayList<Chat>();
    /**
     * Reassigned from the helper by most background tasks before use; saveChat and the resend
     * handler use whatever value is already here.
     */
    private Dao<Chat, String> chatDao;
    private Dao<Conversation, Long> conDao;
    private Dao<Friend, Long> friendDao;
    private Dao<User, Long> userDao;
    /**
     * Not read anywhere in the class.
     */
    private int chatType;
    /**
     * Turns smiley codes in text bodies into images; the adapter also hangs the box-link click
     * listener on it.
     */
    private SmileyParser parser;
    /**
     * Both are Address strings compared directly with the myId and chatterId columns; userId stays
     * empty when no login user is stored.
     */
    private String targetId = "", userId = "";
    private String userName = "", targetName = "";
    /**
     * Not read anywhere in the class.
     */
    private String userHeadUrl = "";
    /**
     * Input bar with text, emotion, voice and more buttons. onCreate hides it for every target
     * starting with "u:" or "b:", and only checkUserBlack can show it again.
     */
    private DialogContentView emotionView;
    /**
     * Exclusive upper bound for the next older page. It starts at creation time, so the first
     * query returns the newest rows; MyReadChatTask then moves it to the oldest row loaded.
     */
    private long lastMsgTime = System.currentTimeMillis();
    /**
     * Exclusive lower bound used by MyReadNewChatTask to fetch rows that arrived while the screen
     * was paused; updated whenever a row is appended.
     */
    private long newMsgTime = System.currentTimeMillis();// 离开页面最新一条的消息时间
    /**
     * When true and isLastRow is false, render scrolls so that the row that was on top before a
     * page was prepended stays in view.
     */
    private boolean needToPosition = true;//是否需要定位listview的position
    /**
     * Number of rows just prepended, which is also the index of the row that was previously first;
     * render uses it as the scroll anchor.
     */
    private int position = 0;//分页加载的偏移量
    /**
     * When true, render jumps to the last row. onLoadMore clears it and onSendChat sets it again.
     */
    private boolean isLastRow = true;

    /**
     * Set in onPause so the next onResume only reads newer rows instead of reloading everything
     * through initData.
     */
    private boolean fromPause = false;

    // The picture viewer (MsgPicActivity) pages through DialogNewActivity's list, so this screen
    // fills that same list.
    public static ArrayList<Chat> photoChatList = DialogNewActivity.photoChatList;

    /**
     * Path of the picture chosen in the request-1000 result; the file is later renamed to the chat
     * id.
     */
    private String filePath;

    /**
     * Id of the oldest row in the last loaded page, sent as the paging cursor to the server; empty
     * until a page has loaded.
     */
    private String messageId = "";// 最后一页最小时间的消息id
    /**
     * When true, MyReadChatTask shows its local result. getMsgDataFromNet sets it before the
     * server call and onLoadMore clears it, so each new page is fetched from the server first.
     */
    private boolean useNetMethod = false;// 是否使用网络请求方案

    /**
     * Animated loading view inside emptyLayout; emptyLayout is hidden as soon as any result is
     * shown.
     */
    private GifMovieView emptyView;
    private LinearLayout emptyLayout;
    private int index = 0;


    /**
     * Builds the views and listeners, reads the logged-in user and decides whether the input bar
     * may show. Data loading is left to onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Keeps the keyboard hidden on entry and resizes the window when it opens, so the input
        // bar stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // targetId must be present; the prefix checks below call methods on it without a null
        // check.
        Intent intent = getIntent();
        targetId = intent.getStringExtra("targetId");
        targetName = intent.getStringExtra("targetName");

        // The login user is stored as a JSON string in shared preferences. A missing or
        // one-character value leaves userId and userName empty, and a parse error keeps whatever
        // fields were already set.
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(this, "login_user");
        if (null != userJson && userJson.length() > 1)
        {
            JSONObject obj;
            try
            {
                obj = new JSONObject(userJson);
                // Wraps the stored userId in an Address with protocol "u", giving the same string
                // form that the chat and conversation tables store for myId and userId.
                userId = new Address("u", obj.get("userId").toString()).toString();
                userName = obj.getString("username").toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Must run after userId is set, because the remark lookup filters friends by this owner.
        initActionBar();


        // Pictures and voice are written under /sdcard, so without mounted storage only text can
        // be sent.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(getApplicationContext(),
                    "内存卡不可用,部分消息无法发送！", Toast.LENGTH_SHORT).show();
        }

        // The list is attached before any data exists; initData fills list later and render
        // refreshes the adapter.
        parser = new SmileyParser(getApplicationContext());
        listView = (DownMoreListView) findViewById(R.id.dialogListView);
        // Enabled at start; MyReadChatTask turns it off once a page returns fewer than PageSize
        // rows.
        listView.setPullLoadMoreEnable(true);
        listView.setDListViewListener(this);
        dialogAdapter = new DialogAdapter(this, list, parser);
        listView.setAdapter(dialogAdapter);

        emotionView = (DialogContentView) findViewById(R.id.dialog_content_layout);

        // Each of the three branches hides the input bar; only a "u:" target then runs
        // checkUserBlack, which may show it again. A target with neither prefix keeps the bar
        // visible.
        if (targetId.equals("b:0"))
        {
            emotionView.setVisibility(View.GONE);
        }
        else if (targetId.startsWith("u:"))
        {
            emotionView.setVisibility(View.GONE);
            checkUserBlack();
        }
        else if (targetId.startsWith("b:") && !targetId.equals("b:0"))
        {
            emotionView.setVisibility(View.GONE);
        }

        // Text send: the content is stored as a new outgoing row of content type 0 and then pushed
        // with no attachment.
        emotionView.setSendListerner(new DialogContentView.SendListerner()
        {
            @Override
            public void sendClick(String content)
            {
                Chat chat = saveChat(content, 0);
                sendChat(chat, "");
            }
        });

        // Opens the picture chooser as request 1000 unless a recording is running;
        // onActivityResult handles the chosen file.
        emotionView.setMoreListerner(new DialogContentView.MoreListerner()
        {
            @Override
            public void moreClick()
            {
                if (!isRecording)
                {
                    startActivityForResult(new Intent(DialogActivity.this, SelectArticlePicWindow.class), 1000);
                }
            }
        });

        // Voice button events: press starts recording, movement switches the hint depending on
        // whether the finger is still inside the send area, and release stops, sending only when
        // rightArea is true.
        emotionView.setVoiceListener(new DialogContentView.VoiceListener()
        {
            @Override
            public void setDown(View v, MotionEvent event)
            {
                // mRecorder is used only to stop playback of another voice message before
                // recording; the recording itself goes through mAudioRecorder.
                if (null == mRecorder)
                {
                    mRecorder = RecordHelper.getInstance();
                }
                mRecorder.stopPlayback();
                // Resets the hint and removes the red cancel background left over from a previous
                // gesture.
                voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                voiceTip.setBackgroundDrawable(null);

                areaCancel.setVisibility(View.VISIBLE);
                // Without mounted storage no recording starts, and setUp then also skips
                // stopRecording.
                if (!Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED))
                {
                    Toast.makeText(getApplicationContext(),
                            "内存卡不可用！", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // isRecording is set before startRecording because the writer thread loops
                    // only while it is true; started the other way round the loop could end at
                    // once. The check also ignores a second press while one recording is running.
                    if (!isRecording)
                    {
                        isRecording = true;
                        startRecording();
                    }
                }
            }

            @Override
            public void setUp(View v, MotionEvent event, boolean rightArea)
            {
                // The cancel overlay is shown only for the duration of the press.
                areaCancel.setVisibility(View.INVISIBLE);

                // stopRecording is skipped when storage is unavailable, matching setDown, which
                // never started recording in that case.
                if (Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED))
                {
                    stopRecording(rightArea);
                }
            }

            @Override
            public void setMove(View v, MotionEvent event, boolean rightArea)
            {
                // rightArea true means releasing now would send; otherwise the hint turns into the
                // cancel warning with its red background.
                if (rightArea)
                {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                    voiceTip.setBackgroundDrawable(null);
                }
                else
                {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
                    voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
                }
            }
        });
        // These views are assigned after the listeners are attached, which is fine because the
        // listeners only read them on touch events after onCreate returns.
        areaCancel = (LinearLayout) findViewById(R.id.dialog_cancel_layout);
        voiceImage = (ImageView) findViewById(R.id.dilaog_voice_volumn_img);
        voiceTip = (TextView) findViewById(R.id.chat_sound_tip);


        // Shows a loading animation until the first page arrives.
        emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view);
        emptyView.setMovieResource(R.drawable.native_app_state_loading);
        emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout);

        // Creates the AudioRecord up front; stopRecording releases it and sets it to null, so
        // startRecording builds a new one for each later recording.
        initRecorder();
    }

    /**
     * Sets the bar title to the friend remark the current owner gave this user, falling back to
     * targetName when there is none, when the target is not a user, or when the query fails.
     */
    private void initActionBar()             //初始化顶部条
    {
        String _targetName = targetName;
        try
        {
            friendDao = DBHelper.getInstance(this).getFriendDao();
            if (targetId.startsWith("u:"))
            {
                // Friend rows are matched on the bare ids returned by Address.getPath, for both
                // the friend and the owner.
                List<Friend> rs = friendDao.queryBuilder().where().eq("userId", new Address(targetId).getPath()).and().eq("ownerId", new Address(userId).getPath()).query();
                if (rs != null && rs.size() > 0)
                {
                    if (rs.get(0).getRemark() != null && rs.get(0).getRemark().length() > 0)
                    {
                        _targetName = rs.get(0).getRemark();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Back arrow on the left runs backListener; the centre shows only the chosen title.
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white,
                R.drawable.app_bg, backListener);

        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions(_targetName, 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
    }


    /**
     * Guarded by isLoadingMore so repeated pulls start only one read; render clears the flag once
     * rows are shown.
     */
    @Override
    public void onLoadMore()
    {
        if (!isLoadingMore)
        {
            isLoadingMore = true;
            // isLastRow false keeps render from jumping to the bottom, so the view stays at the
            // previous top row after the prepend.
            isLastRow = false;
            // Forces the next page through the server first when a network is available, as on
            // first entry.
            useNetMethod = false;
            new MyReadChatTask().execute();
        }
    }

    /**
     * Full reload on first resume: empties list, turns stale sending rows into failures, marks the
     * system row as handled for the system box, then reads the newest page.
     */
    private void initData()
    {
        // list is cleared so the pages read next rebuild it from scratch; lastMsgTime is not reset
        // here and still holds its value from creation.
        list.clear();
        // 将消息状态“发送中”过期（timeStamp>30秒）的消息设置为“发送失败”
        try
        {
            chatDao = getHelper().getChatDao();
            // Parameters are passed as strings; 3 is the failed status and 1 the sending status,
            // so anything stuck sending for more than 30 seconds shows a failure mark and can be
            // resent.
            chatDao.executeRaw(
                    "update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ? ",
                    String.valueOf(3),
                    String.valueOf(1),
                    String.valueOf(System.currentTimeMillis() - timeout));

            // 将系统消息deal为true
            if (targetId.equals("b:0"))
            {
                // The system conversation uses the fixed id "-1"; insertChatDB's delete and
                // deleteMsgFromNet both skip the server for this id.
                Chat sysChat = chatDao.queryForId("-1");
                if (sysChat != null)
                {
                    sysChat.setDeal(true);
                    chatDao.update(sysChat);
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // The read runs in the background and posts its result to onPostExecute on the main
        // thread.
        new MyReadChatTask().execute();
    }

    /**
     * Reads one page of older rows for this pair and either shows it or, on the first pass with a
     * network, hands off to the server fetch.
     */
    class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>>
    {
        @Override
        protected List<Chat> doInBackground(Object... params)
        {
            List<Chat> chats = new ArrayList<Chat>();
            try
            {
                // Fetches the DAO inside the background thread; any query failure returns an empty
                // list, which onPostExecute treats as the end of the history.
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                // Page size is SettingManager.PageSize; rows come newest first, so the page is the
                // newest rows strictly older than lastMsgTime.
                builder.limit(Long.valueOf(SettingManager.PageSize));
                builder.orderBy("timeStamp", false);
                Where<Chat, String> where = builder.where();
                where.lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return chats;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> chats)
        {
            // The local page is shown only when useNetMethod is set (the server copy has just been
            // stored, or the server call failed) or no network is available. Otherwise this local
            // result is dropped and the server is asked, which later starts this task again with
            // useNetMethod true.
            if (useNetMethod || !NetWorkHelper.isNetworkAvailable(getApplicationContext()))
            {
                // The loading layout goes away whether or not rows came back.
                emptyLayout.setVisibility(View.GONE);

                // An empty page ends paging: the pull is disabled and the loading footer stopped.
                // render is not called, so isLoadingMore stays as it was.
                if (chats.size() == 0)
                {
                    listView.setSelection(0);
                    dialogAdapter.notifyDataSetChanged();

                    // 不能再加载下一页了
                    listView.setPullLoadMoreEnable(false);
                    listView.stopLoadMore();

                    if (list.size() != 0)
                    {
                    }
                    return;
                }

                // The page arrives newest first; inserting each at index 0 reverses it in front of
                // the older content. For example, page [t9, t8, t7] put in front of [t10] gives
                // [t7, t8, t9, t10].
                for (Chat chat : chats)
                {
                    list.add(0, chat);
                }

                // Collects the chatter path of every row in list, duplicates included, and loads
                // head data for them into map, which the adapter reads for incoming user rows.
                String[] ids = new String[list.size()];
                for (int i = 0; i < list.size(); i++)
                {
                    ids[i] = new Address(list.get(i).getChatterId()).getPath();
                }

                map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);

                // Reset to now and overwritten just below whenever rows exist, which is always
                // true past the empty-page return.
                lastMsgTime = System.currentTimeMillis();
                if (chats != null && chats.size() > 0 && list != null && list.size() > 0)
                {
                    // The last element of the newest-first page is its oldest row, so its time and
                    // id become the cursors for the next local and server page.
                    lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                    messageId = chats.get(chats.size() - 1).getId();// 保存最后一页的最小消息时间的id
                    // The newest row in list bounds MyReadNewChatTask when returning from pause.
                    newMsgTime = list.get(list.size() - 1).getTimeStamp();
                }

                // Number of rows just prepended; render uses it to keep the previous top row in
                // place.
                position = chats.size();
                if (position != 0)
                {
                    render();
                }

                // A short page means there is nothing older. With PageSize 20, a page of 7 rows
                // disables further pulls and a page of 20 keeps them on.
                if (chats.size() < SettingManager.PageSize)
                {
                    listView.setPullLoadMoreEnable(false);
                }
                else
                {
                    listView.setPullLoadMoreEnable(true);
                }

                // render has already run by this point, because runOnUiThread runs at once on the
                // main thread, so this value only affects later renders.
                needToPosition = true;
            }
            else
            {
                // The local result above is ignored; the server reply replaces the matching local
                // rows first.
                getMsgDataFromNet();
            }
            super.onPostExecute(chats);
        }
    }

    /**
     * Set by onLoadMore and cleared at the end of render, so a pull made while a page is loading
     * is ignored.
     */
    private boolean isLoadingMore = false;

    /**
     * Used by the back button after it hides the keyboard.
     */
    public void exitActivity()
    {
        finish();
    }

    /**
     * Asks the server for one page of this chat, older than messageId when set. Both failure and
     * success lead back to MyReadChatTask, which then shows local rows because useNetMethod is
     * already true.
     */
    private void getMsgDataFromNet()
    {
        // Set before the request so that the reread started from either callback uses its local
        // result instead of calling the server again.
        useNetMethod = true;
        // Without a logged-in user no request is sent, and nothing starts the local read again.
        if (!userId.equals(""))
        {
            RequestParams params = new RequestParams();
            params.put("method", "queryChatMessages");
            // For a person the owner is this user; for a box the box is sent as ownerId and this
            // user as targetId. Any other target sends neither id.
            if (targetId.startsWith("u:"))
            {
                params.put("ownerId", userId);
                params.put("targetId", targetId);
            }
            else if (targetId.startsWith("b:"))
            {
                params.put("ownerId", targetId);
                params.put("targetId", userId);
            }

            // Paging is controlled by count plus the oldest message id already shown; messageId is
            // empty until a page has loaded.
            params.put("count", SettingManager.PageSize);
            params.put("messageId", messageId);

            SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse)
                {
                    // On failure the cached rows are shown instead, since useNetMethod is already
                    // true.
                    new MyReadChatTask().execute();
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    if (null != response)
                    {
                        try
                        {
                            // Only result "1" carries data; any other result shows and logs the
                            // server's reason.
                            String result = response.getString("result");

                            if (result.equals("1"))
                            {
                                JSONArray data = response.getJSONArray("data");
                                List<Chat> chats = new ArrayList<Chat>();
                                for (int i = 0; i < data.length(); i++)
                                {
                                    // Each server row becomes a Chat marked delivered (status 2),
                                    // because it came from the server.
                                    Chat chat = new Chat();

                                    JSONObject obj = data.getJSONObject(i);
                                    chat.setContent(obj.getString("content"));
                                    chat.setContentType(Integer.parseInt(obj.getString("contentType")));
                                    chat.setDeliverStatus(2);
                                    chat.setId(obj.getString("messageId"));

                                    // businessType may arrive as the text "null", which maps to 0;
                                    // any other value must be an integer string or the whole parse
                                    // stops in the JSONException handler.
                                    chat.setBusinessType(obj.getString("businessType") == null ||
                                            obj.getString("businessType").equals("null") ? 0
                                            : Integer.parseInt(obj.getString("businessType")));
                                    chat.setBusinessTypeName(obj.getString("businessTypeName"));
                                    chat.setLinkUrl(obj.getString("linkUrl"));

                                    // appHandle decides in the adapter whether a tap opens a box
                                    // app or a friend request; messageType and readType default to
                                    // 0 when absent.
                                    chat.setAppHandle(Integer.parseInt(obj.getString("appHandle")));
                                    if (obj.has("messageType"))
                                    {
                                        chat.setMessageType(obj.getInt("messageType"));
                                    }
                                    else
                                    {
                                        chat.setMessageType(0);
                                    }

                                    if (obj.has("readType"))
                                    {
                                        chat.setReadType(obj.getInt("readType"));
                                    }
                                    else
                                    {
                                        chat.setReadType(0);
                                    }

                                    // A row counts as handled only when isRecent is the string
                                    // "0".
                                    chat.setDeal(obj.getString("isRecent") != null && obj.getString("isRecent").equals("0"));
                                    // inout 0 is incoming: the receiver is this user and the
                                    // chatter is the sender. Otherwise the row was sent by this
                                    // user and the chatter is the receiver.
                                    int _inout = Integer.parseInt(obj.getString("inout"));
                                    chat.setInOut(_inout);

                                    if (_inout == 0)
                                    {
                                        chat.setMyId(obj.getString("toUserId"));
                                        chat.setChatterId(obj.getString("fromUserId"));
                                        chat.setChatterName(obj.getString("fromName"));
                                    }
                                    else
                                    {
                                        chat.setMyId(obj.getString("fromUserId"));
                                        chat.setChatterId(obj.getString("toUserId"));
                                        chat.setChatterName(obj.getString("toUserName"));
                                    }

                                    // Server time in milliseconds; it orders rows in every local
                                    // query and drives paging.
                                    chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));

                                    chats.add(chat);
                                }
                                // The rows are stored in the background; the task then rereads the
                                // page locally.
                                new MyInsertChatDBTask().execute(chats);
                            }
                            else
                            {
                                // The reason text is shown and logged; no reread starts on this
                                // path, so list keeps its current rows.
                                Toast.makeText(getApplicationContext(),	response.getString("reason"), Toast.LENGTH_SHORT).show();
                                SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
                            }
                        }
                        catch (JSONException e)
                        {
                            SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Writes a server page into the chat table and then starts MyReadChatTask; the reread runs
     * even when the write failed, so the screen never waits on a database error.
     */
    class MyInsertChatDBTask extends AsyncTask<Object, Integer, List<Chat>>
    {
        @Override
        protected List<Chat> doInBackground(Object... params)
        {
            // params[0] is the list of Chat built in getMsgDataFromNet.
            List<Chat> chats = (List<Chat>) params[0];
            try
            {
                chatDao = getHelper().getChatDao();
                insertChatDB(chats);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return chats;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> result)
        {
            new MyReadChatTask().execute();
            super.onPostExecute(result);
        }
    }

    /**
     * Inside one batch, delivered rows of this chat older than lastMsgTime are deleted and then
     * replaced with the server copies. Unsent and failed rows, and the id -1 row, are kept.
     */
    private void insertChatDB(final List<Chat> chats) throws Exception
    {
        // The delete and all inserts run inside one DAO batch. On the first page lastMsgTime is
        // the screen's creation time, so every delivered row of this pair older than that is
        // removed and replaced by the server rows, which createOrUpdate matches by id.
        chatDao.callBatchTasks(new Callable<Void>()
        {
            public Void call() throws Exception
            {
                // Parameters are bound as strings; deliverStatus 2 limits the delete to delivered
                // rows.
                chatDao.executeRaw(
                        "delete from t_m_chat where myId=? and chatterId=? and deliverStatus=? and timeStamp<? and id != -1",
                        userId + "", targetId, "2", lastMsgTime + "");
                for (Chat _chat : chats)
                {
                    chatDao.createOrUpdate(_chat);
                }
                return null;
            }
        });
    }

    /**
     * Sends an already stored chat over XMPP, with the uploaded file path as an attachment when
     * url is non-empty. The reply handler sets the final status and time, stores them, may swap
     * the local id for the server's, and updates the conversation summary.
     */
    private void sendChat(final Chat chat, String url)
    {
        // The message copies the chat's id, content, type, addresses and time; the sender name
        // comes from the login data.
        Message msg = new Message();
        msg.setId(String.valueOf(chat.getId()));
        msg.setContent(chat.getContent());
        msg.setContentType(chat.getContentType());
        msg.setFrom(chat.getMyId());
        msg.setTo(chat.getChatterId());
        msg.setFromName(userName);
        msg.setTimeStamp(chat.getTimeStamp());
        if (url != null && !url.equals(""))
        {
            msg.addAttachment(url);
        }
        msg.setReadType(chat.getReadType());

        // The handler's three callbacks each act on this same chat object, which is also an
        // element of list when it was appended by saveChat.
        XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler()
        {
            @Override
            protected void onRecieveResponse(String content)
            {
                try
                {
                    JSONObject obj = new JSONObject(content);
                    if (obj != null && obj.length() != 0)
                    {
                        // result "1" means delivered; other results carry a reason that selects
                        // the status.
                        String result = obj.getString("result");

                        if (result.equals("1"))
                        {
                            chat.setDeliverStatus(2);
                            // The server's timeStamp replaces the local send time so the row sorts
                            // by server time.
                            if (obj.getString("timeStamp") != null)
                            {
                                chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
                            }
                            else
                            {
                                chat.setTimeStamp(System.currentTimeMillis());
                            }
                        }
                        else
                        {
                            // "receiveconfig" gives status 6, which the adapter shows as the
                            // refused tip; "existBlackList" is stored as delivered; any other
                            // reason is a failure (3). Each of these takes the current time.
                            if (obj.getString("reason").equals("receiveconfig"))
                            {
                                chat.setDeliverStatus(6);
                                chat.setTimeStamp(System.currentTimeMillis());
                            }
                            else if (obj.getString("reason").equals("existBlackList"))
                            {
                                chat.setDeliverStatus(2);
                                chat.setTimeStamp(System.currentTimeMillis());
                            }
                            else
                            {
                                chat.setDeliverStatus(3);
                                chat.setTimeStamp(System.currentTimeMillis());
                            }
                        }
                        // 保存数据
                        chatDao.createOrUpdate(chat);
                        // Only a delivered message gets the server id; the raw update rewrites the
                        // primary key of the row saved just above.
                        if (result.equals("1"))
                        {
                            String messageId = "";
                            if (obj.getString("messageid") != null)
                            {
                                messageId = obj.getString("messageid");
                            }

                            // A server id of "0" or a missing one keeps the local random id.
                            // Otherwise the id is replaced in the table, in the voice or image
                            // file name, in matching list entries and in the chat itself, so later
                            // deletes and resends find the right row and file.
                            if (messageId != null && !messageId.equals("0"))
                            {
                                // 修改id，语音名称
                                chatDao.executeRaw("update t_m_chat set id=? where id=?", messageId,
                                        chat.getId() + "");
                                // Voice files are kept under the bare id and images as id plus
                                // .jpg, the same names saveChat's callers gave them.
                                if (chat.getContentType() == 4)
                                {
                                    File f = new File("/sdcard/com.minonix.iportal/voice/" + chat.getId());
                                    ZipUtil.renameFile(f, messageId);
                                }
                                else if (chat.getContentType() == 1)
                                {
                                    ZipUtil.renameFile(
                                            "/sdcard/com.minonix.iportal/image/"
                                                    + chat.getId() + ".jpg",
                                            "/sdcard/com.minonix.iportal/image/"
                                                    + messageId + ".jpg");
                                }

                                for (Chat _chat : list)
                                {
                                    if (_chat.getId() == chat.getId())
                                    {
                                        _chat.setId(messageId);
                                    }
                                }
                                // The chat object takes the new id last, after the table, the
                                // files and the list have been matched on the old one.
                                chat.setId(messageId);
                            }
                        }
                        // Runs for every reply that parsed, including failures, so the
                        // conversation list shows this message as the latest.
                        updateThisConversation(chat);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            protected void success(String content)
            {
                // Copies the status set in onRecieveResponse into the matching entry of list and
                // re-renders; any status other than 3 or 6 is shown as delivered.
                if (chat.getDeliverStatus() == 3)
                {
                    onSendChat(chat, 3);
                }
                else if (chat.getDeliverStatus() == 6)
                {
                    onSendChat(chat, 6);
                }
                else
                {
                    onSendChat(chat, 2);
                }
            }

            @Override
            protected void failure(int code, String message)
            {
                // Transport failure: the conversation is updated and the list entry is marked
                // failed. The stored row keeps status 1 until initData's timeout turns it into 3.
                updateThisConversation(chat);
                onSendChat(chat, 3);
            }
        });
    }

    /**
     * Creates an outgoing row for this pair, shows it at the bottom of the list and stores it. The
     * returned chat is the same object that was appended to list.
     */
    private Chat saveChat(String content, int type)
    {
        Chat chat = new Chat();
        // A random long written as text serves as the local id until the server supplies one in
        // sendChat.
        chat.setId(RandomUtils.nextLong() + "");
        // The content is wrapped in a version "1.0" Message.Body; readers get the text back with
        // new Message.Body(content).getText().
        chat.setContent(new Message.Body("1.0", content, null).toString());
        chat.setInOut(1);
        chat.setMyId(userId);
        chat.setChatterId(targetId);
        chat.setChatterName(targetName);
        // Status 1 means sending: the adapter shows a progress bar, and initData turns it into a
        // failure after 30 seconds.
        chat.setDeliverStatus(1);
        chat.setTimeStamp(System.currentTimeMillis());
        chat.setContentType(type);
        chat.setMessageType(0);
        chat.setReadType(0);

        try
        {
            // The row is shown before it is written; a database error is only logged and the
            // message is still sent.
            onSendChat(chat, 1);
            chatDao.createOrUpdate(chat);
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }
        return chat;
    }

    /**
     * Registers on the event bus for incoming chats while visible. The first resume loads
     * everything through initData; later ones fetch only rows newer than newMsgTime.
     */
    @Override
    protected void onResume()
    {
        // Records this pair as the open conversation through MessageSaveUtil; onPause clears it
        // again.
        MessageSaveUtil.setCurrentConversation(userId, targetId);
        MNotification.clearNotification(this.getApplicationContext());
        ImageLoader.getInstance().resume();
        BusProvider.getInstance().register(this);

        // fromPause is false only on the first resume after onCreate.
        if (fromPause)
        {
            new MyReadNewChatTask().execute();
        }
        else
        {// oncreate调用
            initData();
        }
        fromPause = false;
        super.onResume();
    }

    /**
     * Clears the open conversation, stops bus delivery and image loading, and stops any voice
     * playback; rows that arrive while paused are picked up by MyReadNewChatTask on resume.
     */
    @Override
    protected void onPause()
    {
        MessageSaveUtil.setCurrentConversation("", "");
        BusProvider.getInstance().unregister(this);
        ImageLoader.getInstance().pause();
        fromPause = true;

        if (null == mRecorder)
        {
            mRecorder = RecordHelper.getInstance();
        }
        mRecorder.stopPlayback();
        super.onPause();
    }

    /**
     * Catches up after a pause: reads rows of this pair newer than newMsgTime, oldest first, and
     * appends them without paging.
     */
    class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>>
    {
        @Override
        protected List<Chat> doInBackground(Object... params)
        {
            List<Chat> chats = new ArrayList<Chat>();
            try
            {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                // Ascending order lets the rows be appended at the end in time order; there is no
                // limit, so every row that arrived in the meantime comes back.
                builder.orderBy("timeStamp", true);
                Where<Chat, String> where = builder.where();
                where.gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return chats;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> chats)
        {
            // Rows are appended even when a bus event already added the same row while visible;
            // this task only looks at rows past newMsgTime.
            for (Chat chat : chats)
            {
                list.add(chat);
            }
            // newMsgTime moves to the newest appended row so the next resume does not read it
            // again.
            if (list != null && list.size() > 0)
            {
                newMsgTime = list.get(list.size() - 1).getTimeStamp();
            }

            // A catch-up must not jump to the prepend anchor; render still jumps to the end when
            // isLastRow is true.
            needToPosition = false;
            if (chats.size() != 0)
            {
                render();
            }
            super.onPostExecute(chats);
        }
    }

    /**
     * Updates list for a sending event and re-renders at the bottom. Flag 1 appends the chat; 2, 3
     * and 6 set that status on entries matching the chat's id; any other flag, such as 5 used by
     * the text resend, sets status 1.
     */
    public void onSendChat(Chat chat, int flag)
    {
        if (flag == 1)
        {
            // 正在发送
            list.add(chat);
        }
        else if (flag == 3)
        {
            // 发送失败
            for (Chat _chat : list)
            {
                if (_chat.getId() == chat.getId())
                {
                    _chat.setDeliverStatus(3);
                }
            }
        }
        else if (flag == 2)
        {
            // 发送成功
            for (Chat _chat : list)
            {
                if (_chat.getId() == chat.getId())
                {
                    _chat.setDeliverStatus(2);
                }
            }
        }
        else if (flag == 6)
        {
            for (Chat _chat : list)
            {
                if (_chat.getId() == chat.getId())
                {
                    _chat.setDeliverStatus(6);
                }
            }
        }
        else
        {
            for (Chat _chat : list)
            {
                if (_chat.getId() == chat.getId())
                {
                    _chat.setDeliverStatus(1);
                }
            }
        }
        // Moving newMsgTime to this message keeps MyReadNewChatTask from appending this outgoing
        // row a second time after a pause.
        newMsgTime = chat.getTimeStamp();
        needToPosition = true;
        // Sets the anchor to the list end and isLastRow to true, so render scrolls to the newest
        // row.
        position = list.size();
        isLastRow = true;// 跳转到listview最后
        render();
    }

    /**
     * Otto bus handler, active between register in onResume and unregister in onPause; only chats
     * whose myId and chatterId match this pair are shown.
     */
    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event)
    {
        Chat chat = event.chat;
        needToPosition = false;
        // Chats for other pairs are ignored here; needToPosition is cleared either way.
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId))
        {
            list.add(chat);
            newMsgTime = chat.getTimeStamp();
            render();
        }
    }

    /**
     * Creates or refreshes this pair's conversation row: name, zero unread, a summary of the chat
     * and its time.
     */
    private void updateThisConversation(Chat chat)
    {
        // When the lookup fails or finds nothing, a new conversation with a random id is built.
        Conversation _con = null;
        try
        {
            conDao = getHelper().getConversationDao();
            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().eq("userId", userId).and().eq("targetId", targetId);
            _con = conDao.queryForFirst(builder.prepare());
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }

        if (_con == null)
        {
            _con = new Conversation();
            _con.setId(RandomUtils.nextLong());
            _con.setTargetId(targetId);
            _con.setUserId(userId);
        }
        // Opening the chat counts as reading it, so the unread count is always reset to 0 here.
        _con.setTargetName(targetName);
        _con.setUnReadCount(0);

        // Summary text by content type: 0 the message text, 1 the photo label, 4 the sound label,
        // 7 a system string; any other type leaves it empty.
        String content = "";
        if (chat.getContentType() == 0)
        {
            content = new Message.Body(chat.getContent()).getText();
        }
        else if (chat.getContentType() == 1)
        {
            content = getResources().getString(R.string.chat_content_type_photo);
        }
        else if (chat.getContentType() == 4)
        {
            content = getResources().getString(R.string.chat_content_type_sound);
        }
        else if (chat.getContentType() == 7)
        {
            content = getResources().getString(R.string.tip_friend_already_system);
        }

        // Both time fields take the chat's time, which sendChat has just replaced with the server
        // or current time.
        _con.setMsgContent(content);
        _con.setMsgTimeStamp(chat.getTimeStamp());
        _con.setTimeStamp(chat.getTimeStamp());

        try
        {
            conDao.createOrUpdate(_con);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current list: updates the conversation through MessageSaveUtil, stops the loading
     * footer, then on the UI thread refreshes the adapter, chooses the scroll position and
     * rebuilds photoChatList. The last step clears isLoadingMore.
     */
    public void render()
    {
        // 将信息更新至会话
        MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());

        // stopLoadMore is called here even when no pull was running.
        listView.stopLoadMore();
        // Called from the main thread, runOnUiThread runs the block at once; from another thread
        // it is queued.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dialogAdapter.notifyDataSetChanged();

                // isLastRow takes precedence, so sending or onLoadMore's false value decides
                // between the bottom and the anchor.
                if (isLastRow)
                {// 跳转到最后一条
                    listView.setSelection(list.size() - 1);
                }
                else if (needToPosition)
                {// 跳转到指定位置
                    // position is the index of the row that was on top before the prepend. The row
                    // after it is placed a fixed distance from the top: 90 dp when the two rows
                    // are within fifteen minutes and 60 dp otherwise, which is 180 or 120 pixels
                    // at density 2.
                    if (position + 1 < list.size())
                    {
                        // Both rows exist because position + 1 < list.size() was checked.
                        long littleTime = list.get(position).getTimeStamp();
                        long bigTime = list.get(position + 1).getTimeStamp();
                        int plusHeight = 0;

                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        if (DateUtil.isInFifteenMinutes(littleTime, bigTime))
                        {// 时间区别小于15分钟，不显示
                            plusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, dm);
                        }
                        else
                        {// 时间显示
                            plusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, dm);
                        }
                        listView.setSelectionFromTop(position + 1, plusHeight);
                    }
                    else
                    {//如果position到达了底部则直接跳到最后一项
                        // When every row is new, for example position 20 with 20 rows, there is no
                        // anchor and the view goes to the last row.
                        listView.setSelection(list.size() - 1);
                    }
                }
                // Hidden on every render, including renders triggered by sends and incoming chats.
                emptyLayout.setVisibility(View.GONE);

                // The shared picture list is rebuilt from scratch each time, so it follows deletes
                // and id changes in list.
                photoChatList.clear();
                for (Chat chat : list)
                {
                    if (chat.getContentType() == 1)
                    {
                        photoChatList.add(chat);
                    }
                }
            }
        });
        // Runs right after the UI block is started, not after it finishes, when render is called
        // off the main thread.
        isLoadingMore = false;
    }

    public static final int MODE = 1;
    public static final int NUM_CHANNELS = 1;
    /**
     * 16 kHz sampling rate used by initRecorder for mono 16-bit PCM.
     */
    public static final int SAMPLE_RATE = 16000;
    public static final int BITRATE = 128;
    public static final int QUALITY = 2;
    /**
     * Playback helper, created lazily where playback must be stopped.
     */
    private RecordHelper mRecorder;
    /**
     * Written by the UI thread and by stopRecording, and read by the writer loop and the meter
     * poll; volatile so the loop sees the clear and ends.
     */
    public static volatile boolean isRecording = false;
    /**
     * Overlay shown while the voice button is held.
     */
    private LinearLayout areaCancel;
    private ImageView voiceImage;
    private TextView voiceTip;

    /**
     * Handles request 1000, a chosen picture. The image is compressed, a 200-size thumbnail goes
     * into the message content as base64, the original file is renamed to the new chat id and
     * uploaded, and the upload then triggers sendChat. Other request codes, such as 3004, do
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a confirmed result with a realUrl extra is processed.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 1000 && intent != null && intent.getStringExtra("realUrl") != null)
        {
            filePath = intent.getStringExtra("realUrl");

            // A null bitmap means the file could not be decoded; only a toast is shown and no chat
            // is created.
            final Bitmap bitmap = ImageUtil.compress(filePath);

            if (null == bitmap)
            {
                Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    // The thumbnail is what the adapter decodes for display from the chat's data,
                    // so the picture shows before the upload finishes.
                    final Bitmap bitmap2 = ImageUtil.resizeImage(bitmap, 200);
                    String data = ImageUtil.imgToBase64(bitmap2);
                    // The content holds the original path and the thumbnail data.
                    final String content = (MessageSaveUtil.toContentJson(filePath, data));

                    // Runs at once because onActivityResult is already on the main thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The row is created first because its id names the renamed file, and
                            // sendChat later renames it again to the server id.
                            Chat chat = saveChat(content, 1);

                            // 改图片名称

                            File newFile = ZipUtil.renameFile(filePath,
                                    "/sdcard/com.minonix.iportal/image/" + chat.getId() + ".jpg");

                            // If the renamed file cannot be opened the stream stays null and is
                            // still passed to uploadToServer.
                            InputStream input = null;
                            try
                            {
                                input = new FileInputStream(newFile);
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            // Type 1 uploads the stream as a JPEG.
                            uploadToServer(chat, input, 1);

                            // Both bitmaps are freed once the upload has been started; the upload
                            // reads the file, not these bitmaps.
                            bitmap2.recycle();
                            bitmap.recycle();
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e("onActivityResult", e.getMessage() + "onActivityResult");
                    Toast.makeText(getApplicationContext(), "手机内存不够，获取图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uploads a picture (type 1) or voice (type 4) stream. On success the file path from the
     * server is sent over XMPP through sendChat; on failure or a non-"1" result only the chat
     * object in memory is marked failed and redrawn.
     */
    private void uploadToServer(final Chat chat, final InputStream input, final int type)
    {
        RequestParams params = new RequestParams();

        // Any other type adds no file part, and the request is sent without one.
        if (type == 1)
        {
            params.put("file", input, "file.jpg", "image/jpeg", "file");
        }
        else if (type == 4)
        {
            params.put("file", input, "head.mp3", "audio/mpeg", "file");
        }

        // Callbacks of this response handler run on the main thread, so notifyDataSetChanged can
        // be called directly.
        SeuHttpClient.getClient().post(Urls.Upload_Msg_Photo_URL, params, new SudyJsonHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse)
            {
                // The stored row keeps status 1 until initData's 30-second rule turns it into a
                // failure.
                chat.setDeliverStatus(3);
                dialogAdapter.notifyDataSetChanged();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if (null != response)
                {
                    try
                    {
                        String result = response.getString("result");

                        // data is the server path; the full URL is kept on the chat and the bare
                        // path goes out as the attachment.
                        if (result.equals("1"))
                        {
                            final String _url = response.getString("data");
                            final String url = Urls.MESSAGE_SERVER + "/im/" + _url;

                            chat.setUrl(url);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // sendChat takes over from here, setting the final status and
                                    // possibly the server id.
                                    sendChat(chat, _url);
                                }
                            });
                        }
                        else
                        {
                            // A rejected upload is shown as failed and the reason is logged.
                            chat.setDeliverStatus(3);
                            dialogAdapter.notifyDataSetChanged();
                            SeuLogUtil.error(DialogActivity.class.getName(), response.getString("reason"));
                        }
                    }
                    catch (JSONException e)
                    {
                        SeuLogUtil.error(DialogActivity.class.getName(), "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
            }
        });

    }

    /**
     * View cache stored as the row's tag. Rows of type 0 fill only timeLayout, timeView and
     * refusedTipTextView; rows of type 1 fill all fields.
     */
    class Holder
    {
        public TextView timeView;
        public TextView dialogTextView;
        public ImageView headView;
        public ImageView footView;
        public ImageView dialogImageView;
        public ItemDialogSoundLayout itemSoundLayout;
        public LinearLayout timeLayout;
        public LinearLayout layout;
        public LinearLayout imageLayout;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public ImageView sendFail;
        public TextView refusedTipTextView;
    }

    /**
     * Set once stopRecording has started and cleared by startRecording, so the release and a
     * writer error cannot both finish the same recording.
     */
    private boolean isStopped;

    /**
     * Ends a recording off the UI thread, in this order: measure length, stop the writer, stop and
     * release the AudioRecord, encode, then on the UI thread either drop the file or save and
     * upload it. needToSend false drops it.
     */
    private void stopRecording(final boolean needToSend)
    {
        // A second call for the same recording returns at once.
        if (!isStopped)
        {
            isStopped = true;
            AsyncUtil.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Length is measured from startRecording to this call, so it includes the time
                    // taken to start the recorder.
                    endTime = System.currentTimeMillis();
                    voiceLength = endTime - startTime;

                    // Clearing this flag ends the write loop in startBufferedWrite. It is cleared
                    // before the recorder is stopped, so the loop can exit on its own; the raw
                    // file is encoded only once the writer has closed it.
                    isRecording = false;
                    try
                    {
                        // Joining makes sure the raw file has been flushed and closed before
                        // encoding. A join from the writer thread itself would wait on its own
                        // end, and the join is skipped when writer is null.
                        if (writer != null)
                        {
                            writer.join();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.e(SeuUtil.SUDY_TAG, "stopRecording" + e.getMessage());
                    }

                    try
                    {
                        // If stop or release throws, the method returns without encoding or
                        // sending, and mAudioRecorder is not set to null.
                        if (mAudioRecorder != null)
                        {
                            mAudioRecorder.stop();
                            mAudioRecorder.release();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(SeuUtil.SUDY_TAG, "stopRecording" + e.getMessage());
                        return;
                    }
                    // Cleared so the next startRecording builds a fresh AudioRecord through
                    // initRecorder.
                    mAudioRecorder = null;

                    // LameActivity.init is given the raw file at fullPath; the code below then
                    // looks for the encoded result at voice/recording.mp3.
                    LameActivity la = new LameActivity();
                    la.init(fullPath);

                    // Creates the voice folder if it is missing, since files for sending and
                    // renaming live there.
                    File directory = new File("/sdcard/com.minonix.iportal/voice/");
                    if (!directory.exists())
                    {
                        directory.mkdirs();
                    }
                    final File f = new File(directory,
                            "recording.mp3");

                    // Recordings under one second are rejected: with start 0 and stop 800 a toast
                    // appears and any recording.mp3 is deleted.
                    if (voiceLength < 1000)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (f.exists())
                        {
                            f.delete();
                        }
                    }
                    else
                    {

                        // Touches views and the list, so it runs on the UI thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If encoding produced no file nothing happens, neither a send nor
                                // a message.
                                if (f.exists())
                                {
                                    if (needToSend)
                                    {
                                        // The duration is long division before the float cast, so
                                        // 2500 ms becomes the text "2.0" and 999 ms would become
                                        // "0.0".
                                        String content = ((MessageSaveUtil.toContentJson(fullPath, (float) (voiceLength / 1000) + "")));

                                        // The voice row is created first so its id can name the
                                        // file.
                                        Chat chat = saveChat(content, 4);

                                        // The encoded file is renamed to the chat id without an
                                        // extension, the name that the resend and sendChat's
                                        // rename both expect.
                                        File newFile = ZipUtil.renameFile(f, chat.getId());

                                        InputStream input = null;
                                        try
                                        {
                                            input = new FileInputStream(newFile);
                                        }
                                        catch (FileNotFoundException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // Type 4 uploads the stream as audio/mpeg.
                                        uploadToServer(chat, input, 4);
                                    }
                                    else
                                    {
                                        // A release outside the send area throws the encoded file
                                        // away.
                                        f.delete();
                                    }

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private AudioRecord mAudioRecorder;
    /**
     * Minimum AudioRecord buffer size for the format in initRecorder; it also sets the number of
     * samples read per loop.
     */
    private int bufferSize;
    private Handler mHandler = new Handler();
    private String audioFileName;
    /**
     * Samples from the most recent read; only the writer thread uses it.
     */
    private short[] mBuffer;
    /**
     * Loudness of the latest read, written by the writer thread and read by the meter poll.
     */
    private double dB;
    /**
     * Path of the raw PCM file for the current recording; stopRecording passes it to the encoder
     * and uses it in the voice content.
     */
    String fullPath;
    private long startTime = 0;
    private long endTime = 0;
    private long voiceLength = 0;

    /**
     * Starts capture and the writer thread; isRecording must already be true. Any exception, for
     * example when the microphone cannot be used, ends in a toast.
     */
    private void startRecording()
    {
        try
        {
            // Resets the stop guard so this recording can be stopped once.
            isStopped = false;
            startTime = System.currentTimeMillis();

            // After a completed recording the recorder is null and is rebuilt here.
            if (mAudioRecorder == null)
            {
                initRecorder();
            }

            // Capture starts before the file is named, so the first samples wait in the recorder
            // buffer until the writer reads them.
            mAudioRecorder.startRecording();

            // The raw file is named after the current milliseconds, so each recording gets its own
            // file.
            audioFileName = String.valueOf(System.currentTimeMillis()) + ".raw";
            fullPath = "/sdcard/com.minonix.iportal/voice/" + audioFileName;

            File f = new File(fullPath);
            f.getParentFile().mkdirs(); // the voice folder may not exist yet on a new device
            startBufferedWrite(f);
        }
        catch (Exception e)
        {
            Log.e(SeuUtil.SUDY_TAG, "startRecording" + e.getMessage());
            Toast.makeText(getApplicationContext(), "获取录音权限失败，无法录音", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Meter callback that runs on mHandler's thread, which is the main thread because the handler
     * was created when the activity was built.
     */
    private Runnable mPollTask = new Runnable()
    {
        public void run()
        {

            // This maps dB to a meter level: 40 dB or less gives level 0 and 64 dB gives level 12.
            // It polls every 500 ms while recording.
            double amp = Math.max(dB - 40, 0) / 2;
            // updateDisplay truncates the level to an int and picks one of seven images.
            updateDisplay(amp);
            // Once isRecording is false the poll is not posted again.
            if (isRecording)
            {
                mHandler.postDelayed(mPollTask, 500);
            }
        }
    };

    /**
     * Picks a meter image from the level, two levels per image; 12 and above, and any negative
     * value, use the last image. For example dB 55 gives (55 - 40) / 2 = 7.5, cast to 7, which
     * shows the fourth image.
     */
    private void updateDisplay(double signalEMA)
    {
        // The int cast truncates, and NaN becomes 0, which shows the first image.
        switch ((int) signalEMA)
        {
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
     * Reads the playback helper's maximum amplitude scaled by 2700, or 0 when no helper exists
     * yet.
     */
    public double getAmplitude()
    {
        return mRecorder != null ? (mRecorder.getMaxAmplitude() / 2700.0) : 0;
    }

    /**
     * Binds each chat to a row. Content type 7 uses the short system layout, every other type the
     * full bubble layout with head, status and content views.
     */
    class DialogAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater;
        /**
         * The same object as the activity's list, so changes there show after
         * notifyDataSetChanged.
         */
        private List<Chat> chatList;
        private SmileyParser parser;
        private Context ctx;
        private DisplayImageOptions options;

        public DialogAdapter(Context _ctx, List<Chat> _list, SmileyParser _parser)
        {
            ctx = _ctx;
            chatList = _list;
            parser = _parser;
            mInflater = LayoutInflater.from(ctx);

            // Heads show a placeholder while loading and on failure, and are cached in memory and
            // on disk.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nologon_my)
                    .showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }

        /**
         * Uses the activity's dbHelper field, so both getters share one helper.
         */
        private DBHelper getHelper()
        {
            if (dbHelper == null)
            {
                dbHelper = DBHelper.getInstance(ctx);
            }
            return dbHelper;
        }

        @Override
        public int getCount()
        {
            return chatList.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return chatList.get(arg0);
        }

        @Override
        public long getItemId(int arg0)
        {
            return arg0;
        }

        /**
         * Type 0 is the system layout for content type 7; getViewTypeCount must stay 2 so rows of
         * each layout are recycled only into the same layout.
         */
        @Override
        public int getItemViewType(int position)
        {
            Chat item = (Chat) getItem(position);
            return item.getContentType() == 7 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * Builds or reuses a row, then sets time visibility, side, status, content and click
         * handlers. Recycled rows get their listeners replaced, with empty listeners where nothing
         * should happen.
         */
        @Override
        public View getView(final int arg0, View convertView, ViewGroup parent)
        {
            final Holder holder;
            final Chat item = (Chat) getItem(arg0);
            // Long-press menu shared by text, bubble and voice views: copy the text or delete the
            // message.
            View.OnLongClickListener onlongLis = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View arg0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("操作");
                    int check = 0;
                    builder.setSingleChoiceItems(
                            new String[]{"复制消息内容",
                                    "删除消息"}, check,
                            new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {
                                    if (which == 0)
                                    {
                                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Pictures and voice cannot be copied; the clipboard is
                                        // set to the empty string and a toast explains why.
                                        if (item.getContentType() == 1)
                                        {
                                            Toast.makeText(ctx,
                                                    "图片不能复制到剪贴板",
                                                    Toast.LENGTH_SHORT).show();
                                            clip.setText("");
                                        }
                                        else if (item.getContentType() == 4)
                                        {
                                            Toast.makeText(ctx,
                                                    "语音不能复制到剪贴板",
                                                    Toast.LENGTH_SHORT).show();
                                            clip.setText("");
                                        }
                                        else
                                        {
                                            String content = new Message.Body(item.getContent()).getText();
                                            clip.setText(content);
                                        }

                                    }
                                    else if (which == 1)
                                    {
                                        // Rows in sending (1) or failed (3) status never reached
                                        // the server and are deleted locally only; every other
                                        // status asks the server first.
                                        if (item.getDeliverStatus() == 3)
                                        {
                                            deleteMsgFromLocal(item.getId());
                                        }
                                        else if (item.getDeliverStatus() == 1)
                                        {
                                            deleteMsgFromLocal(item.getId());
                                        }
                                        else if (item.getDeliverStatus() == 2)
                                        {
                                            deleteMsgFromNet(item.getId());
                                        }
                                        else
                                        {
                                            deleteMsgFromNet(item.getId());
                                        }

                                    }
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    return true;
                }
            };

            // Type 0 rows only hide their time layout; no content is bound, and a recycled row
            // reuses its tag.
            if (getItemViewType(arg0) == 0)
            {
                if (null != convertView)
                {
                    holder = (Holder) convertView.getTag();
                }
                else
                {
                    holder = new Holder();
                    convertView = mInflater.inflate(R.layout.item_dialog_text, parent, false);
                    holder.timeLayout = (LinearLayout) convertView
                            .findViewById(R.id.msg_system_time_layout);
                    holder.timeView = (TextView) convertView.findViewById(R.id.msg_system_time);
                    holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_system_accept);
                }

                // The system layout never shows a time.
                holder.timeLayout.setVisibility(View.GONE);
            }
            else
            {

                if (null != convertView)
                {
                    holder = (Holder) convertView.getTag();
                }
                else
                {
                    holder = new Holder();
                    convertView = mInflater.inflate(R.layout.item_dialog_photo, parent, false);
                    holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_time_layout);
                    holder.timeView = (TextView) convertView.findViewById(R.id.msg_dialog_time);
                    holder.headView = (ImageView) convertView.findViewById(R.id.msg_dialog_other);
                    holder.dialogTextView = (TextView) convertView.findViewById(R.id.msg_dialog_detail_text);
                    holder.dialogImageView = (ImageView) convertView.findViewById(R.id.msg_dialog_detail_img);
                    holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_content_img_layout);
                    holder.itemSoundLayout = (ItemDialogSoundLayout) convertView.findViewById(R.id.msg_dialog_sound_layout);
                    holder.footView = (ImageView) convertView.findViewById(R.id.msg_dialog_my);
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_detail_layout);
                    holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.dialog_content_view);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar);
                    holder.sendFail = (ImageView) convertView.findViewById(R.id.chat_send_fail);
                    holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_refused_tip);
                }

                // The time text is always filled; whether it shows depends on the gap to the
                // previous row.
                Date date = new Date();
                date.setTime(item.getTimeStamp());
                holder.timeView.setText(DateUtil.getDateStr2(date));

                // The first row always shows its time.
                if (arg0 == 0)
                {
                    holder.timeLayout.setVisibility(View.VISIBLE);
                }
                else
                {

                    long currentTime = item.getTimeStamp();
                    long lastTime = ((Chat) getItem(arg0 - 1)).getTimeStamp();

                    // Person chats hide the time when the previous row is within fifteen minutes;
                    // box chats show it only when the day changes. Other targets keep whatever
                    // visibility the recycled row had.
                    if (targetId.startsWith("u:"))
                    {
                        if (DateUtil.isInFifteenMinutes(lastTime, currentTime))
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (targetId.startsWith("b:"))
                    {

                        if (!DateUtil.isInOneDay(lastTime, currentTime))
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                    }
                }

                // Outgoing rows: own head on the right and a status mark from deliverStatus; 1
                // spinner, 3 failure icon with a resend menu, 6 refused tip, anything else none.
                if (item.getInOut() == 1)
                {
                    holder.headView.setVisibility(View.INVISIBLE);
                    holder.footView.setVisibility(View.VISIBLE);
                    holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);

                    // Tapping one's own head opens the profile screen.
                    holder.footView.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        public void onClick(View arg0)
                        {
                            SoftInputUtil.hideSoftInput(arg0);
                            Intent intent = new Intent(ctx, UserDetailActivity.class);
                            startActivity(intent);
                        }
                    });

                    // The own head comes from the bare id in userId.
                    ShowHeadUtil.getInstance(ctx).showNormalDetailHead(new Address(userId).getPath(), holder.footView);

                    // 更新gravity
                    holder.layout.setGravity(Gravity.RIGHT);

                    if (item.getDeliverStatus() == 1)
                    {
                        holder.refusedTipTextView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.sendFail.setVisibility(View.GONE);
                    }
                    else if (item.getDeliverStatus() == 3)
                    {
                        holder.refusedTipTextView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.sendFail.setVisibility(View.VISIBLE);

                        // The resend choice depends on the content type: pictures re-upload from
                        // the chat's url, voice from the file named by id, and anything else is
                        // sent again as text.
                        if (item.getContentType() == 1)
                        {
                            holder.sendFail.setOnClickListener(new android.view.View.OnClickListener()
                            {
                                @Override
                                public void onClick(View arg0)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("操作");
                                    int check = 0;
                                    builder.setSingleChoiceItems(
                                            new String[]{"重新发送",
                                                    "复制消息内容",
                                                    "删除消息"}, check,
                                            new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    if (which == 0)
                                                    {
                                                        // 将原图二次压缩，重新发送
                                                        Bitmap bitmap = ImageUtil.compress(item.getUrl());
                                                        // If the image at the chat's url cannot be decoded
                                                        // the menu closes with a toast and nothing is
                                                        // resent.
                                                        if (bitmap == null)
                                                        {
                                                            Toast.makeText(ctx, "获取图片失败", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        // The image is resized to 1000, written as JPEG at
                                                        // quality 100 into memory, and uploaded from that
                                                        // byte stream.
                                                        Bitmap bitmap2 = ImageUtil.resizeImage(bitmap, 1000);

                                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                        ByteArrayInputStream input = new ByteArrayInputStream(out.toByteArray());
                                                        try
                                                        {
                                                            out.close();
                                                        }
                                                        catch (IOException e)
                                                        {
                                                            e.printStackTrace();
                                                        }

                                                        // The row shows sending again before the upload;
                                                        // uploadToServer and sendChat then set the final
                                                        // status.
                                                        item.setDeliverStatus(1);
                                                        dialogAdapter.notifyDataSetChanged();
                                                        uploadToServer(item, input, 1);
                                                    }
                                                    else if (which == 1)
                                                    {
                                                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                        if (item.getContentType() == 1)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "图片不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else if (item.getContentType() == 4)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "语音不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else
                                                        {
                                                            String content = new Message.Body(item.getContent()).getText();
                                                            clip.setText(content);
                                                        }

                                                    }
                                                    else if (which == 2)
                                                    {
                                                        deleteMsgFromLocal(item.getId());
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            });
                        }
                        else if (item.getContentType() == 4)
                        {
                            holder.sendFail.setOnClickListener(new android.view.View.OnClickListener()
                            {
                                @Override
                                public void onClick(View arg0)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("操作");
                                    int check = 0;
                                    builder.setSingleChoiceItems(
                                            new String[]{"重新发送",
                                                    "复制消息内容",
                                                    "删除消息"}, check,
                                            new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    // A missing voice file ends the resend with a toast.
                                                    if (which == 0)
                                                    {
                                                        // 重新发送
                                                        File f = new File("/sdcard/com.minonix.iportal/voice/" + item.getId()); // the recording is kept under the chat id
                                                        InputStream input = null;
                                                        try
                                                        {
                                                            input = new FileInputStream(f);
                                                        }
                                                        catch (FileNotFoundException e)
                                                        {
                                                            e.printStackTrace();
                                                            Toast.makeText(ctx, "获取语音失败", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        // Re-uploads the voice file; on success sendChat
                                                        // sends it again under the same chat.
                                                        uploadToServer(item, input, 4);
                                                    }
                                                    else if (which == 1)
                                                    {
                                                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                        if (item.getContentType() == 1)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "图片不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else if (item.getContentType() == 4)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "语音不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else
                                                        {
                                                            String content = new Message.Body(item.getContent()).getText();
                                                            clip.setText(content);
                                                        }

                                                    }
                                                    else if (which == 2)
                                                    {
                                                        deleteMsgFromLocal(item.getId());
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            });
                        }
                        else
                        {
                            holder.sendFail.setOnClickListener(new android.view.View.OnClickListener()
                            {
                                @Override
                                public void onClick(View arg0)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("操作");
                                    int check = 0;
                                    builder.setSingleChoiceItems(
                                            new String[]{"重新发送",
                                                    "复制消息内容",
                                                    "删除消息"}, check,
                                            new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    if (which == 0)
                                                    {
                                                        try
                                                        {
                                                            // Flag 5 falls into onSendChat's last branch, which
                                                            // sets status 1 and scrolls to the end; the row is
                                                            // stored with that status before sendChat runs.
                                                            onSendChat(item, 5);
                                                            chatDao.createOrUpdate(item);
                                                        }
                                                        catch (SQLException e)
                                                        {
                                                            e.printStackTrace();
                                                        }// 更新消息发送状态为“发送中”
                                                        sendChat(item, "");
                                                    }
                                                    else if (which == 1)
                                                    {
                                                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                        if (item.getContentType() == 1)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "图片不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else if (item.getContentType() == 4)
                                                        {
                                                            Toast.makeText(ctx,
                                                                    "语音不能复制到剪贴板",
                                                                    Toast.LENGTH_SHORT).show();
                                                            clip.setText("");
                                                        }
                                                        else
                                                        {
                                                            String content = new Message.Body(item.getContent()).getText();
                                                            clip.setText(content);
                                                        }

                                                    }
                                                    else if (which == 2)
                                                    {
                                                        deleteMsgFromLocal(item.getId());
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            });
                        }
                    }
                    else if (item.getDeliverStatus() == 6)
                    {
                        // Status 6 hides the spinner and failure icon and shows only the refused
                        // tip.
                        holder.progressBar.setVisibility(View.GONE);
                        holder.sendFail.setVisibility(View.GONE);
                        holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.refusedTipTextView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.sendFail.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Incoming rows: the chatter's head on the left, and no status mark.
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.headView.setVisibility(View.VISIBLE);
                    holder.footView.setVisibility(View.INVISIBLE);
                    holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);

                    Address address = new Address(item.getChatterId());
                    // For a person the head opens the contact page and comes from map; for a box
                    // it is an icon URL built from the box path.
                    if (address.getProtocol().equals("u"))
                    {
                        holder.headView.setOnClickListener(new OnClickListener()
                        {

                            @Override
                            public void onClick(View arg0)
                            {
                                SoftInputUtil.hideSoftInput(arg0);

                                Intent intent = new Intent(ctx, ContactSomeOneDetailActivity.class);
                                intent.putExtra("fromType", "user");
                                intent.putExtra("fromActivity", "DialogActivity");
                                intent.putExtra("haveSearchIcon", false);
                                intent.putExtra("userName", item.getChatterName());
                                // The contact page expects the chatter's id as a long, taken from
                                // the address path; a non-numeric path would throw here.
                                intent.putExtra("user", Long.parseLong(new Address(item.getChatterId()).getPath()));
                                startActivity(intent);
                            }
                        });

                        long userId = Long.parseLong(new Address(item.getChatterId()).getPath());

                        // map is filled in MyReadChatTask; a row added later by a send, an event
                        // or a catch-up has no entry, and showListHead receives null.
                        ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId), holder.headView, userId);

                    }
                    else
                    {
                        // The system box uses a fixed drawable URI instead of a network icon.
                        if (item.getChatterId().equals("b:0"))
                        {//系统消息
                            ImageUtil.showNetWorkRoundImage("drawable://2130837829", holder.headView, options);
                        }
                        else
                        {
                            String url = Urls.Msg_Box_Icon_URL + address.getPath();
                            ImageUtil.showNetWorkRoundImage(url, holder.headView, options);
                        }
                    }

                    holder.layout.setGravity(Gravity.LEFT);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                }

                // Content type 1 shows the base64 thumbnail stored in the chat, 4 the voice
                // layout, and anything else the text body.
                if (item.getContentType() == 1)
                {
                    holder.dialogTextView.setVisibility(View.GONE);
                    holder.itemSoundLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.VISIBLE);
                    holder.dialogImageView.setImageBitmap(ImageUtil.base64ToBitmap(item.getData(), "", ""));
                }
                else if (item.getContentType() == 4)
                {
                    holder.itemSoundLayout.setChatData(item);

                    holder.dialogTextView.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.itemSoundLayout.setVisibility(View.VISIBLE);
                }
                else
                {// 消息正文
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.itemSoundLayout.setVisibility(View.GONE);
                    holder.dialogTextView.setVisibility(View.VISIBLE);
                    // The text is read back out of the Message.Body wrapper that saveChat and the
                    // server content use.
                    String content = new Message.Body(item.getContent()).getText();

                    // 微应用添加点击链接事件
                    if (targetId.startsWith("b:") && !targetId.equals("b:0") && item.getAppHandle() == 1)
                    {
                        // Only box chats with appHandle 1 make links in the text open the box app;
                        // the listener is set on the single parser shared by every row.
                        parser.setOnUrlClickListener(new OnUrlClickListener()
                        {
                            @Override
                            public void onClickUrl()
                            {
                                openAppMsg(item);
                            }
                        });
                    }

                    // Texts longer than one character get link handling and a long press on the
                    // text view; shorter ones get the long press on the bubble.
                    if (content.length() > 1)
                    {
                        // A parsed result of one character or less is padded with four spaces in
                        // front, so "a" shows as "    a".
                        holder.dialogTextView.setText((parser.replace(content).length() > 1) ? parser.replace(content) : ("    " + parser.replace(content)));
                        holder.dialogTextView.setMovementMethod(LinkMovementClickMethod.getInstance_2());
                        holder.dialogTextView.setOnLongClickListener(onlongLis);
                    }
                    else
                    {
                        holder.dialogTextView.setText((parser.replace(content).length() > 1) ? parser.replace(content) : ("    " + parser.replace(content)));
                        holder.contentLayout.setOnLongClickListener(onlongLis);
                    }
                }
                // The voice layout always gets the long-press menu, even when hidden.
                holder.itemSoundLayout.setOnLongClickListener(onlongLis);

                // A real linkUrl (not empty and not the text "null") opens that page in the HTML
                // app screen titled with the chatter name, and takes priority over the appHandle
                // rules.
                if (null != item.getLinkUrl() && !item.getLinkUrl().equals("") && !item.getLinkUrl().equals("null"))
                {
                    holder.contentLayout.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(DialogActivity.this, HtmlAppActivity.class);
                            intent.putExtra("appUrl", item.getLinkUrl());
                            intent.putExtra("appName", item.getChatterName());
                            startActivity(intent);
                        }
                    });
                }
                else
                {
                    // appHandle 1 marks actionable messages: in the system box a business type 1
                    // opens the friend request screen, and in other boxes a tap opens the matching
                    // app through openAppMsg.
                    if (item.getAppHandle() == 1)
                    {
                        // 系统消息
                        if (targetId.equals("b:0"))
                        {
                            // 好友请求
                            if (item.getBusinessType() == 1)
                            {
                                holder.contentLayout.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The request screen gets the sender, reason, chat id,
                                        // category and note name stored on the chat.
                                        Intent intent = new Intent(DialogActivity.this, DealFriendRequestActivity.class);

                                        intent.putExtra("fromUserId", item.getFromUserId());
                                        intent.putExtra("myReason", item.getMyReason());
                                        intent.putExtra("chatId", item.getId());
                                        intent.putExtra("categoryId", item.getCategoryId());
                                        intent.putExtra("noteName", item.getNoteName());

                                        startActivity(intent);
                                    }
                                });
                            }
                            else
                            {
                                // An empty listener replaces any listener left on a recycled row.
                                holder.contentLayout.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {

                                    }
                                });
                            }
                        }
                        else if (targetId.startsWith("b:") && !targetId.equals("b:0"))
                        {
                            // 专栏 应用
                            holder.contentLayout.setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View arg0)
                                {
                                    openAppMsg(item);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (targetId.startsWith("u:"))
                        {
                            //图片
                            if (item.getContentType() == 1)
                            {
                                // In person chats a tapped picture opens the picture viewer as
                                // request 3004 with the chat id; the viewer pages through
                                // photoChatList.
                                holder.contentLayout.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View arg0)
                                    {
                                        // The picture viewer reads the screen size from these static fields.
                                        Rect outRect = new Rect();
                                        // The visible window frame excludes the status bar and
                                        // keyboard, so its height is the usable display height.
                                        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                                        DeviceInfo.displayHeight = outRect.height();
                                        DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(getApplicationContext());
                                        Intent intent = new Intent(DialogActivity.this, MsgPicActivity.class);
                                        intent.putExtra("chatId", item.getId());
                                        startActivityForResult(intent, 3004);
                                    }
                                });
                                holder.contentLayout.setOnLongClickListener(onlongLis);
                            }
                            else
                            {
                                // Non-picture person rows and all other targets get empty
                                // listeners, clearing any recycled picture or app handler.
                                holder.contentLayout.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                    }
                                });
                            }
                        }
                        else
                        {
                            holder.contentLayout.setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                }
                            });
                        }
                    }
                }
            }

            // The tag is reset on every bind so the next reuse of this view finds the holder.
            convertView.setTag(holder);
            return convertView;
        }

    }

    // 删除消息
    private void deleteMsgFromNet(final String _messageId)
    {
        // Does nothing without a logged-in user.
        if (!userId.equals(""))
        {
            // The system row "-1" exists only locally and is removed without a server call.
            if (_messageId.equals("-1"))
            {
                deleteMsgFromLocal(_messageId);
            }
            else
            {
                // The server deletes by owner and message id; the local row and list entry are
                // removed only after result "1".
                RequestParams params = new RequestParams();
                params.put("method", "removeMessageById");
                params.put("ownerId", userId);
                params.put("messageId", _messageId);

                SeuHttpClient.getClient().post(Urls.Delete_Chat_Message_URL, params, new SudyJsonHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse)
                    {
                        // On a transport failure nothing changes and no message is shown.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        if (null != response)
                        {
                            try
                            {
                                String result = response.getString("result");

                                if (result.equals("1"))
                                {
                                    deleteMsgFromLocal(_messageId);
                                }
                                else
                                {
                                    // A refused delete shows and logs the server's reason, and the
                                    // message stays.
                                    Toast.makeText(getApplicationContext(),
                                            response.getString("reason"), Toast.LENGTH_SHORT).show();
                                    SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
                                }
                            }
                            catch (JSONException e)
                            {
                                SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish()
                    {
                        super.onFinish();
                    }
                });
            }
        }
    }

    /**
     * Deletes one row by id from the table and from list, then points the conversation summary and
     * newMsgTime at the new last row, or at now when the list is empty.
     */
    private void deleteMsgFromLocal(String _messageId)
    {
        try
        {
            chatDao = getHelper().getChatDao();
            conDao = getHelper().getConversationDao();
            // The row is deleted even when it is not in list.
            chatDao.executeRaw("delete from t_m_chat where id=?", _messageId);

            //找出下标

            int index = -1;
            // If no row matches, index stays -1 and no list entry is removed.
            for (int i = 0; i < list.size(); i++)
            {
                Chat chat = list.get(i);
                if (chat.getId().equals(_messageId))
                {
                    index = i;
                }
            }

            // The loop keeps the last matching index, so with ids unique exactly one entry is
            // removed.
            if (index >= 0)
            {
                list.remove(index);
            }

            // The conversation summary is rewritten with the new last message's text and time; an
            // empty chat leaves the old summary in place.
            if (list.size() > 0)
            {
                Chat chat = list.get(list.size() - 1);
                newMsgTime = chat.getTimeStamp();
                conDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=? and userId=?",
                        new Message.Body(chat.getContent()).getText(), chat.getTimeStamp() + "", chat.getChatterId(), userId);
            }
            else
            {
                // With nothing left, rows older than now are no longer fetched by the catch-up.
                newMsgTime = System.currentTimeMillis();
            }

            // Refreshes without scrolling; the empty layout stays hidden.
            dialogAdapter.notifyDataSetChanged();
            emptyLayout.setVisibility(View.GONE);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports a message as read over XMPP with a setMessageRead command, then marks it handled
     * locally; an already handled chat is skipped.
     */
    private void dealChatFromNet(Chat chat)
    {
        if (!chat.isDeal())
        {
            Command command = new Command();
            command.setMethod("setMessageRead");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageId", chat.getId());
            command.setParams(params);
            // No response handler is passed, so the local update does not wait for the server.
            XMPPManager.getInstance().sendCommand(command, null);

            dealChatFromLocal(chat);
        }
    }

    /**
     * Marks a chat as handled in the table, refreshes the rows and updates the current
     * conversation through MessageSaveUtil.
     */
    private void dealChatFromLocal(Chat chat)
    {
        // The DAO may not have been fetched yet when this is the first database call.
        if (chatDao == null)
        {
            try
            {
                chatDao = getHelper().getChatDao();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        chat.setDeal(true);
        try
        {
            chatDao.update(chat);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        dialogAdapter.notifyDataSetChanged();
        // 更新当前会话
        MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
    }

    /**
     * Hides the keyboard from the focused view before closing the screen.
     */
    private OnClickListener backListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (DialogActivity.this.getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(DialogActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
            exitActivity();
        }
    };

    /**
     * Head data keyed by bare user id, filled in MyReadChatTask and read by the adapter for
     * incoming person rows.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<>();

    // 打开微应用消息
    private void openAppMsg(final Chat item)
    {
        // Opens the app behind a box message: asks the server which app package serves this box,
        // then checks the local message component for that package and business type, and the
        // installed micro app.
        RequestParams params = new RequestParams();
        // The box path is appended to the URL; the request has no parameters.
        SeuHttpClient.getClient().post(Urls.Msg_Box_App_URL + new Address(item.getChatterId()).getPath(), params,
                new SudyJsonHttpResponseHandler()
                {

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse)
                    {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        if (null != response)
                        {
                            try
                            {
                                String result = response.getString("result");

                                if (result.equals("1"))
                                {
                                    // data is the package name of the app that serves this box.
                                    String appPackageName = response.getString("data");
                                    try
                                    {
                                        Dao<MessageComponent, Long> msgComponentDao = getHelper().getMsgComponentDao();
                                        Dao<MicroApp, Long> appDao = getHelper().getMicroAppDao();

                                        QueryBuilder<MessageComponent, Long> builder = msgComponentDao.queryBuilder();
                                        Where<MessageComponent, Long> where = builder.where();

                                        where.eq("appPackageName", appPackageName).and().eq("bizType", item.getBusinessType());

                                        // No component for this package and business type means
                                        // the app cannot handle the message, shown as not
                                        // installed.
                                        List<MessageComponent> msgComponents = builder.query();
                                        // 如果数据库没有该消息盒子则提示
                                        if (null != msgComponents && msgComponents.size() > 0)
                                        {
                                            MessageComponent msgComponent = msgComponents.get(0);
                                            QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
                                            // The first micro app row with that package is used;
                                            // state 0 counts as not installed.
                                            MicroApp app = appBuilder.where().eq("packageName", appPackageName)
                                                    .queryForFirst();
                                            if (null != app && app.getState() != 0)
                                            {
                                                app.setMainUrl(msgComponent.getEntrance());
                                                app.setHideActionbar(msgComponent.getHideActionbar());
                                                app.setOrientation(msgComponent.getOrientation());

                                                // The app opens at the component's entrance, with
                                                // its action bar and orientation settings, instead
                                                // of its main page.
                                                new AppOperationUtil(DialogActivity.this).openAppMethod(app, DialogActivity.this);
                                            }
                                            else
                                            {
                                                Toast.makeText(getApplicationContext(), "相应应用未安装", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(getApplicationContext(), "相应应用未安装", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    catch (SQLException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    // A non-"1" result is only logged.
                                    SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
                                }
                            }
                            catch (JSONException e)
                            {
                                SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish()
                    {
                        super.onFinish();
                    }
                });
    }

    // check user black
    private void checkUserBlack()
    {
        // Decides whether the input bar shows for a person chat. A local friend with groupId -10
        // is treated as blocked; otherwise the server is asked at most once a day per pair, and
        // every outcome except a confirmed block shows the bar.
        boolean flag = false;
        try
        {
            Dao<Friend, Long> friendDao = getHelper().getFriendDao();
            QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
            // The friend is looked up by the target's bare id alone, without filtering by owner,
            // and the first match is used.
            Friend friend = queryBuilder.where().eq("userId", new Address(targetId).getPath()).queryForFirst();
            if (null != friend && friend.getGroupId() == -10L)
            {
                flag = true;
            }
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }

        if (!flag)
        {
            // Key per user and target; without a stored time the value comes from SeuMobileUtil's
            // default and goes through isInOneDay like any other.
            long lastTime = SeuMobileUtil.getLongFromSharedPreferences(getApplicationContext(), "check_user_in_black" + userId + "_" + targetId);
            // A check within the last day is trusted and the bar shows without a request.
            if (DateUtil.isInOneDay(lastTime, System.currentTimeMillis()))
            {
                emotionView.setVisibility(View.VISIBLE);
            }
            else
            {

                RequestParams params = new RequestParams();
                params.put("userId", new Address(targetId).getPath());
                // The block check needs a logged-in request.
                params.setNeedLogin(true);

                SeuHttpClient.getClient().post(Urls.CheckBlack_URL, params, new SudyJsonHttpResponseHandler()
                {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // On failure the bar is shown, so a network error never blocks the user.
                        emotionView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // The check time is stored before parsing, so even a failed parse
                        // suppresses new requests for a day.
                        SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), "check_user_in_black" + userId + "_" + targetId, System.currentTimeMillis());
                        if (null != response)
                        {
                            try
                            {
                                String result = response.getString("result");

                                if (result.equals("1"))
                                {
                                    JSONObject data = response.getJSONObject("data");
                                    String isBlack = data.getString("isBlack");
                                    // Only isBlack "1" hides the bar and shows the block toast.
                                    if (null != isBlack && isBlack.equals("1"))
                                    {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_friend_is_black), Toast.LENGTH_SHORT).show();
                                        emotionView.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        emotionView.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    emotionView.setVisibility(View.VISIBLE);
                                }
                            }
                            catch (JSONException e)
                            {
                                SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
                                emotionView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            emotionView.setVisibility(View.VISIBLE);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish()
                    {
                        super.onFinish();
                    }
                });
            }
        }
        else
        {
            // 对方在黑名单中，关闭输入
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_friend_is_black), Toast.LENGTH_SHORT).show();
            // A locally blocked friend gets no server check and no input.
            emotionView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the static login flag so it survives the process being restored;
     * onRestoreInstanceState writes it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Login state is restored from the saved bundle, and for a user the blacklist check runs
        // again because onCreate left the input hidden; a box or system chat keeps it hidden.
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
        if (targetId.startsWith("u:"))
        {
            checkUserBlack();
        }
    }

    /**
     * Builds a mono 16-bit microphone recorder at SAMPLE_RATE using the smallest buffer the device
     * allows.
     */
    private void initRecorder()
    {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The sample buffer holds as many shorts as the minimum buffer size, and each read in the
        // writer asks for up to that many samples.
        mBuffer = new short[bufferSize];

        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * Background thread that copies samples to the raw file; stopRecording joins it before
     * encoding.
     */
    private Thread writer;

    /**
     * Streams samples from the recorder to the raw file until isRecording is cleared, updating dB
     * after each read for the meter. A failed read stops the recording without sending.
     */
    private void startBufferedWrite(final File file)
    {
        writer = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataOutputStream output = null;
                try
                {
                    // The buffered stream is flushed and closed in finally, on both normal exit
                    // and error.
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file)));
                    // Starts the meter half a second after recording begins; mPollTask reposts
                    // itself while recording.
                    mHandler.postDelayed(mPollTask, 500);
                    while (isRecording)
                    {

                        int readSize = 0;
                        // When the recorder has already been released, readSize stays 0, no
                        // samples are written and the loop spins until isRecording is cleared.
                        if (mAudioRecorder != null)
                        {
                            readSize = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
                        }
                        // A negative read is the recorder's error code and ends the recording
                        // through the IOException handler.
                        if (readSize < 0)
                        {
                            throw new IOException("录制失败");
                        }
                        // 用double累加，避免平方和溢出
                        double sum = 0;
                        int i;
                        // dB is 10·log10 of the mean square; samples all at 1000 give a mean
                        // square of 1,000,000 and 60 dB, which the meter shows as level 10. A read
                        // of 0 samples gives 0/0, a NaN that the meter treats as level 0.
                        for (i = 0; i < readSize; i++)
                        {
                            sum += mBuffer[i] * mBuffer[i];
                        }
                        dB = 10 * Math.log10(Math.abs(sum / readSize));

                        // DataOutputStream writes each sample big-endian, two bytes per sample,
                        // into the raw file.
                        for (i = 0; i < readSize; i++)
                        {
                            output.writeShort(mBuffer[i]);
                        }
                    }
                }
                catch (final IOException e)
                {
                    // The toast must be posted to the UI thread because this runs on the writer
                    // thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(DialogActivity.this, "录音失败，请打开录音权限再试", Toast.LENGTH_SHORT).show();

                        }
                    });
                    // false means the encoded file is deleted instead of sent; if the release
                    // already called stopRecording, isStopped turns this call into a no-op.
                    stopRecording(false);
                    e.printStackTrace();
                }
                finally
                {
                    // The stream is null only when opening the file failed; flush and close are
                    // tried separately so a flush error still closes the file.
                    if (null != output)
                    {
                        try
                        {
                            output.flush();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                output.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // The thread starts right after AudioRecord.startRecording in startRecording.
        writer.start();
    }

}
