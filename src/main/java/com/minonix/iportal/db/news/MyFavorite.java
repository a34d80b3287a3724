/*
 * Maps one row of the ORMLite table t_m_favorite, linking a user to an article of a site along
 * with the time it was saved. Apart from getId, the fields have setters only.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_favorite")
public class MyFavorite {

	/**
	 * A caller-assigned key separate from articleId, so nothing in this mapping stops one article
	 * being saved under several ids.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private long favTime;

	@DatabaseField
	private String articleTitle;

	@DatabaseField
	private long articleId;

	@DatabaseField
	private String articleUrl;

	@DatabaseField
	private long siteId;

	@DatabaseField
	private long userId;

	@DatabaseField
	private String from;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setFavTime(long favTime) {
		this.favTime = favTime;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
