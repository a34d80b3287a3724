package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.PortalServer;

/** Starts the portal stand-in on a free port and points the app's server setting at it. */
public final class StandIn {

	public static PortalServer start() throws Exception {
		PortalServer server = new PortalServer(0, new File("stubs/seed.json"));
		Context app = RuntimeEnvironment.getApplication();
		SeuMobileUtil.putStringFromSharedPreferences(app, "server_address", "http://localhost:" + server.getPort());
		Urls.init(app);
		return server;
	}

	/** Runs the main looper until the condition holds, while the HTTP client's thread answers. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private StandIn() {
	}
}
