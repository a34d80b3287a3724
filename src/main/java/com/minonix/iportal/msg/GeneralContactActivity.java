package com.minonix.iportal.msg;


import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.user.User;

/**
 * The public address book. Opened for a group message ("fromType" "1") a tapped or searched user
 * becomes one of its receivers; else the user is shown.
 */
public class GeneralContactActivity extends ContactActivity {

	@Override
	protected Class<?> searchScreen() {
		// Swapping the search screen makes users found by search become receivers too. "1".equals
		// also covers a missing extra.
		return "1".equals(getIntent().getStringExtra("fromType")) ? GroupMsgOrgUserSerarchActivity.class
				: super.searchScreen();
	}

	@Override
	protected void onPick(User user) {
		if ("1".equals(getIntent().getStringExtra("fromType"))) {
			// A picked user goes into the shared receiver list and the screen stays open.
			GroupMsgOrgUserSerarchActivity.addReceiver(this, user);
		} else {
			super.onPick(user);
		}
	}
}
