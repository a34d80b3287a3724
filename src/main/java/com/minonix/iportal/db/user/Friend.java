/*
 * Maps one row of the ORMLite table t_m_friend. Each row holds the friend's own user id, the owner
 * whose list holds the friend, the group the friend sits in, and copies of profile fields such as
 * name, icon and contact details. Its key id is separate from userId, so one user can be stored
 * once for each owner. selected has no @DatabaseField, so it is screen state only: it is never
 * saved and is false on every object loaded from the table.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A friend of the owner, in one of the owner's groups (-1 the default group, -10 the blacklist). */
@DatabaseTable(tableName = "t_m_friend")
public class Friend {

	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private long userId;

	/**
	 * Lets one table hold the friend lists of several logged-in users, so the same user can appear
	 * in several rows with different ids.
	 */
	@DatabaseField
	private long ownerId;

	/**
	 * Matches Group.id. The special values named in the class comment are rows that
	 * MsgGroupManageActivity fetches by id alone.
	 */
	@DatabaseField
	private long groupId;

	@DatabaseField
	private String remark;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String loginName;

	@DatabaseField
	private String iconUrl;

	@DatabaseField
	private String sex;

	@DatabaseField
	private String mobilePhone;

	@DatabaseField
	private String telephone;

	@DatabaseField
	private String email;

	@DatabaseField
	private String pinyin;

	@DatabaseField
	private String field4;

	@DatabaseField
	private boolean hasPhoto;

	@DatabaseField
	private boolean activated;

	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
