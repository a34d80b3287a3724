/*
 * Runs a full-screen search over the locally stored friends and re-queries on every text change.
 * afterTextChanged toggles the clear button, calls initData with the trimmed text and then
 * notifies the inner adapter. initData refills friendList, which is the same list instance the
 * adapter holds, and reloads the head-image map for the user ids it found. The adapter reads that
 * map field each time it draws a row. Tapping a row opens the contact detail screen; the cancel
 * icon and the empty view both close the activity. Image loading is paused and resumed along with
 * the activity.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 好友的Search
 */
public class MsgFriendSearchActivity extends Activity {
	/**
	 * The adapter holds this same instance, so initData must clear and refill it rather than
	 * assign a new list.
	 */
	private List<Friend> friendList = new ArrayList<Friend>();
	private ListView friendSearchListView;
	private EditText searchEditText;
	private ImageView cancelSearchImageView;
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	private TextView emptyView;
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	/**
	 * This field is reassigned in initData; the inner adapter looks it up on each getView, so it
	 * sees the newest map.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private LinearLayout clearsell;

	/**
	 * The shared DBHelper instance is fetched once and then cached in the field.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friend_search);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		friendSearchListView = (ListView) findViewById(R.id.friend_search_listview);

		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);

		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MsgFriendSearchActivity.this.finish();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The check uses the untrimmed text, so typing only spaces shows the clear button
				// while initData receives "" and hides the list.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}

				// initData must run before notifyDataSetChanged so the adapter redraws from the
				// refilled list.
				initData(searchEditText.getText().toString().trim());
				msgFriendsSearchAdapter.notifyDataSetChanged();

			}
		});

		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long id) {
				Intent intent = new Intent(MsgFriendSearchActivity.this,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");
				// Position i indexes friendList directly, which is valid because the adapter draws
				// from that same list.
				intent.putExtra("userName", friendList.get(i).getUserName());
				intent.putExtra("user", friendList.get(i).getId());
				startActivity(intent);
			}
		});

		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MsgFriendSearchActivity.this.finish();
			}
		});
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		SeuUtil.setListEmptyView(getApplicationContext(), friendSearchListView,
				R.drawable.no_person);
	}

	/**
	 * Setting empty text fires afterTextChanged, which hides this button and empties the results.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			searchEditText.setText("");
		}

	};

	/**
	 * Matches rows whose userName, pinyin, loginName or remark contains the text anywhere; for
	 * example "li" becomes the pattern "%li%" for each of the four columns.
	 */
	private void initData(String accountOrName) {
		// The list is cleared first, so empty input or a SQL failure leaves no stale results.
		friendList.clear();
		if (accountOrName.equals("")) {
			friendSearchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				friendDao = dbHelper.getFriendDao();
				QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
				List<Friend> fs = new ArrayList<Friend>();
				if (!accountOrName.equals(""))
					fs = fbuilder.where().like("userName", "%" + accountOrName + "%").or()
							.like("pinyin", "%" + accountOrName + "%").or().like("loginName", "%" + accountOrName + "%").or().like("remark", "%" + accountOrName + "%")
							.query();

				if (fs != null && fs.size() > 0) {
					friendList.addAll(fs);
					String[] ids = new String[friendList.size()];
					for (int i = 0; i < friendList.size(); i++) {
						// User ids are turned into strings for the head lookup, e.g. 42 becomes
						// "42".
						ids[i] = friendList.get(i).getUserId() + "";
					}
					map = ShowHeadUtil.getInstance(getApplicationContext())
							.queryShowHeadResult(ids);
					friendSearchListView.setVisibility(View.VISIBLE);
				} else {
					// With no matches the dim view is hidden, and the list's own empty view (no
					// person) shows.
					emptyView.setVisibility(View.GONE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Image loading is resumed here and paused in onPause, in step with the activity being
		// visible.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	public class MsgFriendsSearchAdapter extends BaseAdapter {
		private List<Friend> data;
		private Context ctx;
		private LayoutInflater inflater;

		public MsgFriendsSearchAdapter(Context ctx, List<Friend> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Friend item = (Friend) getItem(position);
			View view = convertView;
			ViewHolder holder;
			// A fresh row is inflated and its child views are looked up; the holder is stored as
			// its tag further down on every call.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();
				holder.selectButton = (ImageView) view
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) view
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) view
						.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Rows in search results are never selectable, so the marker is always hidden.
			holder.selectButton.setVisibility(View.GONE);
			// The name shown is the remark first, then the user name, and otherwise "".
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				holder.friendName.setText(item.getRemark());// 备注
			} else if (item.getUserName() != null
					&& !item.getUserName().equals("")) {
				holder.friendName.setText(item.getUserName());// userName
			} else {
				holder.friendName.setText("");
			}
			ShowHeadUtil.getInstance(ctx).showListHead(map.get(item.getUserId()), holder.friendImg, item.getUserId());// List列表头像加载
			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView selectButton;
			ImageView friendImg;
			TextView friendName;
		}
	}
}
