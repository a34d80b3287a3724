/*
 * Signs in through LoginActivity's form against the portal server that StandIn starts from its
 * seed file, resetting the static MainActivity.isLogin before each test. A good sign-in finishes
 * the screen with RESULT_OK and stores the user as JSON under "login_user". A wrong password keeps
 * the screen open, shows the refusal as a toast and leaves the user id at 0.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	@Test
	public void seededAccountSignsInAndReturnsOk() throws Exception {
		LoginActivity activity = StandIn.signIn("zhangsan", "zs123456");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(MainActivity.isLogin);
		// The stored user is JSON text; it is parsed here so the id and name are checked apart
		// from getLoginUserId.
		JSONObject user = new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(activity, "login_user"));
		assertEquals(1001L, user.getLong("userId"));
		assertEquals("张三", user.getString("username"));
		assertEquals(1001L, SeuMobileUtil.getLoginUserId(activity));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheReason() throws Exception {
		LoginActivity activity = StandIn.signIn("zhangsan", "wrong");

		assertFalse(activity.isFinishing());
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isLogin);
		assertEquals(0L, SeuMobileUtil.getLoginUserId(activity));
	}
}
