package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The page of an app that handles one kind (bizType) of its box's messages. */
@DatabaseTable(tableName = "t_m_msg_component")
public class MessageComponent {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String appPackageName;

	/**
	 * Together with appPackageName, this picks which entrance handles a message of the box.
	 */
	@DatabaseField
	private int bizType;

	@DatabaseField
	private String entrance;

	@DatabaseField
	private int hideActionbar;

	@DatabaseField
	private int orientation;

	public String getEntrance() {
		return entrance;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public int getOrientation() {
		return orientation;
	}
}
