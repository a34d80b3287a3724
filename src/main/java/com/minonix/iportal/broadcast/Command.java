package com.minonix.iportal.broadcast;

import java.util.Map;

/** A command for the IM server: a method name and its parameters. */
public class Command {

	private String method;
	/**
	 * This is null until setParams is called.
	 */
	private Map<String, Object> params;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
