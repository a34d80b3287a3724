/*
 * Resolves the target user id, going through the friend table when the screen was opened from the
 * friend list. It then checks whether the signed-in user already has this user as a friend, and
 * looks up the login name. The name comes from the intent and the head picture from the id. The
 * add button, which opens the friend-request screen, is hidden for existing friends and for the
 * signed-in user.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;

import cn.edu.cumt.iportal.R;

/**
 * Shows one user: "user" is a friend's row id when "fromType" is "friend", else the user's id. A
 * user who is not yet a friend can be asked to become one.
 */
public class ContactSomeOneDetailActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		setTitle("详细资料");
		long userId = getIntent().getLongExtra("user", 0);
		String userName = getIntent().getStringExtra("userName");
		String loginName = "";
		boolean friend = false;
		try {
			DBHelper helper = DBHelper.getInstance(this);
			if ("friend".equals(getIntent().getStringExtra("fromType"))) {
				Friend row = helper.getFriendDao().queryForId(userId);
				// A friend row that no longer exists leaves id 0, so the screen then shows no
				// login name.
				userId = row == null ? 0 : row.getUserId();
			}
			// Counts this owner's friend rows for the user; rows in group -10 do not count as a
			// friendship.
			friend = helper.getFriendDao().queryBuilder().where().eq("userId", userId).and()
					.eq("ownerId", SeuMobileUtil.getLoginUserId(this)).and().ne("groupId", -10).countOf() > 0;
			User user = helper.getUserDao().queryForId(userId);
			if (user != null) {
				loginName = user.getLoginName();
			}
		} catch (SQLException e) {
			// After a database error the screen still shows, with an empty login name, and the add
			// button stays visible unless the id is the signed-in user's.
			SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(), "user", e);
		}
		((TextView) findViewById(R.id.contact_detail_name)).setText(userName);
		((TextView) findViewById(R.id.contact_detail_login)).setText(loginName);
		ShowHeadUtil.getInstance(this).showNormalDetailHead(String.valueOf(userId),
				(ImageView) findViewById(R.id.contact_detail_head));
		View add = findViewById(R.id.contact_detail_add);
		final long targetId = userId;
		if (friend || userId == SeuMobileUtil.getLoginUserId(this)) {
			add.setVisibility(View.GONE);
		}
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactSomeOneDetailActivity.this, MsgFriendsAddConfirmActivity.class)
						.putExtra("userId", targetId).putExtra("from", "ContactSomeOneDetailActivity"));
			}
		});
	}
}
