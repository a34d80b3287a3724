package com.minonix.iportal.events;

import com.squareup.otto.Bus;

/** The app's one event bus; events are posted on the main thread. */
public class BusProvider {

	/**
	 * Otto's default Bus enforces the main thread, so posting from another thread throws
	 * IllegalStateException.
	 */
	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}
}
