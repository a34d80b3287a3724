/*
 * Backs a list with one row per Group from the caller's list, showing the group's name and how
 * many friends it holds. The count is queried from the friend table each time a row is bound,
 * using a lazily created DBHelper.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MsgFriendsGroupsAdapter extends BaseAdapter {

	/**
	 * Held by reference, so getCount and getItem reflect whatever list the caller passed in.
	 */
	private List<Group> data;
	private LayoutInflater inflater;
	private Context ctx;
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	/**
	 * 获取dbHelper
	 * 
	 * @return
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(ctx);
		}
		return dbHelper;
	}
	public MsgFriendsGroupsAdapter(Context ctx, List<Group> data) {
		this.ctx = ctx;
		this.data = data;
		this.inflater = LayoutInflater.from(this.ctx);

	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Each row's id is the group's database id.
		return data.get(position).getId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Group group = (Group) getItem(position);
		ViewHolder holder = null;
		View temp = null;
		// A new row view is inflated only when no recycled view is given; recycled views bring
		// back their ViewHolder through the tag.
		if (convertView == null) {
			temp = inflater.inflate(R.layout.item_msg_friends_group, null);
			holder = new ViewHolder();
			holder.groupName = (TextView) temp.findViewById(R.id.group_name);
			holder.friendsCount = (TextView) temp.findViewById(R.id.group_count);
			temp.setTag(holder);
		} else {
			temp = convertView;
			holder = (ViewHolder) temp.getTag();
		}
		holder.groupName.setText(group.getName());
		// The count is computed again on every bind, so it follows the friend table at the time of
		// scrolling.
		holder.friendsCount.setText(String.valueOf(getFriendsCount(group.getId())));
		return temp;
	}
	
	private class ViewHolder {

		TextView groupName;
		TextView friendsCount;
	}
	
	/**
	 * 获得该分组的好友数
	 * @param groupId
	 * @return
	 */
	private long getFriendsCount(long groupId){
		// Loads every friend row whose groupId matches and returns the list size; on SQLException
		// the list stays empty and the count is 0.
		List<Friend> friends = new ArrayList<Friend>();
		try {
			friendDao = getHelper().getFriendDao();
			QueryBuilder<Friend, Long> friendBuilder = friendDao.queryBuilder();
			Where<Friend, Long> where = friendBuilder.where();
			where.eq("groupId", groupId);
			friends = friendBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return friends.size();
	}

}
