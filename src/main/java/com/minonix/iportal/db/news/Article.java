/*
 * Maps the ORMLite table t_m_article with only a caller-assigned primary key and no accessors.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_article")
public class Article {

	@DatabaseField(id = true)
	private long id;
}
