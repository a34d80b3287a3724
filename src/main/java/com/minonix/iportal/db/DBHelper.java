/*
 * Opens the SQLite file through ORMLite. On first open it creates every table listed in TABLES and
 * fills them with the rows shipped in a raw JSON resource. Any version change drops all these
 * tables and builds them again from that resource, so stored data is not carried across versions.
 * Screens reach the tables through the typed DAO getters on the shared instance from getInstance.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.app.conncat.DeptUser;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuLogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import cn.edu.cumt.iportal.R;

/** The app's one database. */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "iportal.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Every entity class must be listed here to be created on first open and dropped on upgrade.
	 */
	private static final Class<?>[] TABLES = { Site.class, Article.class, Comment.class, MyFavorite.class,
			MicroApp.class, Component.class, Friend.class, Group.class, User.class,
			Chat.class, Conversation.class, MessageComponent.class, Department.class, DeptUser.class,
			GroupSendMessage.class };

	/**
	 * Guarded by the class lock in getInstance.
	 */
	private static DBHelper instance;

	private final Context context;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/** The shared helper; a new one is opened once a screen has closed the last. */
	public static synchronized DBHelper getInstance(Context context) {
		// A helper closed elsewhere is replaced, not reopened. Only the application context is
		// kept, so the helper does not hold on to a screen.
		if (instance == null || !instance.isOpen()) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// One exception ends table creation and row loading together; it is logged, and the open
		// continues with whatever was built.
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
			// Runs after every table exists, since the resource may name any of them.
			loadRows(db, R.raw.home_cards);
		} catch (Exception e) {
			SeuLogUtil.error(DBHelper.class.getName(), "create tables", e);
		}
	}

	/** Inserts the rows that ship with the app: a JSON object of table names to arrays of rows. */
	private void loadRows(SQLiteDatabase db, int rawId) throws IOException, JSONException {
		InputStream in = context.getResources().openRawResource(rawId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream. Bytes are collected first, so a UTF-8
		// character split across two reads still decodes whole.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		JSONObject tables = new JSONObject(bytes.toString("UTF-8"));
		for (Iterator<String> names = tables.keys(); names.hasNext();) {
			String table = names.next();
			JSONArray rows = tables.getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				List<String> columns = new ArrayList<String>();
				List<Object> values = new ArrayList<Object>();
				// Columns and values are gathered in the same pass, so each value stays at its
				// column's place.
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String column = keys.next();
					columns.add(column);
					values.add(row.get(column));
				}
				// Example: a row {"id":1,"name":"News"} under t_m_component becomes insert into
				// t_m_component (id,name) values (?,?), with 1 and "News" bound. Table and column
				// names are used as written in the resource.
				db.execSQL("insert into " + table + " (" + TextUtils.join(",", columns) + ") values ("
						+ TextUtils.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true argument ignores errors for tables that do not exist, so a partly built
				// database can still be upgraded.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(DBHelper.class.getName(), "drop tables", e);
		}
		// Rebuilds from scratch even if a drop failed.
		onCreate(db, connectionSource);
	}

	/**
	 * ORMLite caches each DAO, so these getters can be called on every use.
	 */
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

	public Dao<Component, Long> getComponentDao() throws SQLException {
		return getDao(Component.class);
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
		return getDao(MicroApp.class);
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException {
		return getDao(Friend.class);
	}

	public Dao<Group, Long> getGroupDao() throws SQLException {
		return getDao(Group.class);
	}

	public Dao<User, Long> getUserDao() throws SQLException {
		return getDao(User.class);
	}

	public Dao<Chat, String> getChatDao() throws SQLException {
		return getDao(Chat.class);
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		return getDao(Conversation.class);
	}

	public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException {
		return getDao(MessageComponent.class);
	}

	public Dao<Department, Long> getDeptDao() throws SQLException {
		return getDao(Department.class);
	}

	public Dao<DeptUser, Long> getDeptUserDao() throws SQLException {
		return getDao(DeptUser.class);
	}

	public Dao<GroupSendMessage, String> getGroupMsgDao() throws SQLException {
		return getDao(GroupSendMessage.class);
	}
}
