/*
 * Maps one row of the ORMLite table t_m_comment, tied to an article through articleId. It has
 * setters only, so stored values are read back through queries rather than through this class.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_comment")
public class Comment {

	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private long articleId;

	@DatabaseField
	private String content;

	/**
	 * Stored as text exactly as given, not as a number, so ordering by this column compares
	 * strings.
	 */
	@DatabaseField
	private String publishTime;

	@DatabaseField
	private String userHeadUrl;

	@DatabaseField
	private long userId;

	@DatabaseField
	private String userName;

	public void setId(long id) {
		this.id = id;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
