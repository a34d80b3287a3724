package com.minonix.iportal.db.app;

import java.util.Map;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An app of the portal; authType 2, 3 and 5 may be used signed out. */
@DatabaseTable(tableName = "t_m_app")
public class MicroApp {

	@DatabaseField(generatedId = true)
	private long id;

	/**
	 * Home cards refer to an app by this value, not by the locally generated id.
	 */
	@DatabaseField
	private long orginAppId;

	@DatabaseField
	private String appName;

	@DatabaseField
	private int authType;

	@DatabaseField
	private String packageName;

	/** 0 when the app is not installed. */
	@DatabaseField
	private int state;

	@DatabaseField
	private String mainUrl;

	@DatabaseField
	private int hideActionbar;

	@DatabaseField
	private int orientation;

	/** Parameters for the page the app opens with, set for one opening. */
	private Map<String, String> chatParams;

	public String getAppName() {
		return appName;
	}

	public int getAuthType() {
		return authType;
	}

	public int getState() {
		return state;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	/**
	 * Changes here stay in memory until the row is written back.
	 */
	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public Map<String, String> getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map<String, String> chatParams) {
		this.chatParams = chatParams;
	}
}
