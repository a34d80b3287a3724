/*
 * Maps one row of the ORMLite table t_m_site: a caller-assigned id and a site name, with plain
 * accessors.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_site")
public class Site {

	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String siteName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
}
