/*
 * Shows the message feed between the logged-in user and one target: a user id prefixed "u:" or a
 * box prefixed "b:". The newest messages sit at the bottom. Chats are read a page at a time from
 * the local ORMLite table on AsyncTasks. When the local pages run short while online, a server
 * page is fetched, written to the table with preMessageId links, and the table is read again. The
 * list shared with DialogAdapter and the cursors lastMsgTime, newMsgTime and messageId carry
 * paging state between these tasks, the lifecycle methods and the Otto subscriber. Tapping a row
 * marks it read and may open a link or a mini app; a long press offers copy or delete.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.DownMoreListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the DownMoreListView callback, so pulling at the top of the list calls onLoadMore to
 * prepend older messages.
 */
public class DialogMsgComponentActivity extends SherlockFragmentActivity implements
        DownMoreListView.IDListViewListener {

    /**
     * The same instance is handed to DialogAdapter, so every add, remove or clear here shows on
     * screen after notifyDataSetChanged. It is kept oldest first, with the newest message at the
     * last index.
     */
    private List<Chat> list = new ArrayList<Chat>();
    /**
     * Read from the launching intent. Its "u:" or "b:" prefix decides the owner and target order
     * in server queries, whether box info is fetched, and what tapping a row does.
     */
    private String targetId = "";
    /**
     * Stays empty unless the stored login JSON parses; while empty, getMsgDataFromNet and
     * deleteMsgFromNet send nothing.
     */
    private String userId = "";
    private String targetName = "";
    private DownMoreListView listView;
    private GifMovieView emptyView;
    private LinearLayout emptyLayout;
    private DialogAdapter dialogAdapter;
    private DBHelper dbHelper;
    private Dao<Chat, String> chatDao;
    private Dao<Conversation, Long> convDao;
    // 已加载的最早一条信息时间，向前加载时使用
    private long lastMsgTime = System.currentTimeMillis();
    // 最新信息时间，恢复页面时读取此后的新信息加在最后。
    private long newMsgTime = System.currentTimeMillis();
    /**
     * When true and isLastRow is false, render scrolls so the rows that were on screen before a
     * prepend stay in view. Incoming messages and resume reads clear it so they don't trigger that
     * repositioning.
     */
    private boolean needToPosition = true;
    /**
     * Number of chats just prepended by handlerChats, which is also the list index of the first
     * row that was already shown; render positions the view relative to it.
     */
    private int position = 0;
    /**
     * While true, render always jumps to the last row. onLoadMore sets it false and nothing in
     * this class sets it back to true.
     */
    private boolean isLastRow = true;
    /**
     * Lets onResume tell a return from onPause, which reads only newer rows, apart from the first
     * resume, which runs the full initial load.
     */
    private boolean fromPause = false;
    // 已加载的最早一条信息ID，网络查询时使用
    private String messageId = "";
    /**
     * Set by getMsgDataFromNet so the MyReadChatTask chained after the server page is stored takes
     * the direct-display branch and first drops the `length` rows shown before the fetch.
     * onLoadMore clears it so a user pull does not drop rows.
     */
    private boolean useNetMethod = false;

    private SmileyParser parser;

    /**
     * Polling task that reposts itself every 20 seconds for as long as handler is non-null. On
     * each tick, if some loaded chat past index 0 has no preMessageId and stop is false, it
     * fetches the server page anchored at that chat. stop starts false, onResume sets it true and
     * onPause sets it false again.
     */
    Runnable r = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                handler.postDelayed(this, 20000);
                if (checkPreMessage() && !stop) {
                    // index was set as a side effect of the checkPreMessage call just above, so it
                    // points at the newest chat lacking a link.
                    String _messageId = list.get(index).getId();
                    getMsgDataFromNet(_messageId);
                }
            }
        }
    };
    private Handler handler;
    private boolean stop = false;
    /**
     * Written only by checkPreMessage and read by the polling runnable, so the two must run in
     * that order.
     */
    private int index = 0;

    /**
     * Blocks overlapping pull-to-load reads. It is cleared only at the end of render.
     */
    private boolean isLoadingMore=false;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * Marks the whole conversation read on the server. The container for this button stays hidden
     * unless box info returns the show-read-all flag "1".
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            httpReadMessage();
        }
    };
    private LinearLayout rightll;

    // 本地读取的条数，网络数据入库后重新读取前先移除
    private int length = 0;

    /**
     * Lazily caches the DBHelper singleton so every DAO in this activity comes from the same
     * helper.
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
        setContentView(R.layout.activity_dialog_msg_compon);
        // Keeps the keyboard hidden on entry and lets the window resize around it if it opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        targetId = intent.getStringExtra("targetId");
        targetName = intent.getStringExtra("targetName");

        // The saved login is JSON holding a userId, which is wrapped with Address under the "u"
        // type. A missing value, a value of one character or less, or a JSONException leaves
        // userId as "".
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(this,
                "login_user");
        if (userJson != null && userJson.length() > 1) {
            JSONObject obj;
            try {
                obj = new JSONObject(userJson);
                userId = new Address("u", obj.get("userId").toString())
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run after targetName is read, since the name becomes the action bar title.
        initActionBar();

        parser = new SmileyParser(getApplicationContext());
        listView = (DownMoreListView) findViewById(R.id.dialogListView_compon);
        listView.setPullLoadMoreEnable(true);
        listView.setDListViewListener(this);
        // The adapter receives the activity's own list object rather than a copy, which is what
        // lets the tasks refresh the screen by mutating list.
        dialogAdapter = new DialogAdapter(this, list, parser);
        listView.setAdapter(dialogAdapter);

        emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view_compon);
        // This loading animation stays visible until the first handlerChats, render or delete
        // hides its layout.
        emptyView.setMovieResource(R.drawable.native_app_state_loading);
        emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout_compon);

        handler = new Handler();
        // The first poll fires 20 seconds after creation; onResume does not schedule it again.
        handler.postDelayed(r, 20000);

        // Fetches box settings so boxPackageName and the read-all button are ready before the user
        // taps a row.
        httpQueryBox();
    }

    /**
     * Walks from the last index down to 1; index 0 is never checked. It stops at the first chat
     * whose preMessageId is null or empty, stores its position in index and returns true. Example:
     * preMessageIds ["", "a", "", "c"] give index 2 and true. A list of zero or one chats returns
     * false without looping.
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

    /**
     * Builds the bar with a back button, targetName as the title and a "全部已读" (mark all read) text
     * button. The right container is looked up only after the bar is installed and starts hidden.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
                this);
        builder.leftViewOptions(R.drawable.nav_back_white,
                R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions(targetName, 0);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("全部已读", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        final SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);

        CommonActionBar.getInstance().setActionBar(
                this, barView,
                getResources().getDrawable(R.drawable.actionbar_bg_msg));

        rightll = (LinearLayout) findViewById(R.id.right_actionbar_base);
        rightll.setVisibility(View.GONE);
    }


    /**
     * Ignored while a load is pending. Otherwise it reads the next local page older than
     * lastMsgTime. Clearing useNetMethod keeps MyReadChatTask from dropping rows that are already
     * shown.
     */
    @Override
    public void onLoadMore() {
        if(!isLoadingMore){
            isLoadingMore=true;
            isLastRow = false;
            useNetMethod = false;
            new MyReadChatTask().execute();
        }
    }

    /**
     * Starts the first page read from lastMsgTime, which is the creation time at this point.
     */
    private void initData() {
        new MyReadChatTask().execute();
    }

    public void exitActivity() {
        finish();
    }

    /**
     * The query returns chats newest first, so inserting each at index 0 leaves list oldest first.
     * Example: chats [t9, t8, t7] on top of list [t10] give [t7, t8, t9, t10] and position 3. A
     * page shorter than PageSize means the local history is used up, so pull-to-load is turned
     * off. An empty page only stops the loading indicator and turns pull-to-load off.
     */
    private void handlerChats(List<Chat> chats) {
        emptyLayout.setVisibility(View.GONE);
        if (chats.size() != 0) {
            for (Chat chat : chats) {
                list.add(0, chat);
            }
            position = chats.size();
            if (position != 0)
                render();
            if (chats.size() < SettingManager.PageSize) {
                listView.setPullLoadMoreEnable(false);
            } else {
                listView.setPullLoadMoreEnable(true);
            }
            needToPosition = true;
        } else {
            listView.setSelection(0);
            dialogAdapter.notifyDataSetChanged();
            listView.setPullLoadMoreEnable(false);
            listView.stopLoadMore();
        }
    }

    /**
     * 得到与对话人的聊天记录
     */
    private void getMsgDataFromNet(final String msgId) {
        useNetMethod = true;
        if (!userId.equals("")) {
            RequestParams params = new RequestParams();
            params.put("method", "queryChatMessages");
            if (targetId.startsWith("u:")) {
                params.put("ownerId", userId);
                params.put("targetId", targetId);
            } else if (targetId.startsWith("b:")) {
                params.put("ownerId", targetId);
                params.put("targetId", userId);
            }
            params.put("count", SettingManager.PageSize);
            params.put("messageId", msgId);

            SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params,
                    new SudyJsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            // On failure the activity falls back to the local table. Because
                            // useNetMethod is already true, that read removes the rows shown
                            // earlier and displays the local page.
                            new MyReadChatTask().execute();
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (response != null) {
                                try {
                                    if (response.getString("result").equals("1")) {
                                        JSONArray data = response.getJSONArray("data");
                                        List<Chat> chats = new ArrayList<Chat>();
                                        for (int i = 0; i < data.length(); i++) {
                                            Chat chat = new Chat();
                                            JSONObject obj = data.getJSONObject(i);
                                            // Each chat's preMessageId is the messageId of the
                                            // next array element, and the last element gets "".
                                            // Example: data [m5, m4, m3] gives m5→m4, m4→m3,
                                            // m3→"". The empty link is what checkPreMessage later
                                            // finds and the poll follows.
                                            String preMsgId = "";
                                            if (i + 1 < data.length()) {
                                                JSONObject tempObj = data.getJSONObject(i + 1);
                                                preMsgId = tempObj.getString("messageId");
                                            }
                                            chat.setPreMessageId(preMsgId);
                                            chat.setContent(obj.getString("content"));
                                            chat.setContentType(Integer.parseInt(obj
                                                    .getString("contentType")));
                                            // Delivery status 2 makes a long-press delete go
                                            // through the server call rather than only the local
                                            // table.
                                            chat.setDeliverStatus(2);
                                            chat.setId(obj.getString("messageId"));

                                            // A JSON null arrives from getString as the text
                                            // "null" and is stored as business type 0. A missing
                                            // key throws and aborts the whole page through the
                                            // JSONException catch.
                                            chat.setBusinessType(obj.getString("businessType") != null
                                                    && !obj.getString("businessType")
                                                            .equals("null") ? Integer
                                                    .parseInt(obj.getString("businessType")) : 0);
                                            chat.setBusinessTypeName(obj
                                                    .getString("businessTypeName"));
                                            chat.setLinkUrl(obj.getString("linkUrl"));
                                            chat.setAppHandle(Integer.parseInt(obj
                                                    .getString("appHandle")));
                                            if (obj.has("messageType")) {
                                                chat.setMessageType(obj.getInt("messageType"));
                                            } else {
                                                chat.setMessageType(0);
                                            }
                                            if (obj.has("readType")) {
                                                chat.setReadType(obj.getInt("readType"));
                                            } else {
                                                chat.setReadType(0);
                                            }

                                            // Only isRecent "0" counts as handled; any other value
                                            // leaves the row shown as unread.
                                            chat.setDeal(obj.getString("isRecent") != null
                                                    && obj.getString("isRecent").equals("0") ? true
                                                    : false);
                                            // For inout 0 the other party is the sender, so the
                                            // chatter fields come from the from* keys. Otherwise
                                            // they come from the to* keys. Either way myId holds
                                            // this user's side.
                                            int inout = Integer.parseInt(obj.getString("inout"));
                                            chat.setInOut(inout);
                                            if (inout == 0) {
                                                chat.setMyId(obj.getString("toUserId"));
                                                chat.setChatterId(obj.getString("fromUserId"));
                                                chat.setChatterName(obj.getString("fromName"));
                                            } else {
                                                chat.setMyId(obj.getString("fromUserId"));
                                                chat.setChatterId(obj.getString("toUserId"));
                                                chat.setChatterName(obj.getString("toUserName"));
                                            }
                                            chat.setTimeStamp(Long.parseLong(obj
                                                    .getString("timeStamp")));
                                            chats.add(chat);
                                        }

                                        // The anchor id goes along so MyInsertChatDBTask can tell
                                        // a paging fetch, where it equals messageId, from a poll
                                        // fetch for an older gap.
                                        new MyInsertChatDBTask().execute(chats, msgId);
                                    } else {
                                        // When the result is not "1", the reason is shown and
                                        // logged, and no local read follows.
                                        Toast.makeText(getApplicationContext(),
                                                response.getString("reason"), Toast.LENGTH_SHORT)
                                                .show();
                                        SeuLogUtil.error(IndexActivity.class.getName(),
                                                response.getString("reason"));
                                    }
                                } catch (JSONException e) {
                                    SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败",
                                            e);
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
     * Runs as one ORMLite batch. If the field messageId is non-empty, the stored anchor chat is
     * linked to the first fetched id. Each fetched chat then keeps a non-empty preMessageId
     * already stored under its id; otherwise the link computed from the array is written. Example:
     * stored m3 has pre "m2" and fetched m3 has pre "", so "m2" is kept. createOrUpdate inserts
     * new ids and overwrites existing ones.
     */
    private void insertChatDB(final List<Chat> chats, final String _messageId) throws Exception {
        chatDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                if (messageId.length() > 0) {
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
     * Registers on the Otto bus before any read, so messages arriving during the load still reach
     * onReciveChat. The first resume loads a page. Later resumes append only rows newer than
     * newMsgTime.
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
        // From here until the next onPause the polling runnable skips its server fetch.
        stop = true;
        super.onResume();
    }

    /**
     * Clears the current conversation and leaves the bus so events are not delivered while paused.
     * It then marks the auto-handled messages before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        MessageSaveUtil.setCurrentConversation("", "");
        BusProvider.getInstance().unregister(this);
        ImageLoader.getInstance().pause();
        fromPause = true;
        stop = false;

        // 退出时处理所有未读消息
        dealAllMsg();

        super.onPause();
    }

    /**
     * 将所有可自动处理的未读消息标记为已处理
     */
    private void dealAllMsg() {
        for (Chat chat : list) {
            if (!chat.isDeal()) {
                if (chat.getImVersion() == 1) {
                    if (chat.getImReadtype().equals("0")) {
                        chat.setDeal(true);
                        try {
                            chatDao.createOrUpdate(chat);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (chat.getReadType() == 0) {
                        chat.setDeal(true);
                        try {
                            chatDao.createOrUpdate(chat);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    /**
     * Only events whose myId and chatterId match this screen's pair are added. Setting
     * needToPosition false stops render from applying the prepend offset to an appended row.
     */
    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event) {
        Chat chat = event.chat;
        needToPosition = false;
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
            list.add(chat);
            // Moving newMsgTime forward keeps MyReadNewChatTask's strict greater-than query from
            // adding this row again after a resume.
            newMsgTime = chat.getTimeStamp();
            render();
        }
    }

    /**
     * Refreshes the stored conversation summary and ends the loading indicator. It then queues the
     * adapter refresh and scroll on the UI thread. isLoadingMore is cleared right away, before
     * that queued Runnable runs.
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
                    if (needToPosition == true) {
                        // Puts row position+1 at a top offset so the rows that were on screen
                        // before the prepend stay in view. The offset is 90dp when rows position
                        // and position+1 are within fifteen minutes per DateUtil, else 60dp.
                        // Example: 20 rows prepended give setSelectionFromTop(21, px for 90dp or
                        // 60dp). With fewer than position+2 rows it jumps to the last row.
                        if (position+1 < list.size()) {
                            long littleTime = list.get(position).getTimeStamp();
                            long bigTime = list.get(position+1).getTimeStamp();
                            DisplayMetrics dm = getResources().getDisplayMetrics();
                            int plusHeight = 0;
                            if(DateUtil.isInFifteenMinutes(littleTime, bigTime)) {
                                plusHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90,dm);
                            }else{
                                plusHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,dm);
                            }
                            listView.setSelectionFromTop(position+1, plusHeight);

                        } else {
                            listView.setSelection(list.size() - 1);
                        }
                    }
                }
                emptyLayout.setVisibility(View.GONE);
            }
        });
        isLoadingMore = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 提交删除信息接口，接口返回1会调用删除本地信息
     *
     * @param _messageId
     *            信息ID
     */
    private void deleteMsgFromNet(final String _messageId) {
        if (!userId.equals("")) {
            if (_messageId.equals("-1")) {
                deleteMsgFromLocal(_messageId);
            } else {
                RequestParams params = new RequestParams();
                params.put("method", "removeMessageById");
                params.put("ownerId", userId);
                params.put("messageId", _messageId);

                SeuHttpClient.getClient().post(Urls.Delete_Chat_Message_URL, params,
                        new SudyJsonHttpResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                    JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (response != null) {
                                    try {
                                        if (response.getString("result").equals("1")) {
                                            deleteMsgFromLocal(_messageId);
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    response.getString("reason"), Toast.LENGTH_SHORT)
                                                    .show();
                                            SeuLogUtil.error(IndexActivity.class.getName(),
                                                    response.getString("reason"));
                                        }
                                    } catch (JSONException e) {
                                        SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败",
                                                e);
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

    /**
     * Reloads both DAOs, deletes the row by id and removes the matching entry from list. If the
     * removed row was the newest one, so index equals the new size, the conversation summary gets
     * the new last chat's text and time. Example: size 5, delete index 4, size becomes 4, 4 equals
     * 4, so the summary is updated. newMsgTime is reset to the last remaining row, or to now when
     * the list is empty.
     */
    private void deleteMsgFromLocal(String _messageId) {
        try {
            chatDao = getHelper().getChatDao();
            convDao = getHelper().getConversationDao();

            chatDao.executeRaw("delete from t_m_chat where id=?", _messageId);

            // If no list item has this id, index stays -1 and nothing is removed from the list.
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                Chat chat = list.get(i);
                if (chat.getId().equals(_messageId)) {
                    index = i;
                }
            }

            if (index >= 0) {
                list.remove(index);
            }

            if (list.size() > 0) {
                newMsgTime = list.get(list.size() - 1).getTimeStamp();
                Chat chat = list.get(list.size() - 1);
                if (index == list.size()) {
                    String content = new Message.Body(chat.getContent()).getText();
                    convDao.executeRaw(
                            "update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
                            content, chat.getTimeStamp() + "", chat.getChatterId());
                }
            } else {
                newMsgTime = System.currentTimeMillis();
            }

            dialogAdapter.notifyDataSetChanged();
            emptyLayout.setVisibility(View.GONE);
            MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on unread chats. It sends a setMessageRead command over XMPP with no callback and
     * marks the chat locally at once, without waiting for a reply.
     */
    private void dealChatFromNet(final Chat chat) {
        if (!chat.isDeal()) {
            Command command = new Command();
            command.setMethod("setMessageRead");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageId", chat.getId());
            command.setParams(params);
            XMPPManager.getInstance().sendCommand(command, null);

            dealChatFromLocal(chat);
        }
    }

    /**
     * Loads the DAO if no task has loaded it yet. update writes by id, so the row must already
     * exist in the table. The summary is refreshed so the conversation's unread state reflects the
     * change.
     */
    private void dealChatFromLocal(Chat chat) {
        if (chatDao == null) {
            try {
                chatDao = getHelper().getChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        chat.setDeal(true);
        try {
            chatDao.update(chat);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dialogAdapter.notifyDataSetChanged();

        MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
    }

    /**
     * Filled by httpQueryBox. While it is empty, every box-app tap asks the server for the package
     * name, and the answer is not stored here.
     */
    private String boxPackageName = "";

    /**
     * Marks the chat read first, then opens the box's mini app. It uses the cached package when
     * there is one. Otherwise it requests box info under the chatter's Address path; that reply
     * also sets read-all visibility. A reply without im_box_appName passes "" on, which finds no
     * component and shows the not-installed toast.
     */
    private void openAppMsg(final Chat chat) {
        dealChatFromNet(chat);

        if (boxPackageName != null && boxPackageName.length() > 0) {
            openAppMsg(chat, boxPackageName);
        } else {
            RequestParams params = new RequestParams();

            SeuHttpClient.getClient().post(
                    Urls.Msg_Box_App_URL
                            + new Address(chat.getChatterId()).getPath(), params,
                    new SudyJsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (response != null) {
                                try {
                                    if (response.getString("result").equals("1")) {
                                        JSONObject attr = response.getJSONObject("data")
                                                .getJSONObject("attributes");
                                        String appPackageName = "";
                                        if (attr.has("im_box_appName")) {
                                            appPackageName = attr.getString("im_box_appName");
                                        }
                                        if (attr.has("im_box_showReadALLBtn")) {
                                            if (attr.getString("im_box_showReadALLBtn").equals("1")) {
                                                rightll.setVisibility(View.VISIBLE);
                                            } else {
                                                rightll.setVisibility(View.GONE);
                                            }
                                        }
                                        openAppMsg(chat, appPackageName);
                                    } else {
                                        SeuLogUtil.error(LoginActivity.class.getName(),
                                                response.getString("reason"));
                                    }
                                } catch (JSONException e) {
                                    SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败",
                                            e);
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
     * Picks the first MessageComponent whose package and bizType match the chat, then the MicroApp
     * with that package. A missing component, a missing app or app state 0 shows "相应应用未安装" (app
     * not installed). Otherwise the app object gets the component's entrance URL, action bar and
     * orientation settings plus the IM parameters, and AppOperationUtil opens it. recvBoxId is
     * always sent empty.
     */
    private void openAppMsg(Chat chat, String boxPackageName) {
        try {
            Dao<MessageComponent, Long> msgComponentDao = getHelper().getMsgComponentDao();
            Dao<MicroApp, Long> appDao = getHelper().getMicroAppDao();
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
                if (app != null && app.getState() != 0) {
                    User user = SeuMobileUtil.getCurrentUser();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("iportal.im.imid", chat.getId());
                    params.put("iportal.im.recvUid", user == null ? "" : user.getId() + "");
                    params.put("iportal.im.recvUxid", user == null ? "" : user.getUxid() + "");
                    params.put("iportal.im.recvBoxId", "");
                    params.put("ucp_sendMsgId", chat.getImAttrbutes("ucp_sendMsgId"));

                    app.setMainUrl(msgComponent.getEntrance());
                    app.setHideActionbar(msgComponent.getHideActionbar());
                    app.setOrientation(msgComponent.getOrientation());
                    app.setChatParams(params);

                    AppOperationUtil operationUtil = new AppOperationUtil(this);
                    operationUtil.openAppMethod(app,
                            this);

                } else {
                    Toast.makeText(getApplicationContext(), "相应应用未安装", Toast.LENGTH_SHORT).show();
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
     * Runs only for targets without the "u:" prefix. The reply sets boxPackageName and shows or
     * hides the read-all button. A null reply or a result other than "1" changes nothing.
     */
    private void httpQueryBox() {
        if (!targetId.startsWith("u:")) {
            RequestParams params = new RequestParams();
            params.put("boxId", new Address(targetId).getPath());
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.GET_BOX_INFO_URL, params, new SudyJsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.getString("result").equals("1")) {
                            JSONObject attr = response.getJSONObject("data")
                                    .getJSONObject("attributes");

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
                    } catch (JSONException e) {
                        SeuLogUtil
                                .error(LoginActivity.class.getName(), "解析json数据失败",
                                        e);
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
     * Asks the server to mark every message in this pair read. Only a "1" result updates the local
     * table rows and the in-memory list. Both are needed because the queried rows are separate
     * objects from those held in list. A failure leaves everything unread.
     */
    private void httpReadMessage() {
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);

        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SET_MESSAGE_READ_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        List<Chat> chats = new ArrayList<Chat>();
                        try {
                            chatDao = getHelper().getChatDao();
                            QueryBuilder<Chat, String> builder = chatDao
                                    .queryBuilder();
                            builder.where().eq("myId", userId).and()
                                    .eq("chatterId", targetId);
                            chats = builder.query();
                            for (Chat chat : chats) {
                                if (!chat.isDeal()) {
                                    chat.setDeal(true);
                                    chatDao.update(chat);
                                }
                            }
                            MessageSaveUtil.updateCurrentConversation(
                                    userId, targetId, getApplicationContext());

                            for (Chat chat : list) {
                                chat.setDeal(true);
                            }
                            dialogAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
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
     * Stores a server page off the UI thread. params[0] is the chat list and params[1] the anchor
     * id. The anchor is returned even when insertion throws, so a reread always follows.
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
            // An anchor equal to messageId means the fetch extended the oldest loaded page,
            // including the first load where both are "", so the normal page read repeats.
            // Otherwise the fetch came from the poll for an older gap, and the whole shown range
            // is reloaded.
            if (result.equals(messageId)) {
                new MyReadChatTask().execute();
            } else {
                new BackReadChatTask().execute();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Reads at most PageSize chats for this pair strictly older than lastMsgTime, newest first. An
     * exception yields an empty list.
     */
    class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao
                        .queryBuilder();
                builder.limit(Long.valueOf(SettingManager.PageSize));
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", lastMsgTime).and()
                        .eq("myId", userId).and()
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
            // The page is shown as final right after a server fetch, when offline, or when a full
            // local page exists after an earlier page set messageId. Otherwise, on a first load or
            // a short local page while online, the rows are shown and a server page is requested.
            // Example: the first online load with 7 rows stores length 7, shows them and fetches
            // with anchor "".
            if (useNetMethod
                    || !NetWorkHelper.isNetworkAvailable(getApplicationContext())
                    || (chats.size() >= SettingManager.PageSize && !messageId.equals(""))) {

                if (useNetMethod) {
                    // Removes the rows that the pre-fetch read prepended, since lastMsgTime did
                    // not move and this read returns them again. Example: length 7 means the first
                    // 7 list entries are removed before the new page is prepended.
                    for (int i = 0; i < length; i++) {
                        if (list.size() > 0) {
                            list.remove(0);
                        }
                    }
                }

                handlerChats(chats);

                String[] ids = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    ids[i] = new Address(list.get(i).getChatterId()).getPath();
                }

                // After a non-empty page, lastMsgTime and messageId follow its oldest chat, which
                // is the last element because of the descending order. newMsgTime follows the
                // newest row in list. An empty page leaves lastMsgTime at the current time.
                lastMsgTime = System.currentTimeMillis();
                if (chats != null && chats.size() > 0 && list != null
                        && list.size() > 0) {
                    lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                    messageId = chats.get(chats.size() - 1).getId();
                    newMsgTime = list.get(list.size() - 1).getTimeStamp();
                }

            } else {
                // Remembers how many rows this read showed so the read after the server page can
                // remove them.
                length = chats.size();
                handlerChats(chats);
                getMsgDataFromNet(messageId);
            }
            super.onPostExecute(chats);
        }
    }

    /**
     * Reads every chat for this pair newer than newMsgTime, oldest first and with no limit, to
     * append messages that arrived while paused.
     */
    class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao
                        .queryBuilder();
                builder.orderBy("timeStamp", true);
                builder.where().gt("timeStamp", newMsgTime).and()
                        .eq("myId", userId).and()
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

            for (Chat chat : chats) {
                list.add(chat);
            }
            if (list != null && list.size() > 0) {
                newMsgTime = list.get(list.size() - 1).getTimeStamp();
            }
            // Appended rows should not trigger the prepend offset in render. With isLastRow still
            // true the view jumps to the bottom.
            needToPosition = false;
            if (chats.size() != 0) {
                render();
            }
            super.onPostExecute(chats);
        }

    }

    /**
     * 网络数据入库后，按当前列表条数重新从本地读取
     */
    class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao
                        .queryBuilder();
                long pageSize = list.size();
                builder.limit(Long.valueOf(pageSize));
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", System.currentTimeMillis()).and()
                        .eq("myId", userId).and()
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
            // The list is cleared before the result is checked, so an empty result leaves an empty
            // screen with pull-to-load disabled.
            list.clear();
            emptyLayout.setVisibility(View.GONE);
            if (chats.size() != 0) {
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
                super.onPostExecute(chats);
            } else {
                listView.setSelection(0);
                dialogAdapter.notifyDataSetChanged();
                listView.setPullLoadMoreEnable(false);
                listView.stopLoadMore();
            }
        }

    }

    /**
     * Row view references kept in each row's tag so recycled rows skip findViewById.
     */
    class Holder {
        public LinearLayout timeLayout;
        public TextView timeView;
        public LinearLayout contentLayout;
        public ImageView layoutBg;
        public TextView contentText;
        public ImageView unreadView;
    }

    /**
     * The list handed to the constructor is used directly, and the row position serves as the item
     * id.
     */
    class DialogAdapter extends BaseAdapter {

        private Context ctx;
        private LayoutInflater mInflater;
        private List<Chat> chatList = new ArrayList<Chat>();
        private SmileyParser parser;

        public DialogAdapter(Context _ctx, List<Chat> _list, SmileyParser _parser) {
            ctx = _ctx;
            chatList = _list;
            parser = _parser;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return chatList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int arg0, View convertView, ViewGroup parent) {
            View v = null;
            Holder holder;

            final Chat item = (Chat) getItem(arg0);
            // Offers "复制消息内容" (copy content) and "删除消息" (delete message). Content types 1 and 4
            // get a toast and an empty clipboard instead of text. Other types copy the
            // Message.Body text. Delivery status 1 or 3 deletes locally only. Any other status
            // goes through the server.
            final View.OnLongClickListener onlongLis = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("操作");
                    builder.setSingleChoiceItems(new String[] { "复制消息内容", "删除消息" }, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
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

                                        if (item.getDeliverStatus() == 3) {
                                            deleteMsgFromLocal(item.getId());
                                        } else if (item.getDeliverStatus() == 1) {
                                            deleteMsgFromLocal(item.getId());
                                        } else if (item.getDeliverStatus() == 2) {
                                            deleteMsgFromNet(item.getId());
                                        } else {
                                            deleteMsgFromNet(item.getId());
                                        }

                                    }
                                    dialog.dismiss(); // 关闭dialog
                                }
                            });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show(); // 显示对话框
                    return true;
                }
            };

            // A recycled row reuses its holder; a new one inflates the layout and fills the holder
            // before the shared code below.
            if (convertView != null) {
                v = convertView;
                holder = (Holder) v.getTag();
            } else {
                holder = new Holder();

                v = mInflater.inflate(R.layout.item_dialog_msg_component, parent, false);

                holder.timeLayout = (LinearLayout) v.findViewById(R.id.msg_compon_time_layout);
                holder.timeView = (TextView) v.findViewById(R.id.msg_compon_time);
                holder.contentLayout = (LinearLayout) v.findViewById(R.id.msg_compon_layout);
                holder.layoutBg = (ImageView) v.findViewById(R.id.msg_compon_bg);
                holder.contentText = (TextView) v.findViewById(R.id.msg_compon_content);
                holder.unreadView = (ImageView) v.findViewById(R.id.msg_compon_unread);
            }

            // Row 0 always shows its time. Below it, time headers are handled only for "b:"
            // targets, where a header shows when the previous row falls on another day per
            // DateUtil.
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));
            if (arg0 == 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long currentTime = item.getTimeStamp();
                long lastTime = ((Chat) getItem(arg0 - 1)).getTimeStamp();
                if (targetId.startsWith("b:")) {
                    if (!DateUtil.isInOneDay(lastTime, currentTime)) {
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.timeLayout.setVisibility(View.GONE);
                    }
                }
            }

            // Rows not yet handled show the unread mark and the unread background color.
            if (item.isDeal()) {
                holder.unreadView.setVisibility(View.GONE);
                holder.layoutBg.setBackgroundColor(getResources().getColor(R.color.dialog_msg_com_read));
            } else {
                holder.unreadView.setVisibility(View.VISIBLE);
                holder.layoutBg.setBackgroundColor(getResources().getColor(R.color.dialog_msg_com_unread));
            }

            // Parsed text of length 0 or 1 is padded with four leading spaces.
            String content = new Message.Body(item.getContent()).getText();
            holder.contentText.setText(parser.replace(content).length() > 1 ? parser.replace(content)
                    : "    " + parser.replace(content));
            holder.contentLayout.setOnLongClickListener(onlongLis);
            // imVersion 1 chats of message type "3" open their link, open the box app for "b:"
            // targets other than "b:0", or get no tap. Every other imVersion 1 chat is only marked
            // read on tap.
            if (item.getImVersion() == 1) {
                if(item.getImMsgtype().equals("3")) {
                    if (item.getLinkUrl() != null && !item.getLinkUrl().equals("")
                            && !item.getLinkUrl().equals("null")) {
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dealChatFromNet(item);
                                User user = SeuMobileUtil.getCurrentUser();
                                // The IM parameters are joined with "&" when the link already has
                                // a query, else with "?". Example: "page?x=1" becomes
                                // "page?x=1&iportal.im.imid=…". A missing user sends empty id
                                // values.
                                String urlParam = "iportal.im.imid=" + item.getId()
                                        + "&iportal.im.recvUid=" + (user == null ? "" : user.getId())
                                        + "&iportal.im.recvUxid=" + (user == null ? "" : user.getUxid())
                                        + "&iportal.im.recvBoxId="
                                        + "&ucp_sendMsgId=" + item.getImAttrbutes("ucp_sendMsgId");
                                String linkUrl;
                                linkUrl = item.getLinkUrl();
                                if(linkUrl.indexOf("?")!=-1){
                                    linkUrl+= "&" + urlParam;
                                }else{
                                    linkUrl+= "?" + urlParam;
                                }
                                Intent intent = new Intent(DialogMsgComponentActivity.this, HtmlAppActivity.class);
                                intent.putExtra("appUrl", linkUrl);
                                intent.putExtra("appName", item.getChatterName());
                                startActivity(intent);
                            }
                        });
                    } else if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                openAppMsg(item);
                            }
                        });
                    } else {
                        // A recycled row must not keep the previous message's tap.
                        holder.contentLayout.setOnClickListener(null);
                    }
                } else {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dealChatFromNet(item);
                        }
                    });
                }
            } else {
                // Chats from other versions open a non-empty link that is not "null" as-is,
                // without extra parameters. Otherwise appHandle 1 in a box other than "b:0" opens
                // the box app, and every remaining case only marks the chat read.
                if (item.getLinkUrl() != null && !item.getLinkUrl().equals("")
                        && !item.getLinkUrl().equals("null")) {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dealChatFromNet(item);
                            Intent intent = new Intent(DialogMsgComponentActivity.this, HtmlAppActivity.class);
                            intent.putExtra("appUrl", item.getLinkUrl());
                            intent.putExtra("appName", item.getChatterName());
                            startActivity(intent);
                        }
                    });
                } else if (item.getAppHandle() == 1) {
                    if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                openAppMsg(item);
                            }
                        });
                    } else {
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dealChatFromNet(item);
                            }
                        });
                    }
                } else {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dealChatFromNet(item);
                        }
                    });
                }
            }

            // The holder is attached on every call, which is harmless for recycled rows and
            // required for newly inflated ones.
            v.setTag(holder);
            return v;
        }
    }

    /**
     * Saves the static login flag so it survives process recreation; onRestoreInstanceState writes
     * it back.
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
    }

    /**
     * With both references null, the runnable already posted returns at its null check and posts
     * nothing more. Polling is scheduled only in onCreate, so it does not restart on a later
     * resume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        r = null;
        handler = null;
    }
}
