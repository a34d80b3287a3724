/*
 * Links a user id to a department id; the row id is generated on insert.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A user's membership of a department. */
@DatabaseTable(tableName = "t_m_dept_user")
public class DeptUser {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private long userId;

	@DatabaseField
	private long deptId;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public DeptUser() {
	}

	public DeptUser(long userId, long deptId) {
		this.userId = userId;
		this.deptId = deptId;
	}
}
