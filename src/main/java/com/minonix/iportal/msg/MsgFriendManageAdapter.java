/*
 * Binds a list of Friend records to rows of item_msg_friendmanage, reusing each row through a
 * ViewHolder kept as the view's tag. Each row shows a select marker, a name and a head image. The
 * marker's visibility follows the static MsgFriendManageActivity.isEdit flag and its drawable
 * follows the friend's selected state. The head image uses the caller's map, keyed by user id. The
 * list and the map are kept as the references passed in, so changes the caller makes to them
 * appear after notifyDataSetChanged.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFriendManageAdapter extends BaseAdapter {
	private List<Friend> data;
	private Context ctx;
	private LayoutInflater inflater;
	/**
	 * The empty HashMap here is replaced by the constructor's argument.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	public MsgFriendManageAdapter(Context ctx, List<Friend> data,
			Map<Long, ShowHeadResult> map) {
		this.ctx = ctx;
		this.data = data;
		inflater = LayoutInflater.from(ctx);
		this.map = map;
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
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Friend item = (Friend) getItem(position);
		View view = convertView;
		ViewHolder holder;
		// Only a fresh row is inflated and has its child views looked up; a recycled row gets them
		// back from its tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_msg_friendmanage, null);
			holder = new ViewHolder();
			holder.selectButton = (ImageView) view
					.findViewById(R.id.selectButton);
			holder.friendImg = (ImageView) view.findViewById(R.id.friend_img);
			holder.friendName = (TextView) view.findViewById(R.id.friend_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Both states are set explicitly because a recycled row may still carry the other
		// visibility or drawable.
		if (!MsgFriendManageActivity.isEdit) {
			holder.selectButton.setVisibility(View.GONE);
		} else {
			holder.selectButton.setVisibility(View.VISIBLE);
		}
		if (!item.isSelected()) {
			holder.selectButton.setBackgroundResource(R.drawable.selecte_b);
		} else {
			holder.selectButton.setBackgroundResource(R.drawable.selecte_y);
		}
		// A null or empty remark falls back to the user name, e.g. remark "" with user name "wang"
		// shows "wang".
		holder.friendName.setText(item.getRemark() == null || item.getRemark().equals("") ? item.getUserName() : item.getRemark());
		// map.get yields null for a user id with no entry, and that null is passed on together
		// with the id.
		ShowHeadUtil.getInstance(ctx).showListHead(map.get(item.getUserId()),
				holder.friendImg, item.getUserId());
		return view;
	}

	private class ViewHolder {
		ImageView selectButton;
		ImageView friendImg;
		TextView friendName;
	}
}
