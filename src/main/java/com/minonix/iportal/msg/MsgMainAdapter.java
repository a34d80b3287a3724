/*
 * Backs the messages list with one row per Conversation, in list order. getView fills in the row's
 * name, newest content, time and unread badge, then picks the head from the target id. The two
 * fixed box ids get bundled drawables. Other ids with protocol b get an icon fetched by their
 * path. Every other id is taken as a user, and its numeric path keys the heads map. The list and
 * the map are held by reference, so callers change them and then notify the adapter.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.edu.cumt.iportal.R;

/**
 * The rows of the messages tab: each conversation's head, name, newest message, its time and the
 * unread count. Users' heads come from the head map; the system box, the new-friends box and other
 * boxes have their own.
 */
public class MsgMainAdapter extends BaseAdapter {

	private final Context context;
	private final List<Conversation> conversations;
	private final Map<Long, ShowHeadResult> heads;
	/**
	 * Used for every drawable and box icon: the no-logon head shows while loading and when loading
	 * fails, and loaded bitmaps are kept in memory.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my).showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
			.build();

	public MsgMainAdapter(Context context, List<Conversation> conversations, Map<Long, ShowHeadResult> heads) {
		this.context = context;
		this.conversations = conversations;
		this.heads = heads;
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position, not the conversation,
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when one is offered, so every field below must be set on each
		// call to overwrite the old row's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_main, parent, false);
		}
		// The time shows only hours and minutes for a message from today, and the full yyyy-MM-dd
		// HH:mm otherwise.
		Conversation conversation = conversations.get(position);
		((TextView) convertView.findViewById(R.id.msg_main_name)).setText(conversation.getTargetName());
		((TextView) convertView.findViewById(R.id.msg_main_content)).setText(conversation.getMsgContent());
		((TextView) convertView.findViewById(R.id.msg_main_time))
				.setText(DateUtil.getDateStr2(new Date(conversation.getMsgTimeStamp())));
		TextView unread = (TextView) convertView.findViewById(R.id.msg_main_unread);
		unread.setText(String.valueOf(conversation.getUnReadCount()));
		// The badge is hidden for a count of zero or below.
		unread.setVisibility(conversation.getUnReadCount() > 0 ? View.VISIBLE : View.GONE);
		ImageView head = (ImageView) convertView.findViewById(R.id.msg_main_head);
		// Splits the id at its first colon, e.g. "u:1001" gives protocol u and path 1001.
		Address target = new Address(conversation.getTargetId());
		if (conversation.getTargetId().equals("b:0")) {
			ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.head_system_msg, head, options);
		} else if (conversation.getTargetId().equals("b:1")) {
			ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.head_friend_request, head, options);
		} else if (target.getProtocol().equals("b")) {
			ImageUtil.showNetWorkRoundImage(Urls.Msg_Box_Icon_URL + target.getPath(), head, options);
		} else {
			// The path must be a decimal number here, else parseLong throws. A user with no entry
			// in heads passes null to showListHead.
			long userId = Long.parseLong(target.getPath());
			ShowHeadUtil.getInstance(context).showListHead(heads.get(userId), head, userId);
		}
		return convertView;
	}
}
