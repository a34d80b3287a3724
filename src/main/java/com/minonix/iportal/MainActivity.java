package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.msg.MsgFragment;
import com.minonix.iportal.util.SeuMobileUtil;

import cn.edu.cumt.iportal.R;

/** The launcher: the app's main screen, the messages tab. */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * This is static so every screen shares it. IPortalApplication sets it at start and
	 * LoginActivity sets it on sign-in.
	 */
	public static boolean isLogin;

	public static int From_Type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The fragment is added only on first creation, so a recreated activity keeps the restored
		// one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.main_content, MsgFragment.newInstance()).commit();
		}
	}

	/** After signing in, the messages tab is loaded again for the user now signed in. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SeuMobileUtil.LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
			// Replace, not add, so only one messages fragment is ever in main_content.
			getSupportFragmentManager().beginTransaction().replace(R.id.main_content, MsgFragment.newInstance())
					.commit();
		}
	}
}
