/*
 * Shows the answer a friend request received, using the sender's details and a chat id taken from
 * the launching intent. The chat is loaded from the local database, and its verify command picks
 * the result text: "agree" shows the agreed message, and any other value shows the refused one.
 * The accept and refuse controls are hidden. Tapping the user area opens
 * ContactSomeOneDetailActivity for the sender.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

public class FriendRequestStateActivity extends SherlockActivity {

	private ImageView headImg;
	private TextView userNameView;
	private TextView userRemark;
	private TextView acceptView;
	private TextView requestResultView;
	private TextView refuseView;
	private LinearLayout userDetailLayout;

	private DBHelper dbHelper;
	private Dao<Chat, String> chatDao;
	private Chat chat;

	/**
	 * These values come from intent extras in onCreate and stay null when the extra is absent.
	 */
	private String fromUserId;
	private String targetCategoryId;
	private String fromUserName;
	private String myReason;
	private String chatId;
	private String noteName;// 备注名
	private boolean clickable = true;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_friend_request);
		initActionBar();

		Intent intent = getIntent();
		fromUserId = intent.getStringExtra("fromUserId");
		fromUserName = intent.getStringExtra("fromUserName");
		myReason = intent.getStringExtra("myReason");
		chatId = intent.getStringExtra("chatId");
		targetCategoryId = intent.getStringExtra("categoryId");
		noteName = intent.getStringExtra("noteName");

		try {
			chatDao = getHelper().getChatDao();
			// If the lookup fails with SQLException or finds nothing, chat stays null. finish()
			// only schedules closing, so the rest of onCreate still runs, and the result text
			// below checks chat for null.
			chat = chatDao.queryForId(chatId);// 根据chatId 查询本地会话
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (chat == null) {
			finish();
		}

		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);

		headImg = (ImageView) findViewById(R.id.friend_request_img);
		userNameView = (TextView) findViewById(R.id.friend_request_name);
		userNameView.setText(fromUserName);
		userRemark = (TextView) findViewById(R.id.friend_request_remark);
		userRemark.setText(myReason);
		acceptView = (TextView) findViewById(R.id.accept_friend_request);
		requestResultView = (TextView) findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView) findViewById(R.id.refuse_friend_request);
		// This screen only shows the answer the request got. The accept and refuse buttons are
		// hidden, and the chat's command tells whether it was agreed or refused.
		acceptView.setVisibility(View.GONE);
		refuseView.setVisibility(View.GONE);
		requestResultView.setVisibility(View.VISIBLE);
		// A null chat or a null command also leads to the refused text, because only an exact
		// "agree" selects the agreed one.
		requestResultView.setText(chat != null && "agree".equals(chat.getImFriendVerifyCommand()) ? "对方同意了你的好友申请"
				: "对方拒绝了你的好友申请");

		// The path part of the sender's address identifies the avatar. The same path, parsed as a
		// long, is the user id sent to the detail screen.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), headImg);

	}

	/**************************** Title Bar 开始 ************************************************/
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder abb = new SeuActionBarView.ActionBarBuilder(this);

		abb.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		abb.centerViewOptions(0, null);
		abb.centerTextViewOptions("验证通知", 0);
		abb.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(abb);

		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	// 点击进入对方的详细信息
	View.OnClickListener toDetailListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(FriendRequestStateActivity.this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			// The sender's path is passed as a long "user" extra, so it has to be numeric for
			// Long.parseLong to succeed.
			intent.putExtra("user", Long.parseLong(new Address(fromUserId).getPath()));
			startActivityForResult(intent, 3034);

		}
	};

	@Override
	protected void onResume() {

		// The image loader is resumed while this screen is in the foreground and paused in
		// onPause.
		ImageLoader.getInstance().resume();
		super.onResume();

	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	/**************************** Title Bar 结束 ************************************************/
}
