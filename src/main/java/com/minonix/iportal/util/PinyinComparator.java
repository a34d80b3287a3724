package com.minonix.iportal.util;

import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.MsgFriendListActivity;

import java.util.Comparator;

/** Orders friends by the pinyin initials of the name they are shown by: the remark, else the user name. */
public class PinyinComparator implements Comparator<Friend> {

	@Override
	public int compare(Friend left, Friend right) {
		return initials(left).compareTo(initials(right));
	}

	private static String initials(Friend friend) {
		// A null or empty remark falls back to the user name.
		String name = friend.getRemark() == null || friend.getRemark().length() == 0 ? friend.getUserName()
				: friend.getRemark();
		// The initials are upper-cased so that letter case does not change the order.
		return MsgFriendListActivity.converterToFirstSpell(name).toUpperCase();
	}
}
