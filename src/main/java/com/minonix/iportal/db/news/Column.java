/*
 * Maps one row of the ORMLite table t_m_column: a caller-assigned id, a name and two flags,
 * hasChild and rss, with plain accessors and no logic.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_column")
public class Column {

	/**
	 * Not generated, so it must be assigned before create.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String columnName;

	@DatabaseField
	private boolean hasChild;

	@DatabaseField
	private boolean rss;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean isRss() {
		return rss;
	}

	public void setRss(boolean rss) {
		this.rss = rss;
	}
}
