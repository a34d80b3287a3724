/*
 * Maps one row of the ORMLite table t_m_user with plain accessors and no logic. activated is
 * stored under the column name isActivated, so raw queries must use that name. pinyin, sex and
 * activated have setters only.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A user of the address book. */
@DatabaseTable(tableName = "t_m_user")
public class User {

	/**
	 * Caller-assigned primary key, not generated, so inserting the same id twice conflicts instead
	 * of adding a row.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String loginName;

	@DatabaseField
	private String pinyin;

	/** The user's number at the school. */
	@DatabaseField
	private String uxid;

	@DatabaseField
	private boolean hasPhoto;

	@DatabaseField
	private String sex;

	@DatabaseField(columnName = "isActivated")
	private boolean activated;

	/** The department the user belongs to. */
	@DatabaseField
	private long orgId;

	@DatabaseField
	private String iconUrl;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
