/*
 * Shows the logged-in user's friend groups in an animated expandable list, where each group opens
 * to its friends. initData reads groups and friends from the local ORMLite database on every
 * resume. It runs again when an Otto FriendInitCompleteEvent carrying "ok" arrives. It refills
 * groupsData, the same list the adapter holds, and the avatar map that child rows read when they
 * are drawn. The activity is registered on the bus only between onResume and onPause. The static
 * initDone flag, when true, hides the centre icon, and it is carried through saved instance state.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.AnimatedExpandableListView;
import com.minonix.iportal.view.PowerImageView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendGroupManageActivity extends SherlockActivity {
	private FriendGroupAdapter adapter;

	private LinearLayout searchLayout;
	private PowerImageView centerImageView;

	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;

	private Dao<Friend, Long> friendDao;
	
	private AnimatedExpandableListView listView;
	private long ownerId;
	/**
	 * Maps friend userId to avatar lookup results. initData fills it with putAll, and
	 * getRealChildView reads it by userId. Entries only accumulate here across reloads.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * The adapter holds this exact list instance through setData. initData clears and refills it
	 * in place, so the adapter sees new content after notifyDataSetChanged. Assigning a new list
	 * here would leave the adapter showing the old one.
	 */
	private List<Group> groupsData = new ArrayList<Group>();

	/**
	 * Creates the shared DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/** On Activity Created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage1);
		initActionBar();
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);

		adapter = new FriendGroupAdapter(this);
		adapter.setData(groupsData);
		listView = (AnimatedExpandableListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Returning true consumes the click, so the list's default instant expand/collapse does
		// not run. The animated calls below do the toggling instead.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}

		});
		
		centerImageView = (PowerImageView) findViewById(R.id.title_actionbar_icon_base);
		// If friend initialization already completed, the centre icon is hidden right away instead
		// of waiting for the bus event.
		if (FriendGroupManageActivity.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Otto delivers this only while the activity is registered, that is, between onResume and
	 * onPause. Any message other than "ok" is ignored.
	 */
	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		if (event.msg.equals("ok")) {
			initData();
			centerImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// ownerId must be set before initData, because the friend query filters on it.
		ownerId = getLoginUserId();
        initData();
        ImageLoader.getInstance().resume();
		// Registration happens after the first reload. An event received later triggers a second
		// reload through onReciveChat.
		BusProvider.getInstance().register(this);
		// The search bar is hidden when the search screen is opened, so it is made visible again
		// on return.
		searchLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
        ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	private View.OnClickListener seachFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 点击搜索好友
			searchLayout.setVisibility(View.GONE);
			Intent intent = new Intent(FriendGroupManageActivity.this, MsgFriendSearchActivity.class);
			FriendGroupManageActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);

		}
	};

	/**************************** Title Bar 开始 ************************************************/
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder abb = new SeuActionBarView.ActionBarBuilder(this);
		
		abb.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		abb.centerViewOptions(0, null);
		abb.centerTextViewOptions("我的分组", 0);
		abb.centerImageViewOptions(0);
		abb.rightViewOptions(R.drawable.app_bg, rigClickListener);
		abb.rightImageViewOptions(R.drawable.addfriend);
		abb.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(abb);

		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener rigClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 弹出对话框
			Intent intent = new Intent(FriendGroupManageActivity.this, FriendGroupEditWindowActivity.class);
			// The menu is started with request code 3011, but onActivityResult does nothing with
			// it. The list is refreshed by onResume when this screen comes back.
			FriendGroupManageActivity.this.startActivityForResult(intent, 3011);
			
			
		}

	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**************************** Title Bar 结束 ************************************************/

	/**************************** Helper 开始 ************************************************/

	private long getLoginUserId() {
		// The stored login_user value is a JSON string. For {"userId":42} the result is 42. A
		// null, empty or "0" value, or JSON that fails to parse, gives 0.
		String usr = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
		long userId = 0;
		if (usr != null && usr.length() > 0 && !usr.equals("0")) {
			JSONObject jsono;
			try {
				jsono = new JSONObject(usr);
				userId = Long.parseLong(jsono.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	/**************************** Helper 结束 ************************************************/

	private void initData() {
		// The list is built in a fixed order: the group with id -1 first, then the user's other
		// groups by "sort" descending (sort 3 before sort 1), then the group with id -10 last.
		try {
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			friendDao = getHelper().getFriendDao();
			QueryBuilder<Group, Long> qb = groupDao.queryBuilder();
			List<Group> _rs;
			List<Group> rs = new ArrayList<Group>();

			Group sysGroup = groupDao.queryForId(-1L);
			Group blackGroup = groupDao.queryForId(-10L);

			if (sysGroup != null) {
				rs.add(sysGroup);
			}

			// Ids -1 and -10 are excluded here because they were already placed at the ends by
			// queryForId. Without the exclusion they would appear twice.
			_rs = qb.orderBy("sort", false).where().eq("ownerId", getLoginUserId()).and().ne("id", -10).and().ne("id", -1)
					.query();
			if (_rs != null && _rs.size() > 0) {
				rs.addAll(_rs);
			}

			if (blackGroup != null) {
				rs.add(blackGroup);
			}

			if (rs != null && rs.size() > 0) {
				List<Friend> flist;
				for (Group group : rs) {
					long groupId = group.getId();
					// Friends are matched both by group and by ownerId, so only the logged-in
					// user's entries are counted.
					flist = friendDao.queryBuilder().where().eq("groupId", groupId).and().eq("ownerId", ownerId).query();
					if (flist != null && flist.size() > 0) {
						List<Friend> friendData = new ArrayList<Friend>();
						friendData.addAll(flist);

						group.setFriendItems(friendData);
						group.setFriendCount(friendData.size());
						
						// The avatar lookup takes user ids as strings. Friends with userIds 7 and
						// 9 give {"7","9"}.
						String[] ids = new String[friendData.size()];
						for (int i = 0; i < friendData.size(); i++) {
							ids[i] = friendData.get(i).getUserId() + "";
						}
						
						Map<Long, ShowHeadResult> _map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
						map.putAll(_map);
					} else {
						group.setFriendCount(0);
					}
				}
				groupsData.addAll(rs);
			}

			// This is called even when no groups were found, so the list also updates to show
			// nothing after the clear above.
			adapter.notifyDataSetChanged();

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * AnimatedExpandableListAdapter asks for child rows and counts through getRealChildView and
	 * getRealChildrenCount. Items are the shared groupsData list, indexed by group position.
	 */
	private class FriendGroupAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;
		// 第一个列表的list
		private List<Group> items;

		public FriendGroupAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		public void setData(List<Group> items) {
			this.items = items;
		}

		// 返回第二个列表的每一行的好友
		@Override
		public Friend getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).getFriendItems().get(childPosition);
		}

		// 第二个列表的id
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// A child's id is just its position within the group.
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			final Friend item = getChild(groupPosition, childPosition);
			ChildHolder holder;
			View v = convertView;

			// A new row is inflated only when there is no recycled view. Recycled rows reuse the
			// ChildHolder stored in the tag to skip the findViewById calls.
			if (v == null) {
				v = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ChildHolder();

				holder.friendImg = (ImageView) v.findViewById(R.id.friend_img);
				holder.friendName = (TextView) v.findViewById(R.id.friend_name);
				holder.selectButton = (ImageView) v.findViewById(R.id.selectButton);
				holder.childLayout = (LinearLayout) v.findViewById(R.id.child_layout);
				v.setTag(holder);
			} else {
				holder = (ChildHolder) v.getTag();
			}

			// 点击进入好友详情
			holder.childLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FriendGroupManageActivity.this, ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "friend");
					intent.putExtra("fromActivity", "friendManage");
					intent.putExtra("userName", item.getUserName());
					intent.putExtra("user", item.getId());
					startActivity(intent);
				}
			});


			// Shows the remark when it is non-null and non-empty, otherwise the user name.
			holder.friendName.setText(item.getRemark()==null || item.getRemark().equals("")?item.getUserName():item.getRemark());
			holder.selectButton.setVisibility(View.GONE);
			// The avatar result comes from the map filled by initData. A friend missing from the
			// map passes null to showListHead.
			ShowHeadUtil.getInstance(getApplicationContext()).showListHead(map.get(item.getUserId()), holder.friendImg, item.getUserId());

			return v;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return items.get(groupPosition).getFriendItems().size();
		}

		@Override
		public Group getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// A group's id is its position in groupsData.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			Group item = items.get(groupPosition);
			GroupHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.item_msg_groupmanage, null);
				holder = new GroupHolder();
				holder.groupName = (TextView) v.findViewById(R.id.groupName);
				holder.groupArrow = (ImageView) v.findViewById(R.id.group_arrow);
				holder.friendsCount = (TextView) v.findViewById(R.id.group_count);
				v.setTag(holder);
			} else {
				holder = (GroupHolder) v.getTag();
			}

			// 设置展开/收起的小箭头
			if (!isExpanded) {
				holder.groupArrow.setBackgroundResource(R.drawable.group_right);
			} else {
				holder.groupArrow.setBackgroundResource(R.drawable.group_down);
			}

			holder.groupName.setText(item.getName());
			holder.friendsCount.setText(String.valueOf(item.getFriendCount()));

			return v;

		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private static class GroupHolder {
		TextView groupName;
		TextView friendsCount;
		ImageView groupArrow;

	}

	private static class ChildHolder {
		ImageView friendImg;
		TextView friendName;
		ImageView selectButton;
		LinearLayout childLayout;
	}

	/**
	 * Static, so its value is shared across all instances of this activity. It is saved and
	 * restored with the instance state below.
	 */
	public static boolean initDone = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both static flags are written into the bundle so they can be restored if the process is
		// recreated.
		outState.putBoolean("initDone", FriendGroupManageActivity.initDone);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		FriendGroupManageActivity.initDone = savedInstanceState.getBoolean("initDone");
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		
		// onRestoreInstanceState runs after onCreate, so centerImageView has already been looked
		// up at this point.
		if (FriendGroupManageActivity.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
	}

}
