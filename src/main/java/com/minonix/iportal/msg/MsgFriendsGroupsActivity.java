/*
 * Lists every friend group stored in the local database, read once in onCreate and handed to
 * MsgFriendsGroupsAdapter. Tapping a row opens MsgFriendsAddConfirmActivity with that group's name
 * as "groupName". The action bar's right button opens MsgFriendsAddActivity, and the left one
 * closes this screen.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 好友分组列表Activity
 */

public class MsgFriendsGroupsActivity extends SherlockActivity {
	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;
	/**
	 * Starts as an empty list, so when the query in initData throws, the adapter still gets a
	 * list, which is empty.
	 */
	private List<Group> groupsData = new ArrayList<Group>();
	private ListView listView;
	private MsgFriendsGroupsAdapter adapter;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_msg_friends_groups);

		initActionBar();// 初始化actionbar
		// Must run before the adapter is built, because initData replaces the groupsData reference
		// and the adapter keeps the list it was given.
		initData();// 从数据库读取数据
		listView = (ListView) findViewById(R.id.friends_columns_listview);
		adapter = new MsgFriendsGroupsAdapter(this, groupsData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes groupsData directly because the adapter shows that same list in
				// the same order.
				if (groupsData != null && groupsData.size() > 0) {
					String groupname = groupsData.get(position).getName();// 选中分组的名称，传给确认界面显示
				
					Intent intent = new Intent(MsgFriendsGroupsActivity.this,
							MsgFriendsAddConfirmActivity.class);
					// Only the group's name is passed; no group id is put in the intent.
					intent.putExtra("groupName", groupname);
					MsgFriendsGroupsActivity.this.startActivity(intent);

				}
			}

		});
	}

	/**
	 * 从数据库初始化分组数据
	 */
	private void initData() {
		try {
			groupDao = getHelper().getGroupDao();
			QueryBuilder<Group, Long> groupQueryBuilder = groupDao
					.queryBuilder();
			// Loads all groups with no filter, system groups included.
			groupsData = groupQueryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化SeuActionBarView
	 */
	private void initActionBar() {
		// 初始化SeuActionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.rightViewOptions(R.drawable.login_username_icon, rightListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的分组", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(
				MsgFriendsGroupsActivity.this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
		
	}

	/**
	 * ActionBar中右上角的按钮事件
	 */
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(MsgFriendsGroupsActivity.this,
					MsgFriendsAddActivity.class);
			startActivity(intent);
		}

	};

	/**
	 * ActionBar中左上角的按钮事件
	 */
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			startFriendsListActivity();
		}

	};

	/**
	 * 跳到好友列表界面
	 */
	private void startFriendsListActivity() {
		// Only finishes, which returns to whatever activity lies beneath this one.
		finish();
	}
	
}
