/*
 * Starts MainActivity under Robolectric with native graphics, first pointing the app at another
 * server if -Dserver is set, by storing the address in its preferences. Sign-in only runs when
 * -Dsignin is set and the main screen has started another activity. In that case that activity is
 * run as a LoginActivity: its form is filled and submitted, and its result is passed back to
 * MainActivity. The test then waits until the message list fills. The visible texts of both
 * screens are printed by walking the view tree, and the main window is drawn into a bitmap and
 * saved as a PNG.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cn.edu.cumt.iportal.R;

/**
 * The host's part of the README's start: runs MainActivity against a running portal stand-in
 * (-Dserver, default the app's setting). Signed out, the messages tab asks for sign-in; with
 * -Dsignin=account:password the form is filled and the tab lists that user's conversations. It
 * prints the texts on screen and leaves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("server") != null) {
			SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "server_address",
					System.getProperty("server"));
			// Urls is initialised again so that it reads the address just stored; without this
			// call the earlier setting would stay in use.
			Urls.init(RuntimeEnvironment.getApplication());
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.settle();
		String signin = System.getProperty("signin");
		// The intent is only present when MainActivity launched another screen, so a null here
		// skips the whole sign-in path even when -Dsignin was given.
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (signin != null && intent != null) {
			// The login screen is built from the very intent MainActivity started, so it sees the
			// same extras; the signin value is split at the colon into account and password.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
			((EditText) login.findViewById(R.id.login_account)).setText(signin.split(":")[0]);
			((EditText) login.findViewById(R.id.login_password)).setText(signin.split(":")[1]);
			login.findViewById(R.id.login_button).performClick();
			StandIn.settle();
			printTexts("LoginActivity", login);
			// The login screen's result code and data are handed to MainActivity by hand, since
			// Robolectric does not route the result back on its own; this is how the main screen
			// learns the outcome.
			shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			StandIn.settle();
			ListView list = (ListView) main.findViewById(R.id.msgListView);
			// The wait reads the live adapter and ends once at least one conversation is listed.
			StandIn.await("the signed-in user's conversations", () -> list.getAdapter().getCount() > 0);
			System.out.println("signed in: " + MainActivity.isLogin + " "
					+ SeuMobileUtil.getStringFromSharedPreferences(main, "login_user"));
		}
		printTexts("MainActivity", main);
		View root = main.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size, so the image matches the window
		// that setup() produced.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	private static void printTexts(String screen, Activity activity) {
		System.out.println("== " + screen + " (title: " + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk: a view that is not VISIBLE is skipped along with all its children, and
	 * each non-empty TextView text (buttons and edit fields are TextViews too) is printed with an
	 * indent.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
