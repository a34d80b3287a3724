/*
 * Shows one group-sent message, looked up in the local table by the gid extra that the group
 * message list passes, and fills its time, receivers and content into three text views.
 */
package com.minonix.iportal.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

/**
 * 群发消息详情
 */
public class GroupMessageDetailAcitivity extends SherlockActivity {
	private TextView timeView;// 群发时间
	private TextView contentView;
	private TextView receiverView;// 接收
	private String gid;// 群发信息id
	private Dao<GroupSendMessage, String> groupMsgDao;
	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goupmessage_detail);
		initActionBar();
		// loadView must run before initData, which writes into the views loadView finds.
		loadView();
		initData();
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("消息详情", 0);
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

	@Override
	public void onBackPressed() {
		// The back key and the action bar button both just finish the activity.
		exitActivity();
	}

	public void exitActivity() {
		this.finish();
	}

	/**
	 * Created on first use and reused for later calls.
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	private void initData() {
		// The list screen passes the message id, which its insert task stored as the row key, so
		// only messages already cached locally can be shown.
		gid = getIntent().getStringExtra("gid");
		GroupSendMessage item = null;
		try {
			groupMsgDao = getDBHelper().getGroupMsgDao();
			item = groupMsgDao.queryForId(gid);
		} catch (SQLException e) {
			// A query error is only printed and leaves item null.
			e.printStackTrace();
		}
		// 查询失败或记录不存在时不填充页面
		if (item == null) {
			return;
		}

		// The timestamp is the long stored from the server's timeStamp field, converted to a date
		// string by DateUtil.
		timeView.setText(DateUtil.convertLongToDateString(item.getTimeStamp()));
		receiverView.setText(item.getNamesFromAddress());
		contentView.setText(item.getContent());
	}

	/**
	 * 加载页面
	 */
	private void loadView() {
		timeView = (TextView) findViewById(R.id.time_view);
		contentView = (TextView) findViewById(R.id.content_view);
		receiverView = (TextView) findViewById(R.id.receiver_view);
	}
}
