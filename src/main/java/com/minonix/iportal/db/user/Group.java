/*
 * Maps one row of the ORMLite table t_m_group. system and blackList are stored under the column
 * names isSystem and isBlackList, so raw queries must use those names. selected, friendItems and
 * friendCount carry no @DatabaseField and are never saved. friendItems starts as an empty list, so
 * it stays non-null unless setFriendItems is given null.
 */
package com.minonix.iportal.db.user;

import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A group of the owner's friends; friendItems and friendCount are filled for the lists, not stored. */
@DatabaseTable(tableName = "t_m_group")
public class Group {

	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String name;

	/**
	 * MsgGroupManageActivity orders the owner's ordinary groups by this column, highest value
	 * first.
	 */
	@DatabaseField
	private int sort;

	@DatabaseField(columnName = "isSystem")
	private boolean system;

	@DatabaseField(columnName = "isBlackList")
	private boolean blackList;

	@DatabaseField
	private long ownerId;

	private boolean selected;

	private List<Friend> friendItems = new ArrayList<Friend>();

	private int friendCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setBlackList(boolean blackList) {
		this.blackList = blackList;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public List<Friend> getFriendItems() {
		return friendItems;
	}

	public void setFriendItems(List<Friend> friendItems) {
		this.friendItems = friendItems;
	}

	public int getFriendCount() {
		return friendCount;
	}

	public void setFriendCount(int friendCount) {
		this.friendCount = friendCount;
	}
}
