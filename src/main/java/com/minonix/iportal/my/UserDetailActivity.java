/*
 * Shows the signed-in user's name, login name and head in the contact detail layout, with its add
 * control hidden.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import cn.edu.cumt.iportal.R;

/** The signed-in user's own details. */
public class UserDetailActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		setTitle("我的资料");
		long userId = SeuMobileUtil.getLoginUserId(this);
		// The current user may be null, and then both names show empty while the head still uses
		// the stored login id.
		User user = SeuMobileUtil.getCurrentUser();
		((TextView) findViewById(R.id.contact_detail_name)).setText(user == null ? "" : user.getUserName());
		((TextView) findViewById(R.id.contact_detail_login)).setText(user == null ? "" : user.getLoginName());
		ShowHeadUtil.getInstance(this).showNormalDetailHead(String.valueOf(userId),
				(ImageView) findViewById(R.id.contact_detail_head));
		// Hides the add control that the shared layout carries, since this profile is the user's
		// own.
		findViewById(R.id.contact_detail_add).setVisibility(android.view.View.GONE);
	}
}
