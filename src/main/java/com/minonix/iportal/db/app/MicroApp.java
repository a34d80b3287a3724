package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An app of the portal; authType 2, 3 and 5 may be used signed out. */
@DatabaseTable(tableName = "t_m_app")
public class MicroApp {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private long orginAppId;

	@DatabaseField
	private String appName;

	@DatabaseField
	private int authType;

	public String getAppName() {
		return appName;
	}

	public int getAuthType() {
		return authType;
	}
}
