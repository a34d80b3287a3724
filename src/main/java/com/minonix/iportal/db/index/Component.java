package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A card of the home page; state 1 is on the home page, sort its place there. */
@DatabaseTable(tableName = "t_m_component")
public class Component {

	/**
	 * The id is supplied with the row (id = true), not generated.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String name;

	/**
	 * This matches MicroApp.orginAppId; 0 means the card shows no app.
	 */
	@DatabaseField
	private long appId;

	@DatabaseField
	private int state;

	@DatabaseField
	private int sort;

	public String getName() {
		return name;
	}

	public long getAppId() {
		return appId;
	}

	/**
	 * Only the place on the home page changes here, and it is stored only when the row is written
	 * back.
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}
}
