/*
 * A full-screen menu with three choices: open the friend-add screen, open group management with a
 * slide-up animation, or close the menu. Each choice finishes this activity, and the two
 * navigating choices start their target screen first, so the menu never stays behind them on the
 * back stack.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import cn.edu.cumt.iportal.R;

public class FriendGroupEditWindowActivity extends Activity {

	private View cancelView;
	private RadioButton btnAddfriend;
	private RadioButton btnCancelOption;
	private RadioButton btnManageGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendgroup_edit_window);
		
		// Both -1 values are MATCH_PARENT, so the window covers the whole screen and cancelView
		// can take taps anywhere it is laid out.
		getWindow().setLayout(-1, -1);

		btnAddfriend = (RadioButton) findViewById(R.id.btn_add_friend);
		btnAddfriend.setOnClickListener(addFriendListener);
		btnManageGroup = (RadioButton) findViewById(R.id.btn_manage_group);
		btnManageGroup.setOnClickListener(manageGroupListener);
		btnCancelOption = (RadioButton) findViewById(R.id.btn_cancel_opton);
		btnCancelOption.setOnClickListener(cancelOptionListener); 
		cancelView = findViewById(R.id.cancel_view);
		// cancelView reuses the cancel listener, so tapping it closes the menu just like the
		// cancel button.
		cancelView.setOnClickListener(cancelOptionListener); 
	}

	private View.OnClickListener addFriendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// 添加好友的点击事件
			Intent intent = new Intent(FriendGroupEditWindowActivity.this, MsgFriendsAddActivity.class);
			FriendGroupEditWindowActivity.this.startActivity(intent);
			finish();

		}
	};
	
	private View.OnClickListener cancelOptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			finish();

		}
	};

	private View.OnClickListener manageGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// 分组管理的点击事件
			Intent intent = new Intent(getApplicationContext(), GroupManageActivity.class);
			FriendGroupEditWindowActivity.this.startActivity(intent);
			// overridePendingTransition has to follow startActivity directly to apply to this
			// transition and not the default one.
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
			finish();

		}
	};

}
