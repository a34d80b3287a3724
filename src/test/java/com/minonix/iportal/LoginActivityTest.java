package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		MainActivity.isLogin = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private LoginActivity signIn(String account, String password) throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_account)).setText(account);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		StandIn.await(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void seededAccountSignsInAndReturnsOk() throws Exception {
		LoginActivity activity = signIn("zhangsan", "zs123456");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(MainActivity.isLogin);
		JSONObject user = new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(activity, "login_user"));
		assertEquals(1001L, user.getLong("userId"));
		assertEquals("张三", user.getString("username"));
		assertEquals(1001L, SeuMobileUtil.getLoginUserId(activity));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheReason() throws Exception {
		LoginActivity activity = signIn("zhangsan", "wrong");

		assertFalse(activity.isFinishing());
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isLogin);
		assertEquals(0L, SeuMobileUtil.getLoginUserId(activity));
	}
}
