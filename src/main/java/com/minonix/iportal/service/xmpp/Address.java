package com.minonix.iportal.service.xmpp;

/** An IM address "type:path", such as "u:1001" for a user or "b:1" for a box. */
public class Address {

	private final String type;
	private final String path;

	public Address(String address) {
		int colon = address.indexOf(':');
		// Splits at the first colon: "u:1001" gives "u" and "1001", "b:a:c" gives "b" and "a:c".
		// With no colon the type is empty and the path is the whole string, since colon + 1 is 0.
		this.type = colon < 0 ? "" : address.substring(0, colon);
		this.path = address.substring(colon + 1);
	}

	public Address(String type, String path) {
		this.type = type;
		this.path = path;
	}

	public String getProtocol() {
		return type;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return type + ":" + path;
	}
}
