/*
 * Shows a friend request passed in through Intent extras. The asker's name, reason and head image
 * come straight from the extras, while the request's state is read from the stored Chat row named
 * by "chatId". A state of "0" keeps the accept button; any other value hides it and shows the
 * outcome text. The refuse button is always hidden. Accepting forwards the asker's id and name,
 * the chat id, and the category and note-name extras to AcceptFriendRequestActivity.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;

import cn.edu.cumt.iportal.R;

/**
 * A friend request sent to the user: who asks and why; while it is pending, accept opens
 * AcceptFriendRequestActivity, else its outcome shows.
 */
public class DealFriendRequestActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_friend_request);
		setTitle("好友验证");
		final Intent intent = getIntent();
		String fromUserId = intent.getStringExtra("fromUserId");
		((TextView) findViewById(R.id.friend_request_name)).setText(intent.getStringExtra("fromUserName"));
		((TextView) findViewById(R.id.friend_request_remark)).setText(intent.getStringExtra("myReason"));
		ShowHeadUtil.getInstance(this).showNormalDetailHead(new Address(fromUserId).getPath(),
				(ImageView) findViewById(R.id.friend_request_img));
		findViewById(R.id.refuse_friend_request).setVisibility(View.GONE);
		// Pending by default, so a missing chat row or a failed query leaves the accept button
		// shown.
		String state = "0";
		try {
			Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(intent.getStringExtra("chatId"));
			if (chat != null) {
				// Version 1 messages keep the state in im_friendVerify_state and older ones keep
				// it in subtype. An absent key yields "", which is not "0" and not "1", so such a
				// request gets the refused text.
				state = chat.getImVersion() == 1 ? chat.getImFriendVerifyState() : chat.getSubtype();
			}
		} catch (SQLException e) {
			SeuLogUtil.error(DealFriendRequestActivity.class.getName(), "chat", e);
		}
		TextView result = (TextView) findViewById(R.id.friend_request_deal_result);
		View accept = findViewById(R.id.accept_friend_request);
		if (state.equals("0")) {
			result.setVisibility(View.GONE);
		} else {
			accept.setVisibility(View.GONE);
			result.setText(state.equals("1") ? "已同意该申请" : "已拒绝该申请");
		}
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// categoryId and noteName are forwarded under the keys targetCategoryId and
				// targetNoteName, and every extra is read from the intent again at click time.
				startActivity(new Intent(DealFriendRequestActivity.this, AcceptFriendRequestActivity.class)
						.putExtra("fromUserId", intent.getStringExtra("fromUserId"))
						.putExtra("fromUserName", intent.getStringExtra("fromUserName"))
						.putExtra("chatId", intent.getStringExtra("chatId"))
						.putExtra("targetCategoryId", intent.getStringExtra("categoryId"))
						.putExtra("targetNoteName", intent.getStringExtra("noteName")));
			}
		});
	}
}
