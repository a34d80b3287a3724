/*
 * Builds the group list once in onCreate from the local database and shows the names in a plain
 * ListView. A list position indexes groups directly, because the names are copied from groups in
 * the same order. The groups are read by two id lookups placed around one owner-filtered query.
 * Nothing reloads the list afterwards, so changes made elsewhere show only when the screen is
 * created again.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.edu.cumt.iportal.R;

/**
 * The user's groups: the default group first, the blacklist last (left out when "needBlack" is
 * "0"). Opened for a result it returns the tapped group's "groupId" and "groupName"; opened plainly
 * a tap shows the group's members.
 */
public class MsgGroupManageActivity extends SherlockActivity {

	/** Set once the groups have been loaded from the server. */
	public static boolean initDone = false;

	private final List<Group> groups = new ArrayList<Group>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_manage);
		setTitle("我的分组");
		ListView listView = (ListView) findViewById(R.id.group_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Group group = groups.get(position);
				// getCallingActivity is non-null only when this screen was started for a result,
				// and that decides between returning the group and browsing its members.
				if (getCallingActivity() != null) {
					setResult(RESULT_OK, new Intent().putExtra("groupId", group.getId()).putExtra("groupName",
							group.getName()));
					finish();
				} else {
					startActivity(new Intent(MsgGroupManageActivity.this, MsgFriendManageActivity.class)
							.putExtra("groupId", group.getId()).putExtra("groupName", group.getName()));
				}
			}
		});
		List<String> names = new ArrayList<String>();
		try {
			Dao<Group, Long> groupDao = DBHelper.getInstance(this).getGroupDao();
			long ownerId = SeuMobileUtil.getLoginUserId(this);
			// Fetched by id alone, with no ownerId check, and skipped when the row is absent.
			Group defaultGroup = groupDao.queryForId(-1L);
			if (defaultGroup != null) {
				groups.add(defaultGroup);
			}
			// Excluding -1 and -10 keeps the two fixed groups from appearing twice; the descending
			// sort puts the highest sort value first.
			groups.addAll(groupDao.queryBuilder().orderBy("sort", false).where().eq("ownerId", ownerId).and()
					.ne("id", -10).and().ne("id", -1).query());
			Group blackList = groupDao.queryForId(-10L);
			// Any needBlack other than "0", including no extra at all, keeps the blacklist.
			if (blackList != null && !"0".equals(getIntent().getStringExtra("needBlack"))) {
				groups.add(blackList);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(MsgGroupManageActivity.class.getName(), "groups", e);
		}
		// Runs after the try, so a query that fails part way still shows the groups read before
		// it.
		for (Group group : groups) {
			names.add(group.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
