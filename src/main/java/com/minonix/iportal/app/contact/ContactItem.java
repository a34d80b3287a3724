/*
 * Holds one receiver in a common form, whether it came from a stored address string, a User or a
 * Department, and can turn a department receiver back into a Department. Two items are equal when
 * kind, dept flag and id match, so a change of name does not make a new receiver.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;

/**
 * A receiver of a group message: a user ("uc_u"), a department ("uc_o") or another kind of
 * address, as written "type:(id)name", with ":r" when it goes on to the department's children.
 */
public class ContactItem {

	private String type;
	private long id;
	private String name;
	private boolean cascade;
	private boolean dept;
	private boolean add;
	private long parentDeptId;
	private boolean hasPerm = true;

	/** Parses a stored receiver: "type:(id)name[:r]" or "type:name". */
	public ContactItem(String address) {
		String rest = address;
		// Example: "uc_o:(12)Maths:r" gives cascade true, type "uc_o", id 12 and name "Maths";
		// "uc_u:Ann" gives id 0 and name "Ann".
		if (rest.endsWith(":r")) {
			cascade = true;
			rest = rest.substring(0, rest.length() - 2);
		}
		// The address must contain a colon; without one, indexOf gives -1 and substring throws.
		int colon = rest.indexOf(':');
		type = rest.substring(0, colon);
		rest = rest.substring(colon + 1);
		// An id needs a leading "(" and a later ")"; anything but a number between them throws
		// NumberFormatException.
		if (rest.startsWith("(") && rest.indexOf(')') > 0) {
			id = Long.parseLong(rest.substring(1, rest.indexOf(')')));
			rest = rest.substring(rest.indexOf(')') + 1);
		}
		name = rest;
		dept = type.equals("uc_o");
	}

	public ContactItem(User user) {
		type = "uc_u";
		id = user.getId();
		name = user.getUserName();
		parentDeptId = user.getOrgId();
	}

	public ContactItem(Department department) {
		type = "uc_o";
		id = department.getId();
		name = department.getName();
		dept = true;
		parentDeptId = department.getParentDeptId();
		hasPerm = department.isHasPerm();
	}

	public Department convert2Department() {
		Department department = new Department();
		department.setId(id);
		department.setName(name);
		department.setParentDeptId(parentDeptId);
		department.setHasPerm(hasPerm);
		return department;
	}

	public String getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isCascade() {
		return cascade;
	}

	public boolean isDept() {
		return dept;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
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

	/** The same receiver: the same kind and id. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ContactItem && ((ContactItem) other).dept == dept && ((ContactItem) other).id == id
				&& ((ContactItem) other).type.equals(type);
	}

	@Override
	public int hashCode() {
		// The id is cast to int before multiplying, and equal items still get equal hashes.
		return (int) id * 31 + type.hashCode();
	}
}
