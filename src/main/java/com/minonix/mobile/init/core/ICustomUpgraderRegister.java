package com.minonix.mobile.init.core;

import android.content.Context;

import java.util.Map;

/** Hands out a custom build's upgrade steps by name. */
public interface ICustomUpgraderRegister {

	/**
	 * The steps keyed by their names; each value runs one step.
	 */
	Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx);
}
