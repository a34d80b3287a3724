/*
 * Stores a department row keyed by the server's id. The parent department's id links it into a
 * tree, and a flag holds whether messages may be sent to it.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A department of the organisation; hasPerm when the user may send messages to it. */
@DatabaseTable(tableName = "t_m_department")
public class Department implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With id = true the id is given, not generated, so saving the same department again addresses
	 * the same row.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private String name;

	/**
	 * Carried over by ContactItem when a receiver is converted back into a Department.
	 */
	@DatabaseField
	private long parentDeptId;

	@DatabaseField
	private boolean hasPerm;

	/** Chosen in a list; not stored. */
	private boolean add;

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

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public boolean isHasPerm() {
		return hasPerm;
	}

	public void setHasPerm(boolean hasPerm) {
		this.hasPerm = hasPerm;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}
}
