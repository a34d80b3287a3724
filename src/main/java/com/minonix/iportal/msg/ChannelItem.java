package com.minonix.iportal.msg;

/** A channel a group message can also go out by: 1 SMS, 2 mail, 3 WeChat. */
public class ChannelItem {

	private int id;
	private String name;
	/**
	 * Not stored; starts false for every new item.
	 */
	private boolean select;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
