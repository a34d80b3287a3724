package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

/**
 * Starts the portal stand-in on a free port and points the app's server setting at it; waits for
 * the app's requests and background tasks; ends what a test started.
 */
public final class StandIn {

	/** How long a wait may take on a slow, loaded machine before it fails the test. */
	private static final long BOUND_MS = 30000;
	/** Requests of the HTTP client and AsyncTasks handed over and not yet run to their end. */
	private static final AtomicInteger PENDING = new AtomicInteger();
	/** The screens the test opened, to be closed at its end. */
	private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();
	/** The AsyncTasks, one after another, as AsyncTask.execute runs them. */
	private static final ThreadPoolExecutor TASKS = counted(1);

	static {
		// up to 10 requests at once, as the app's own client runs them
		SeuHttpClient.getClient().setThreadPool(counted(10));
	}

	/** A pool that counts in PENDING the work it was given until that work has run. */
	private static ThreadPoolExecutor counted(int threads) {
		// Fixed thread count over an unbounded queue, so no work is refused while running.
		return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable command) {
				// Counted before it is queued, so settle never sees zero while work waits.
				PENDING.incrementAndGet();
				super.execute(command);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// Runs even when the work threw, so a failed request still leaves the count.
				PENDING.decrementAndGet();
			}
		};
	}

	public static PortalServer start() throws Exception {
		// Must come before anything starts an AsyncTask, or that task escapes the count.
		ShadowPausedAsyncTask.overrideExecutor(TASKS);
		// Port 0 lets the server take any free port.
		PortalServer server = new PortalServer(0, 0, new File("stubs/seed.json"));
		Context app = RuntimeEnvironment.getApplication();
		SeuMobileUtil.putStringFromSharedPreferences(app, "server_address", "http://localhost:" + server.getPort());
		// Urls reads server_address, so it is set just before.
		Urls.init(app);
		return server;
	}

	/** Builds the screen through its whole start, as the system would show it; it is closed by stop. */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// Runs the screen through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		OPENED.add(controller);
		return controller;
	}

	/**
	 * Ends what the test started: lets its requests and tasks end, closes its screens (so that
	 * their fragments leave the bus), stops the stand-in (and with it the IM connection) and
	 * closes the database.
	 */
	public static void stop(PortalServer server) throws Exception {
		// Each step sits in a finally, so a failing wait still closes the screens, the server and
		// the database.
		try {
			settle();
		} finally {
			try {
				// Closed newest first, then a settle for the work their closing starts.
				for (int i = OPENED.size() - 1; i >= 0; i--) {
					OPENED.remove(i).close();
				}
				settle();
			} finally {
				OPENED.clear();
				if (server != null) {
					server.stop();
				}
				DBHelper.getInstance(RuntimeEnvironment.getApplication()).close();
			}
		}
	}

	/** Signs in through LoginActivity's form, as a user would; returns the finished screen. */
	public static LoginActivity signIn(String account, String password) throws InterruptedException {
		// Opened through open, so stop closes it.
		final LoginActivity login = open(LoginActivity.class, null).get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Returns only once the sign-in request has been answered and handled.
		settle();
		return login;
	}

	/** Runs the main looper until the condition holds; fails naming what never came. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Wall-clock deadline; each turn sleeps 10 ms and then runs what reached the main looper.
		long end = System.currentTimeMillis() + BOUND_MS;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + BOUND_MS / 1000 + " s for " + what);
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A condition on a list still loading may throw; it does not hold yet. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Runs the main looper until every request of the HTTP client and every AsyncTask has ended
	 * and been handled, the JSON handler's parsing threads included.
	 */
	public static void settle() throws InterruptedException {
		// Needs three quiet checks in a row: a request may end before its handler starts a parsing
		// thread, and one quiet check can fall between.
		int[] quiet = { 0 };
		await("the requests and background tasks to end", () -> {
			quiet[0] = PENDING.get() == 0 && !running(name -> name.startsWith(JsonHttpResponseHandler.class.getName()))
					? quiet[0] + 1 : 0;
			return quiet[0] >= 3;
		});
		// One last run for what the final handlers posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Whether a thread runs code of the classes that the names match, or a plain new Thread (named
	 * "Thread-n") is just starting or ending, when it has no frames but the Thread's own.
	 */
	public static boolean running(Predicate<String> classNames) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean bare = true;
			for (StackTraceElement frame : thread.getValue()) {
				if (classNames.test(frame.getClassName())) {
					return true;
				}
				// Stays true only while every frame is Thread's own; a thread with no frames
				// counts as bare.
				bare &= frame.getClassName().equals(Thread.class.getName());
			}
			// A bare thread named "Thread-n" may be about to run the code looked for, so it counts
			// as running.
			if (bare && thread.getKey().getName().startsWith("Thread-")) {
				return true;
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
			// No message has the id.
			return null;
		} catch (JSONException e) {
			// A store without a chats array, or a chat without an id, ends the test here.
			throw new IllegalStateException(e);
		}
	}

	private StandIn() {
	}
}
