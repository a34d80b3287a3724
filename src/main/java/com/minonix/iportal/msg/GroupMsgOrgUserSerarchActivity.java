package com.minonix.iportal.msg;

import android.content.Context;
import android.widget.Toast;

import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.user.User;

/** Finds users of the organisation; a tapped user becomes a receiver of the group message. */
public class GroupMsgOrgUserSerarchActivity extends SearchContactActivity {

	@Override
	protected void onPick(User user) {
		addReceiver(this, user);
	}

	/** Adds the user to the group message's receivers, once. */
	static void addReceiver(Context context, User user) {
		ContactItem item = new ContactItem(user);
		// dataOption is a static list shared with GroupMessageSelectReceiverActivity. A repeat
		// pick leaves it unchanged but still shows the toast.
		if (!GroupMessageSelectReceiverActivity.dataOption.contains(item)) {
			GroupMessageSelectReceiverActivity.dataOption.add(item);
		}
		Toast.makeText(context, "已添加：" + user.getUserName(), Toast.LENGTH_SHORT).show();
	}
}
