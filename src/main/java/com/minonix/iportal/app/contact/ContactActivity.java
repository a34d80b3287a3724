/*
 * Lists the stored users sorted by pinyin. The list is reloaded from the database each time the
 * screen resumes, and whenever a ContactInitCompleteEvent arrives on the bus while the screen is
 * showing. Tapping a row hands the matching User to onPick, and the search box opens
 * searchScreen(). Both are protected, so a subclass can change what a tap and a search do.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.edu.cumt.iportal.R;

/** The address book: its users; a tap shows the user, the search box finds one. */
public class ContactActivity extends SherlockActivity {

	/**
	 * Kept in the same order as the adapter's names, so one list position indexes both.
	 */
	private final List<User> users = new ArrayList<User>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		setTitle("通讯录");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.contact_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(users.get(position));
			}
		});
		findViewById(R.id.contact_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, searchScreen()));
			}
		});
	}

	/** The screen the search box opens. */
	protected Class<?> searchScreen() {
		return SearchContactActivity.class;
	}

	/** A tapped user: shows the user. */
	protected void onPick(User user) {
		// The id and name travel as extras with fromType "user", so the detail screen reads the id
		// as a user id, not a friend row id.
		startActivity(new Intent(this, ContactSomeOneDetailActivity.class).putExtra("fromType", "user")
				.putExtra("user", user.getId()).putExtra("userName", user.getUserName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// Events posted while paused were missed because the screen was unregistered, so the list
		// is rebuilt at once. The event argument is unused and may be null.
		onContactInitComplete(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/** Lists the stored users, again when a sync of the address book has answered. */
	@Subscribe
	public void onContactInitComplete(ContactInitCompleteEvent event) {
		users.clear();
		adapter.clear();
		try {
			// On a database error the list stays empty, and the failure is only logged.
			users.addAll(DBHelper.getInstance(this).getUserDao().queryBuilder().orderBy("pinyin", true).query());
		} catch (SQLException e) {
			SeuLogUtil.error(ContactActivity.class.getName(), "users", e);
		}
		for (User user : users) {
			adapter.add(user.getUserName());
		}
	}
}
