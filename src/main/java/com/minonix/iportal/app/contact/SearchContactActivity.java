/*
 * Runs a new database search after every edit of the search box and lists the matching users'
 * names. A user matches when the text appears anywhere in their name, pinyin or login name, and
 * the signed-in user is left out. A tap hands the User to onPick, which a subclass can override.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.edu.cumt.iportal.R;

/** Finds address-book users by name, pinyin or login name; a tap asks to add the user as a friend. */
public class SearchContactActivity extends SherlockActivity {

	/**
	 * Kept in the same order as the adapter's names, so a tapped position finds its User.
	 */
	private final List<User> users = new ArrayList<User>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contact);
		setTitle("查找联系人");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.search_contact_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(users.get(position));
			}
		});
		((EditText) findViewById(R.id.search_contact_edit)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
	}

	/** A tapped user: asks to add the user as a friend. */
	protected void onPick(User user) {
		startActivity(new Intent(this, MsgFriendsAddConfirmActivity.class).putExtra("userId", user.getId())
				.putExtra("from", "SearchContactActivity"));
	}

	private void search(String query) {
		users.clear();
		adapter.clear();
		// An empty or all-space query only clears the list and runs no query.
		if (query.length() > 0) {
			try {
				// Wraps the text as a LIKE pattern: "li" becomes "%li%", which matches "li"
				// anywhere in the column.
				String like = "%" + query + "%";
				// ORMLite joins these clauses left to right, giving ((userName or pinyin) or
				// loginName) and id not the signed-in user.
				users.addAll(DBHelper.getInstance(this).getUserDao().queryBuilder().where().like("userName", like)
						.or().like("pinyin", like).or().like("loginName", like).and()
						.ne("id", SeuMobileUtil.getLoginUserId(this)).query());
			} catch (SQLException e) {
				// A failed query leaves the list empty.
				SeuLogUtil.error(SearchContactActivity.class.getName(), "search", e);
			}
		}
		for (User user : users) {
			adapter.add(user.getUserName());
		}
	}
}
