/*
 * Screen for composing a group message: the user picks receivers, optionally ticks delivery
 * channels fetched from the server, types the content and posts it. Receivers live in the static
 * list GroupMessageSelectReceiverActivity.dataOption, shared with the picker screen that fills it;
 * this activity reads it, renders it, deletes from it and clears it on exit. onCreate builds the
 * views, reads the intent extras, seeds the list for a "sendAgain" start, then fetches the
 * channels, and only a successful channel reply attaches the send handler. A sent message is
 * stored in the local database before control returns to GroupMessageActivity.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout.GroupMessageReceiverDeleteListener;
import com.minonix.iportal.view.GroupMessageReceiverTipLayout;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the shared receiver list, the activity depends on
 * GroupMessageSelectRolesActivity.currentDept for the sending identity whenever it was not started
 * as "sendAgain".
 */
public class GroupMessageEditContentActivity extends SherlockActivity {
	private ImageView selectMailBtn;
	private ImageView selectShortMsgBtn;
	private ImageView addReceiverView;
	private ImageView addReceiverViewToo;
	private TextView sendMessageTxt;
	private TextView receiverEndView;
	private EditText messageContentTxt;
	private FixGridLayout receiverLayout;
	private LinearLayout mailLayout;
	private LinearLayout shortMsgLayout;
	private LinearLayout cascadeLayout;
	private LinearLayout nodataReceiversLayout;
	private LinearLayout receiversLayout;
	/**
	 * Trimmed editor text, captured when send is pressed and read later by sendGroupMessageNet.
	 */
	private String sendContent = "";
	/**
	 * Send guard; only sendMessageListener clears it, and the network callbacks set it back.
	 */
	private boolean clickable = true;
	/**
	 * 0 when sending as the user, 1 when sending as an organisation; passed to the receiver picker
	 * together with sendId.
	 */
	private int type_send = 0;
	private long sendId = 0;

	private long loginID;
	private String longinName;
	private String receiverItem;// 单个的收信人(如 uc_b:名称 )
	private boolean openCloseState = false; // 收信人列表的开关状态（默认是关闭状态）

	private String receivers, sendAuthor, fromType;
	private static List<ChannelItem> channelList = new ArrayList<ChannelItem>(); // 支持的频道类型

	private DBHelper dbHelper;

	/**
	 * Lazily fetches the shared DBHelper on first use, so later calls reuse the same instance.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Builds the action bar, inflates the layout, caches the views and wires every click handler
	 * except send, which is attached only after the channel fetch succeeds.
	 */
	private void loadView() {
		// 加载ActionBarView
		initActionBar();
		setContentView(R.layout.activity_group_msg_sending);
		// Keeps the keyboard hidden on entry and lets the window resize instead of covering the
		// fields when it opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		selectMailBtn = (ImageView) findViewById(R.id.select_mail_btn);
		selectShortMsgBtn = (ImageView) findViewById(R.id.select_shortmsg_btn);
		sendMessageTxt = (TextView) findViewById(R.id.send_receiver_txtview);
		messageContentTxt = (EditText) findViewById(R.id.group_msg_content);

		mailLayout = (LinearLayout) findViewById(R.id.mail_layout);
		mailLayout.setOnClickListener(selectMailOrShortMsgListener);

		shortMsgLayout = (LinearLayout) findViewById(R.id.short_msg_layout);
		shortMsgLayout.setOnClickListener(selectMailOrShortMsgListener);

		cascadeLayout = (LinearLayout) findViewById(R.id.cascade_layout);

		nodataReceiversLayout = (LinearLayout) findViewById(R.id.nodata_receivers_layout);
		receiversLayout = (LinearLayout) findViewById(R.id.data_receiver_layout);
		addReceiverView = (ImageView) findViewById(R.id.add_receiver_view);
		addReceiverView.setOnClickListener(addReceiverListener);

		addReceiverViewToo = (ImageView) findViewById(R.id.add_receiver_view_too);
		addReceiverViewToo.setOnClickListener(addReceiverListener);

		receiverLayout = (FixGridLayout) findViewById(R.id.reciver_layout_view);
		receiverEndView = (TextView) findViewById(R.id.receiver_end_view);
		nodataReceiversLayout.setOnClickListener(changeStateListener);
		// Focusing the editor collapses the expanded receiver panel back to its one-line summary
		// and marks it closed.
		messageContentTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openCloseState = false;
					nodataReceiversLayout.setVisibility(View.VISIBLE);
					receiversLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Moves focus from the editor to the send text, hides the keyboard for whichever view now has
	 * focus, then exits through exitActivity so the shared receiver list is emptied.
	 */
	@Override
	public void onBackPressed() {
		messageContentTxt.clearFocus();
		sendMessageTxt.requestFocus();
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		exitActivity();
	}

	/**
	 * 3047 is the request code used by addReceiverListener, so only an accepted result from the
	 * receiver picker redraws the receivers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 3047) {
			loadViewReceivers();
		}
	}

	/**
	 * A new intent delivered to a running instance may follow a change in the shared list, so the
	 * receivers are redrawn.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadViewReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// receivers 为 JSON 数组字符串，如 ["uc_u:6", "uc_o:学生处", "uc_g:计算机与科学技术学院"]
	private void initReceiverDataSendAgain() {
		// Appends to dataOption without clearing it first; a malformed JSON string stops the loop,
		// and items already added stay in the list.
		try {
			JSONArray jsonArray = new JSONArray(receivers);
			for (int i = 0; i < jsonArray.length(); i++) {
				String str = jsonArray.getString(i);
				ContactItem item = new ContactItem(str);
				GroupMessageSelectReceiverActivity.dataOption.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: views must exist before receivers are drawn, and fromType and sendAuthor
	 * must be read before getPerChannelFromNet uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		Bundle bundle = null;
		Intent intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
		}
		// Missing extras become empty strings, so fromType is null only when the intent carried no
		// extras at all.
		if (bundle != null) {
			sendAuthor = bundle.getString("sender") != null ? bundle.getString("sender")
					: "";
			receivers = bundle.getString("receivers") != null ? bundle.getString("receivers")
					: "";
			fromType = bundle.getString("fromType") != null ? bundle.getString("fromType")
					: "";
		}
		// The login id and name are later used for a personal sendAuthor and as the domain id of a
		// personal channel query.
		User user = SeuMobileUtil.getCurrentUser();
		loginID = user.getId();
		longinName = user.getUserName();

		// Only a re-send seeds the receiver list from the "receivers" extra; otherwise whatever
		// the shared list already holds is shown.
		if (fromType != null && fromType.equals("sendAgain")) {
			initReceiverDataSendAgain();
		}
		loadViewReceiversInit();

		// Decides the sending identity and asks the server which channels it may use.
		getPerChannelFromNet();
	}

	// 根据已选收信人重建收信人视图
	private void refreshLayout() {
		// Rebuilds the whole receiver area from dataOption, so each call throws away the previous
		// views and listeners.
		receiverLayout.removeAllViews();
		GroupMessageReceiverTipLayout mTipLayout = new GroupMessageReceiverTipLayout(
				this);
		// The tip view is always child 0, so receiver item i sits at child i + 1.
		receiverLayout.addView(mTipLayout);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < GroupMessageSelectReceiverActivity.dataOption.size(); i++) {
			ContactItem item = GroupMessageSelectReceiverActivity.dataOption.get(i);
			GroupMessageReceiverEditLayout mItem = new GroupMessageReceiverEditLayout(
					this);
			// Known type codes get a readable prefix; any other type shows only the name or id.
			String name = "";
			if (item.getType().equals("uc_g")) {
				name = "组:";
			} else if (item.getType().equals("uc_c")) {
				name = "联系人:";
			} else if (item.getType().equals("uc_b")) {
				name = "消息盒:";
			} else if (item.getType().equals("uc_a")) {
				name = "地址簿:";
			}
			// The literal text "null" as a name makes the item show its id in brackets instead,
			// e.g. id 77 gives "(77)" after the prefix.
			if (item.getName().equals("null")) {
				name += "(" + item.getId() + ")";
			} else {
				name += item.getName();
			}
			if (item.isCascade()) { // 是否需要增加级联标记
				name += "(级联)";
			}
			// Each delete listener captures its item's position in dataOption at build time; that
			// stays valid because every delete triggers a full rebuild.
			final int j = i;
			mItem.setNameText(name);
			mItem.setGroupMessageReceiverDeleteListener(new GroupMessageReceiverDeleteListener() {
				@Override
				public void onDelete() {
					// count includes the tip view, so it is one more than the list size, and any
					// captured position passes the check; the list entry at j is removed and
					// refreshLayout redraws from the list.
					int count = receiverLayout.getChildCount();
					if (j < count) {
						receiverLayout.removeViewAt(j);
						GroupMessageSelectReceiverActivity.dataOption.remove(j);
						refreshLayout();
					}
				}
			});
			receiverLayout.addView(mItem);
			sb.append(item.getName() + ",");
		}
		// Names are joined with commas and the trailing comma dropped, e.g. "A," then "A,B,"
		// becomes "A,B"; an empty list shows the template text and forces the panel closed.
		if (sb.length() > 0) {
			receiverEndView.setText(sb.substring(0, sb.length() - 1));
		} else {
			receiverEndView.setText(getResources()
					.getString(R.string.receiver_template));
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
			openCloseState = false;// 状态处理
		}
	}

	/**
	 * First draw on create, which always leaves the panel collapsed whether or not receivers
	 * exist.
	 */
	private void loadViewReceiversInit() {
		if (GroupMessageSelectReceiverActivity.dataOption != null
				&& GroupMessageSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
		} else {
			receiverEndView.setText(getResources().getString(
					R.string.receiver_template));
		}
		nodataReceiversLayout.setVisibility(View.VISIBLE);
		receiversLayout.setVisibility(View.GONE);
		openCloseState = false;// 状态处理
	} 

	/**
	 * Redraw after returning from the picker; unlike the first draw it keeps an open panel open,
	 * and collapses only when the list is empty.
	 */
	private void loadViewReceivers() {
		if (GroupMessageSelectReceiverActivity.dataOption != null
				&& GroupMessageSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
			if (openCloseState) {
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
			} else {
				nodataReceiversLayout.setVisibility(View.VISIBLE);
				receiversLayout.setVisibility(View.GONE);
			}
		} else {
			receiverEndView.setText(getResources().getString(
					R.string.receiver_template));
			openCloseState = false;// 状态处理
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Tapping the collapsed summary expands the list only if there are receivers, and hides the
	 * keyboard so the list has room.
	 */
	private OnClickListener changeStateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (GroupMessageSelectReceiverActivity.dataOption != null
					&& GroupMessageSelectReceiverActivity.dataOption.size() > 0) {
				openCloseState = true;
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
				messageContentTxt.clearFocus();
				sendMessageTxt.requestFocus();
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
				}
			}
		}
	};
	/**
	 * The picker is told the sending identity (sendId and type_send) so it can offer matching
	 * receivers; its result comes back through onActivityResult with code 3047.
	 */
	private OnClickListener addReceiverListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			messageContentTxt.clearFocus();
			sendMessageTxt.requestFocus();
			Intent addReceiverIntent = new Intent(
					GroupMessageEditContentActivity.this,
					GroupMessageSelectReceiverActivity.class);
			addReceiverIntent.putExtra("sendId", sendId);
			addReceiverIntent.putExtra("type_send", type_send);
			startActivityForResult(addReceiverIntent, 3047);
		}
	};
	/**
	 * Checks run in order: receivers present, content not empty, then at most 500 characters after
	 * trimming; only the first failing check shows a message.
	 */
	private OnClickListener sendMessageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendContent = messageContentTxt.getText().toString().trim();
			if (GroupMessageSelectReceiverActivity.dataOption.size() == 0) {
				Toast.makeText(getApplicationContext(), "请选择收信人", Toast.LENGTH_LONG)
						.show();
			} else if ("".equals(sendContent)) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.tip_gmsg_nocontent),
						Toast.LENGTH_LONG).show();
			} else if (sendContent.length() > 500) {
				Toast.makeText(getApplicationContext(), "输入的长度超过最大长度",
						Toast.LENGTH_LONG).show();
			} else {
				// clickable blocks a second send while one request is in flight; a failure or a
				// refused send sets it back to true, since success finishes the activity.
				if (clickable) {
					clickable = false;
					sendGroupMessageNet();
				}
			}
		}
	};

	/**
	 * 点击事件中的监听事件 用户选择是否选择 邮件以及短信 在最后发送信息到服务器端执行
	 */
	private OnClickListener selectMailOrShortMsgListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the selection of the channel with id 2 for the mail row and id 1 for the
			// short message row, changing the matching icon; the flag is read when the message is
			// sent.
			if (v.getId() == R.id.mail_layout) {
				for (ChannelItem item : channelList) {
					if (item.getId() == 2) {
						if (item.isSelect()) {
							selectMailBtn
									.setBackgroundResource(R.drawable.group_msg_not_selected);
							item.setSelect(false);
						} else {
							selectMailBtn
									.setBackgroundResource(R.drawable.group_msg_selected);
							item.setSelect(true);
						}
					}
				}
			}
			if (v.getId() == R.id.short_msg_layout) {
				for (ChannelItem item : channelList) {
					if (item.getId() == 1) {
						if (item.isSelect()) {
							selectShortMsgBtn
									.setBackgroundResource(R.drawable.group_msg_not_selected);
							item.setSelect(false);
						} else {
							selectShortMsgBtn
									.setBackgroundResource(R.drawable.group_msg_selected);
							item.setSelect(true);
						}
					}
				}
			}
		}
	};

	/**
	 * 将所选频道、收信人、内容和发送者提交到服务器进行群发
	 */
	private void sendGroupMessageNet() {
		// Builds one JSON object with the selected channel ids, the encoded receivers, the content
		// and the sender, and posts it as "sendMessage" with act=send and the user's id.
		RequestParams requestParams = new RequestParams();
		JSONObject jobjMessage = new JSONObject();
		JSONArray jarrayChannels = new JSONArray();
		for (ChannelItem item : channelList) {
			if (item.isSelect()) {
				jarrayChannels.put(item.getId());
			}
		}
		try {
			jobjMessage.put("channels", jarrayChannels);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<ContactItem> list = GroupMessageSelectReceiverActivity.dataOption;
		JSONArray jarrayReceivers = new JSONArray();
		for (ContactItem item : list) {
			// 收信人格式为:【类型】:(【id】)【姓名】
			// uc_g:(5055)计算机与科学技术学院
			if (item.getType().equals("email") || item.getType().equals("sms")) {
				// Encoding: email and sms entries are "type:name", others "type:(id)name", and
				// cascade entries gain ":r", e.g. a cascaded group with id 5055 becomes
				// "uc_g:(5055)Name:r".
				receiverItem = item.getType() + ":" + item.getName();
			} else {
				receiverItem = item.getType() + ":(" + item.getId() + ")"
						+ item.getName();
			}
			if (item.isCascade()) { // 是否需要增加级联标记
				receiverItem += ":r";
			}
			jarrayReceivers.put(receiverItem);
		}
		try {
			jobjMessage.put("recipients", jarrayReceivers);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jobjMessage.put("content", sendContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Department department = null;

		// With no extras the sender comes from the currently chosen role: department id -1 yields
		// "uc_u:(loginID)userName", any other yields "uc_o:(deptId)deptName"; otherwise the
		// "sender" extra is sent as given.
		if (fromType == null) {
			department = GroupMessageSelectRolesActivity.currentDept;
		}
		if (department != null) {
			if (department.getId() == -1) {
				// uc_u:(学号)个人
				sendAuthor = "uc_u:(" + loginID + ")" + longinName;
			} else {
				// uc_o:(组织id)组织名
				sendAuthor = "uc_o:(" + department.getId() + ")"
						+ department.getName();
			}
		}
		try {
			jobjMessage.put("sendAuthor", sendAuthor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// setNeedLogin marks the request as one that needs the logged-in session.
		requestParams.put("act", "send");
		requestParams.put("opUserId", loginID);
		requestParams.put("sendMessage", jobjMessage);
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, requestParams,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {
						// A result of "1" means the server accepted the message; its echoed data
						// is copied into a GroupSendMessage and stored locally before leaving.
						if (json != null) {
							try {
								if (json.getString("result").equals("1")) {
									JSONObject jobj = json.getJSONObject("data");
									GroupSendMessage item = new GroupSendMessage();
									item.setId(jobj.get("messageId").toString());
									item.setChannels(jobj.getJSONArray("channels")
											.toString());
									item.setContent(jobj.getString("content"));
									item.setRecipients(jobj.getJSONArray(
											"recipients").toString());
									item.setSendAuthor(jobj.getString("sendAuthor"));
									item.setTimeStamp(jobj.getLong("timeStamp"));
									item.setFromUserId(loginID + "");
									item.setFromUserName(longinName);
									Toast.makeText(getApplicationContext(), "发送成功",
											Toast.LENGTH_SHORT).show();
									try {
										getHelper().getGroupMsgDao()
												.create(item);

										GroupMessageActivity.needRefresh = true; // 前一个Activity数据更新

										Intent contentIntent = new Intent(
												GroupMessageEditContentActivity.this,
												GroupMessageActivity.class);
										// CLEAR_TOP removes the activities above an existing
										// GroupMessageActivity and SINGLE_TOP reuses it rather
										// than creating a new one; needRefresh tells it to reload
										// its list.
										contentIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										contentIntent
												.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(contentIntent);
										setResult(RESULT_OK, contentIntent);
										finish();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} else {
									clickable = true; // a refused send may be tried again
									Toast.makeText(getApplicationContext(), "发送失败",
											Toast.LENGTH_SHORT).show();
									SeuLogUtil
											.error(
													GroupMessageEditContentActivity.class
															.getName(),
													"获取json数据失败");
								}
							} catch (JSONException e) {
								clickable = true; // an unreadable answer may be tried again too
								SeuLogUtil
										.error(
												GroupMessageEditContentActivity.class
														.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, json);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						clickable = true;
					}
				});
	}

	/**
	 * 
	 * @param str
	 *            （uc_u:(123)名称）
	 * @return 123
	 */
	public static String subStr(String str) {
		// Takes the text between the first "(" and the first ")", so "uc_o:(42)Name" yields "42".
		int splitZuoIndex = str.indexOf("(");
		int splitYouIndex = str.indexOf(")");
		return str.substring(splitZuoIndex + 1, splitYouIndex);
	}

	private void getPerChannelFromNet() {
		long tmpSendId;
		int tmpTypeSend;
		// A re-send derives the identity from the stored sender string: "uc_u:(123)Name" gives id
		// 123 and type 0, and any other prefix such as "uc_o" gives type 1.
		if (fromType != null && fromType.equals("sendAgain")) {
			tmpSendId = Long.parseLong(subStr(sendAuthor));
			sendId = tmpSendId;
			String type = sendAuthor.split(":")[0];
			if (type.equals("uc_u")) {
				tmpTypeSend = 0;
			} else {
				tmpTypeSend = 1;
			}
		} else {
			// A new message takes the identity from the chosen role, where -1 stands for the user
			// personally.
			tmpSendId = GroupMessageSelectRolesActivity.currentDept.getId();
			if (tmpSendId == -1) { // -1表示个人信息
				tmpTypeSend = 0;
			} else {
				tmpTypeSend = 1;
			}
		}
		sendId = tmpSendId;
		type_send = tmpTypeSend;

		RequestParams requestParams = new RequestParams();
		String domainIdsend;
		// A personal identity of -1 is replaced by the login id as the domain sent to the server.
		if (tmpSendId == -1) {
			domainIdsend = loginID + "";
		} else {
			domainIdsend = tmpSendId + "";
		}
		requestParams.put("type", tmpTypeSend);
		requestParams.put("domainId", domainIdsend);
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchPerChannel_URL,
				requestParams, new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {
						if (json != null) {
							try {
								// The static channel list is emptied before the result is checked,
								// so a refused reply leaves no channels selectable.
								channelList.clear();
								if (json.getString("result").equals("1")) {
									JSONArray jArray = json.getJSONArray("data");
									if (jArray != null && jArray.length() > 0) {
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject jObj = jArray
													.getJSONObject(i);
											ChannelItem item = new ChannelItem();
											item.setId(Integer
													.parseInt(String
															.valueOf(jObj
																	.get("channelId"))));
											item.setName(jObj.get("channelName")
													.toString());
											channelList.add(item);
										}
									}
									/**
									 * cascadeLayout( 级联) MailLayout(邮箱) ShortMailLayout(短信)
									 */
									if (channelList.size() > 1) {
										// The channel options area is shown for two or more
										// channels, or for a single channel whose id is not 3.
										cascadeLayout.setVisibility(View.VISIBLE);
									} else if (channelList.size() == 1
											&& channelList.get(0).getId() != 3) { // 若是只有一个3（微信），则还是只显示群发的按钮
										cascadeLayout.setVisibility(View.VISIBLE);
									}
									// Rows for ids 1 and 2 are shown only when the server lists
									// them, and each icon reflects that channel's current
									// selection flag.
									for (ChannelItem channel : channelList) {
										if (channel.getId() == 1) {
											shortMsgLayout
													.setVisibility(View.VISIBLE);
											if (channel.isSelect()) {
												selectShortMsgBtn
														.setBackgroundResource(R.drawable.group_msg_selected);
											} else {
												selectShortMsgBtn
														.setBackgroundResource(R.drawable.group_msg_not_selected);
											}
										}
										if (channel.getId() == 2) {
											mailLayout
													.setVisibility(View.VISIBLE);
											if (channel.isSelect()) {
												selectMailBtn
														.setBackgroundResource(R.drawable.group_msg_selected);
											} else {
												selectMailBtn
														.setBackgroundResource(R.drawable.group_msg_not_selected);
											}
										}
									}
									// The send handler is attached only here, so sending is
									// possible only after a channel reply with result "1".
									sendMessageTxt
											.setOnClickListener(sendMessageListener);
								} else {
									SeuLogUtil.error(
											GroupMessageEditContentActivity.class
													.getName(), "获取json数据失败");
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										GroupMessageEditContentActivity.class
												.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, json);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
				});
	}

	/**
	 * Configures a back button that calls exitActivity, a centred title and the message-style
	 * background, then installs the bar.
	 */
	private void initActionBar() {
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群发", 0);
		builder.actionBarBackgroundOptions((R.drawable.actionbar_bg_msg));
		SeuActionBarView mActionBarView = new SeuActionBarView(this, null);
		mActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, mActionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Empties the shared receiver list so the next compose screen starts without receivers, then
	 * closes.
	 */
	public void exitActivity() {
		GroupMessageSelectReceiverActivity.dataOption.clear();
		finish();
	}
}
