package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

/** The app's one database. */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "iportal.db";
	private static final int DATABASE_VERSION = 1;
	private static final Class<?>[] TABLES = { Site.class, Article.class, Comment.class, MyFavorite.class };

	private static DBHelper instance;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/** The shared helper; a new one is opened once a screen has closed the last. */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null || !instance.isOpen()) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(DBHelper.class.getName(), "create tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(DBHelper.class.getName(), "drop tables", e);
		}
		onCreate(db, connectionSource);
	}

	public Dao<Site, Long> getSiteDao() throws SQLException {
		return getDao(Site.class);
	}

	public Dao<Article, Long> getArticleDao() throws SQLException {
		return getDao(Article.class);
	}

	public Dao<Comment, Long> getCommentDao() throws SQLException {
		return getDao(Comment.class);
	}

	public Dao<MyFavorite, Long> getMyFavoriteDao() throws SQLException {
		return getDao(MyFavorite.class);
	}
}
