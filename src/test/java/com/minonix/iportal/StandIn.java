package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

/** Starts the portal stand-in on a free port and points the app's server setting at it. */
public final class StandIn {

	private static final AtomicInteger PENDING = new AtomicInteger();

	static {
		SeuHttpClient.getClient().setThreadPool(new ThreadPoolExecutor(0, 8, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable command) {
				PENDING.incrementAndGet();
				super.execute(command);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				PENDING.decrementAndGet();
			}
		});
	}

	public static PortalServer start() throws Exception {
		PortalServer server = new PortalServer(0, 0, new File("stubs/seed.json"));
		Context app = RuntimeEnvironment.getApplication();
		SeuMobileUtil.putStringFromSharedPreferences(app, "server_address", "http://localhost:" + server.getPort());
		Urls.init(app);
		return server;
	}

	/** Signs in through LoginActivity's form, as a user would; returns the finished screen. */
	public static LoginActivity signIn(String account, String password) throws InterruptedException {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		settle();
		return login;
	}

	/** Polls the main looper until the condition holds, for work that is not the HTTP client's. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the main looper until every request of the HTTP client has been answered and handled,
	 * the JSON handler's parsing threads included.
	 */
	public static void settle() throws InterruptedException {
		for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = PENDING.get() == 0 && !parsing() ? quiet + 1 : 0;
		}
	}

	private static boolean parsing() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.loopj.android.http.JsonHttpResponseHandler")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The stand-in's message with the id. */
	public static JSONObject chatAt(PortalServer server, String id) {
		try {
			JSONArray chats = server.store.getJSONArray("chats");
			for (int i = 0; i < chats.length(); i++) {
				if (chats.getJSONObject(i).getString("id").equals(id)) {
					return chats.getJSONObject(i);
				}
			}
			return null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private StandIn() {
	}
}
