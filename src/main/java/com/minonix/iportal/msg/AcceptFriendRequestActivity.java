/*
 * Screen for accepting a friend request: it reads the requester's details from the intent extras
 * and shows their avatar and name, then lets the user pick a group and a remark before confirming.
 * On creation it fetches the friend list over HTTP and stores the groups and friends through
 * insertDataToDb. querySystemGroup then preselects group -1, labels the group field and makes that
 * field open MsgGroupManageActivity for result 3007. Confirming sends an acceptAddFriend command
 * over XMPP; on success the matching Chat row is marked, insertFriendToDb saves the returned
 * friend, and DialogRequestActivity is brought to the front. The friend-list version lives in
 * shared preferences under a key prefixed with the logged-in userId.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptFriendRequestActivity extends SherlockActivity {

    private String fromUserId;
    private String fromUserName;
    private TextView userNameTextView;
    private TextView goupNameTextView;
    private String targetNoteName;
    private String targetCategoryId;
    private EditText remarkTextView;
    private ImageView iconImage;
    /**
     * Id of the Chat row for the request message; it is sent as messageId and used to mark that
     * row once the accept succeeds.
     */
    private String chatId;

    /**
     * Group chosen by the accepting user and sent as categoryId; it stays 0 until querySystemGroup
     * finds group -1 or onActivityResult delivers a pick.
     */
    private long groupId = 0l;
    /**
     * Owner of the stored groups and friends and the prefix of the version key; it stays 0 until
     * it is read from the login_user preference. For example, user 42 gives the key
     * "42friend_list_version".
     */
    private long userId = 0l;

    private DBHelper dbHelper;
    private Dao<Chat, String> chatDao;
    private Dao<Friend, Long> friendDao;
    private Dao<Group, Long> groupDao;
    private String groupName;
    /**
     * Cleared when a confirm is sent and set again in both response callbacks, so further taps are
     * ignored while one command is pending.
     */
    private boolean clickable = true; // 多次点击问题

    /**
     * Fetches the shared helper once for this activity and reuses it for every DAO lookup below.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    private void loadLaoutViews() {
        iconImage = (ImageView) findViewById(R.id.user_icon);
        userNameTextView = (TextView) findViewById(R.id.user_name);
        remarkTextView = (EditText) findViewById(R.id.user_remark);
        goupNameTextView = (TextView) findViewById(R.id.user_group);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_friendadd_done);
        initActionBar();
        loadLaoutViews();
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // All extras are read in one try, and get(...).toString() throws on a missing key. So a
        // missing fromUserName, for example, also leaves targetNoteName, targetCategoryId and
        // chatId null; the error is only logged.
        try { // 传递参数
            fromUserId = bundle.get("fromUserId").toString().trim();
            fromUserName = bundle.get("fromUserName").toString().trim();
            targetNoteName = bundle.get("targetNoteName").toString().trim();

            targetCategoryId = bundle.getString("targetCategoryId");
            chatId = bundle.getString("chatId");
        } catch (Exception e) {
            SeuLogUtil.error(SeuUtil.SUDY_TAG, e.getMessage() + "：参数传输出错！");
        }

        ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(),
                iconImage);// 头像
        // The fetch runs asynchronously; the group label and its click listener are set only when
        // the fetch reaches querySystemGroup.
        getFriendListFromNet();
        userNameTextView.setText(fromUserName);
    }

    /**
     * 初始化actionBar
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        // The right-hand text button is the confirm action handled by rightListener.
        builder.rightTextViewOptions("完成", 0);
        // 设置背景图片
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView view = new SeuActionBarView(this, null);
        view.init(builder);
        CommonActionBar actionBar = CommonActionBar.getInstance();
        actionBar.setActionBar(this, view, getResources().getDrawable(R.drawable.actionbar_bg_msg));
    }

    private View.OnClickListener backListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Going back only finishes this screen; the request stays unanswered.
            startMsgFriendAddDoneActivity();
        }
    };
    /**
     * 完成添加好友
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The 8-character limit counts the trimmed remark, for example "abcdefghi" has 9 and
            // is refused, but the untrimmed text is what gets sent as noteName.
            if (remarkTextView.getText().toString().trim().length() > 8) {
                Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
            } else {
                if (clickable) {
                    // Cleared before sending so that a second tap during the round trip does
                    // nothing.
                    clickable = false;
                    Command cmd = new Command();
                    cmd.setMethod("acceptAddFriend");
                    Map<String, Object> mapStr = new HashMap<String, Object>();
                    mapStr.put("targetUserId", fromUserId);
                    mapStr.put("targetCategoryId", targetCategoryId); // 请求添加时的分组
                    mapStr.put("targetNoteName", targetNoteName); // 请求添加时的备注

                    // categoryId is groupId: -1 when the system group was found, otherwise 0
                    // unless the user picked a group.
                    mapStr.put("categoryId", groupId); // 同意方选择的分组信息
                    mapStr.put("messageId", chatId); // 对应的消息Id
                    mapStr.put("noteName", remarkTextView.getText().toString());
                    cmd.setParams(mapStr);
                    IQResponseHandler responseHandler = new IQResponseHandler() {

                        @Override
                        protected void success(String str) {
                            clickable = true;
                            try {
                                // A refused accept leaves the request as it was; insertFriendToDb
                                // shows the reason.
                                if (!new JSONObject(str).getString("result").equals("1")) {
                                    insertFriendToDb(str);
                                    return;
                                }
                                // The request message is marked as handled. Version-1 messages of
                                // subtype im_friendVerify get verify state "1", and messages of
                                // other versions get subtype "1"; a Chat that is not found is
                                // skipped.
                                chatDao = getHelper().getChatDao();
                                Chat chat = chatDao.queryForId(chatId);
                                if(chat != null){
                                    if(chat.getImVersion() == 1){
                                        if(chat.getImSysSubtype().equals("im_friendVerify")){
                                            //表示已经通过验证
                                            chat.setImFriendVerifyState("1");
                                        }
                                    }else{
                                        chat.setSubtype("1");
                                    }
                                    chatDao.update(chat);
                                }
                            } catch (SQLException | JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getApplicationContext(), "你们已经成为好友", 0).show();
                            //添加好友操作，将好友插入数据库
                            insertFriendToDb(str);
                            //返回到消息界面
                            Intent intent = new Intent(AcceptFriendRequestActivity.this, DialogRequestActivity.class);
                            // 2个添加标志一起保证当前activity(通知)的任务栈清空
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // With CLEAR_TOP plus SINGLE_TOP, an existing DialogRequestActivity in
                            // the task has every activity above it finished, this screen included,
                            // and gets the intent in onNewIntent instead of being recreated.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        @Override
                        protected void failure(int errCode, String errMsg) {
                            Toast.makeText(getApplicationContext(), "好友请求同意失败", 0).show();
                            clickable = true;
                        }
                    };
                    // The response arrives later through responseHandler.
                    XMPPManager.getInstance().sendCommand(cmd, responseHandler);
                }
            }

        }
    };

    /**
     * 关闭当前界面
     */
    private void startMsgFriendAddDoneActivity() {
        finish();
    }

    /**
     * Handles the accept response. With result "1" and a non-empty data value, it raises the
     * stored friend-list version by one and saves the single friend through insertDataToDb. Any
     * other result shows the server's reason as a toast. An empty data value leaves both the
     * version and the database untouched.
     */
    private void insertFriendToDb(String insertData) {
        // 从xml中获取user信息
        String user_from_xml = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");

        // login_user holds JSON with a userId and is parsed only when it is non-empty and not "0";
        // otherwise userId keeps its previous value.
        if ((user_from_xml != null) && (user_from_xml.length() > 0) && !user_from_xml.equals("0")) {
            JSONObject userJson;
            try {
                userJson = new JSONObject(user_from_xml);
                userId = Long.parseLong(userJson.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String newFriendListVerstion = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), userId
                + "friend_list_version"); // 拿到xml中好友列表的version
        if (newFriendListVerstion.equals("")) {
            newFriendListVerstion = "0";
        }
        // An unset version counts as 0, so a stored "5" becomes "6" and an empty one becomes "1";
        // the new value is written only when a friend is saved.
        String newVerstion = (Integer.parseInt(newFriendListVerstion) + 1) + "";
        JSONObject inputJson;
        try {
            inputJson = new JSONObject(insertData);
            if (inputJson != null) {
                String result = inputJson.getString("result");
                if (result.equals("1")) {
                    // 返回的数据为空即为好友列表数据没有发生任何更改，所以无需做插入操作
                    String insertFriend = inputJson.get("data").toString();
                    if ((insertFriend == null) || insertFriend.equals("")) {
                    } else if (insertFriend != null) {
                        // 获取返回的data结果
                        // 将加一后的version保存到xml中
                        SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), userId
                                + "friend_list_version", newVerstion);
                        JSONObject friendData = inputJson.getJSONObject("data"); // 因为新增的好友只有一个所以在这里没有用数组来接收
                        Friend friend = new Friend();
                        // Every field read with get or getString must be present. A missing one
                        // throws JSONException, which is caught below after the new version has
                        // already been stored.
                        friend.setId(Long.parseLong(friendData.get("id").toString()));
                        friend.setUserId(Long.parseLong(friendData.get("userId").toString()));
                        friend.setLoginName(friendData.getString("loginName"));
                        friend.setIconUrl(friendData.getString("iconUrl"));
                        // Only "1" counts as having a photo; any other value is false.
                        if ((friendData.getString("hasPhoto") != null)
                                && (friendData.getString("hasPhoto").equals("1"))) {
                            friend.setHasPhoto(true);
                        } else {
                            friend.setHasPhoto(false);
                        }
                        friend.setSex(friendData.getString("sex"));// 插入性别
                        friend.setMobilePhone(friendData.getString("mobilePhone"));
                        friend.setTelephone(friendData.getString("telePhone"));
                        friend.setEmail(friendData.getString("email"));
                        friend.setPinyin(friendData.getString("pinyin"));
                        String remarkStr = friendData.getString("noteName");
                        if ((remarkStr == null) || remarkStr.equals("")) {
                            friend.setRemark("");
                        } else {
                            friend.setRemark(remarkStr);
                        }
                        friend.setUserName(friendData.getString("userName"));
                        friend.setGroupId(Long.parseLong(friendData.getString("groupId")));
                        friend.setOwnerId(userId); // 主人Id！
                        // field4 and isActivated are optional and default to "" and false.
                        friend.setField4(friendData.has("field4") ? friendData.getString("field4") : "");

                        if (friendData.has("isActivated") ? friendData.getString("isActivated").equals("1") : false) {
                            friend.setActivated(true);
                        } else {
                            friend.setActivated(false);
                        }

                        List<Friend> friendList = new ArrayList<Friend>();
                        friendList.add(friend);
                        // Groups are passed as null, so only the friend row is written;
                        // insertDataToDb then refreshes the group label.
                        insertDataToDb(friendList, null);
                    }
                } else {
                    String reason = inputJson.getString("reason");
                    Toast.makeText(getApplicationContext(), reason, 0).show();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3007 is the request code used by the group label's click listener.
        if (resultCode == RESULT_OK && requestCode == 3007) {
            if (data != null) {
                // Each extra is applied only when present, so a result without groupName keeps the
                // old label.
                if (data.getExtras().get("groupId") != null) {
                    groupId = Long.parseLong(data.getExtras().get("groupId").toString());
                }
                if (data.getExtras().get("groupName") != null) {
                    groupName = data.getExtras().get("groupName").toString();
                    goupNameTextView.setText(groupName);
                }
            }

        }
    }

    private void getFriendListFromNet() {
        // Cleared here and set again in querySystemGroup. That method is reached on a request
        // failure, on any result other than "1", and after insertDataToDb succeeds. A parse error
        // leaves this flag false and the group label without a listener.
        MsgGroupManageActivity.initDone = false;

        // 从xml中获取user信息
        String user_from_xml = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");

        if ((user_from_xml != null) && (user_from_xml.length() > 0) && !user_from_xml.equals("0")) {
            JSONObject userJson;
            try {
                userJson = new JSONObject(user_from_xml);
                userId = Long.parseLong(userJson.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String newFriendListVerstion = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), userId
                + "friend_list_version"); // 拿到xml中好友列表的version
        RequestParams params = new RequestParams();
        // The stored version is sent only when one exists.
        if ((newFriendListVerstion != null) && !newFriendListVerstion.equals("")) {
            params.put("version", newFriendListVerstion);
        }

        params.setNeedLogin(true);
        // 从网络获取用户的好友列表
        SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {

            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            // The server's version replaces the stored one before the groups are
                            // parsed.
                            String version = response.getString("version");
                            // 将返回的version保存到xml中
                            SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), userId
                                    + "friend_list_version", version);
                            List<Group> groupList = new ArrayList<Group>(); // 保存所有分组
                            List<Friend> friendList = new ArrayList<Friend>(); // 保存每个分组下面的好友列表数据
                            // data is an array of groups, each holding a friends array. Each
                            // friend takes its groupId from the enclosing group, and every group
                            // gets sort 0 and the current userId as owner.
                            JSONArray dataArray = response.getJSONArray("data"); // group分组的JSONArray
                            Group group = null;
                            Friend friend = null;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject groupData = dataArray.getJSONObject(i); // 获取每个分组的信息
                                group = new Group();
                                group.setId(Long.parseLong(groupData.get("id").toString()));
                                group.setName(groupData.getString("name"));
                                group.setSort(0);// 排序先统一
                                if ((groupData.getString("isSystem") != null)
                                        && (groupData.getString("isSystem").equals("1"))) {
                                    group.setSystem(true);
                                } else {
                                    group.setSystem(false);
                                }
                                if ((groupData.getString("isBlackList") != null)
                                        && (groupData.getString("isBlackList").equals("1"))) {
                                    group.setBlackList(true);
                                } else {
                                    group.setBlackList(false);
                                }
                                group.setOwnerId(userId);

                                groupList.add(group);
                                JSONArray friendDataArray = groupData.getJSONArray("friends"); // 好友信息JSONArray，记住groud_id
                                for (int j = 0; j < friendDataArray.length(); j++) {
                                    JSONObject friendData = friendDataArray.getJSONObject(j);
                                    friend = new Friend();
                                    friend.setId(Long.parseLong(friendData.get("id").toString()));
                                    friend.setUserId(Long.parseLong(friendData.get("userId").toString()));
                                    friend.setLoginName(friendData.getString("loginName"));

                                    if ((friendData.getString("hasPhoto") != null)
                                            && (friendData.getString("hasPhoto").equals("1"))) {
                                        friend.setHasPhoto(true);
                                    } else {
                                        friend.setHasPhoto(false);
                                    }
                                    friend.setMobilePhone(friendData.getString("mobilePhone"));
                                    friend.setTelephone(friendData.getString("telePhone"));
                                    friend.setEmail(friendData.getString("email"));
                                    friend.setPinyin(friendData.getString("pinyin"));
                                    String remarkStr = friendData.getString("noteName");
                                    if ((remarkStr == null) || remarkStr.equals("")) {
                                        friend.setRemark("");
                                    } else {
                                        friend.setRemark(remarkStr);
                                    }
                                    if (friendData.has("isActivated") ? friendData.getString("isActivated").equals("1")
                                            : false) {
                                        friend.setActivated(true);
                                    } else {
                                        friend.setActivated(false);
                                    }
                                    friend.setUserName(friendData.getString("userName"));
                                    friend.setGroupId(Long.parseLong(groupData.get("id").toString()));
                                    friend.setOwnerId(userId); // 主人Id！
                                    friendList.add(friend);
                                }
                            }
                            insertDataToDb(friendList, groupList);
                        } else if (result.equals("-1")) {
                            querySystemGroup();
                        } else {
                            querySystemGroup();
                            SeuLogUtil.error(SeuUtil.SUDY_TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(SeuUtil.SUDY_TAG, "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request still prepares the group field from whatever is already stored.
                querySystemGroup();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });

    }

    /**
     * 向数据库插入数据
     */
    void insertDataToDb(List<Friend> friendList, List<Group> groupList) {
        dbHelper = getHelper();
        try {
            friendDao = dbHelper.getFriendDao();
            groupDao = dbHelper.getGroupDao();
            if (groupList != null) {
                for (Group g : groupList) {
                    groupDao.createOrUpdate(g);
                }
            }

            if (friendList != null) {
                for (Friend f : friendList) {
                    friendDao.createOrUpdate(f);
                }
            }
            querySystemGroup();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group id -1 is treated as the default choice: when that row exists, its name and id are
     * taken. Without it, groupName and groupId keep their earlier values.
     */
    void querySystemGroup() {
        try {
            groupDao = getHelper().getGroupDao();
            Group systemGroup = groupDao.queryForId(-1l);
            if (systemGroup != null) {
                groupName = systemGroup.getName();
                groupId = -1l;
            }
            goupNameTextView.setText(groupName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        MsgGroupManageActivity.initDone = true;
        // The listener is installed only here, so the group cannot be chosen before the first
        // call; needBlack "0" is passed on to MsgGroupManageActivity.
        goupNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AcceptFriendRequestActivity.this, MsgGroupManageActivity.class);
                intent.putExtra("needBlack", "0");// 表示不需要在选项中加入"黑名单"
                startActivityForResult(intent, 3007);
            }
        });
    }

    @Override
    protected void onPause() {
        // Image loading is paused while the screen is not in the foreground and is resumed in
        // onResume.
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume();
        super.onResume();
    }

}
