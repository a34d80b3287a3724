/*
 * Shows the logged-in user's friends from the local database as a letter-indexed list, with a
 * fixed group-management row at the top. onCreate reads the user id from the stored login JSON and
 * binds the adapter to the shared itemData list. Each onResume shows a progress dialog and runs
 * MyReadFriendDBTask. That task drops the user's blacklist group, refills itemData sorted by
 * PinyinComparator, refreshes the adapter and closes the dialog. Adapter positions and click
 * positions are both offset by one from itemData indexes because row 0 is the group entry.
 */
package com.minonix.iportal.msg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PinyinComparator;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendListActivity extends SherlockActivity{
	private ListView listView;
	private SideBar sideBar;
	private TextView azText;
	private MsgFriendListAdapter msgFriendsListAdapter;
	/**
	 * The adapter holds this same list object, so clearing and refilling it and then calling
	 * notifyDataSetChanged is how rows change; list row n shows itemData index n-1.
	 */
	private List<Friend> itemData = new ArrayList<Friend>();
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private Dao<Group, Long> groupDao;
	/**
	 * Stays 0 when no login JSON is stored or parsing fails, and both database queries then filter
	 * on ownerId 0.
	 */
	private long userId = 0;
	private boolean queryNet = true;
	private ProgressDialog progressDialog;
	
	/**
	 * Fetched lazily on first use from the background tasks and reused afterwards.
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
        setContentView(R.layout.activity_msg_friend_list);
        
        initActionBar();
        
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
		// An empty value or the literal "0" is treated as no logged-in user.
		if(userJson!=null && userJson.length()>0 && !userJson.equals("0")){
			try {
				JSONObject jsonObject = new JSONObject(userJson);
				// Going through toString lets a numeric or a quoted id parse alike, e.g.
				// {"userId":"42"} and {"userId":42} both give 42.
				userId = Long.parseLong(jsonObject.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.nologon_my)
        .showImageOnFail(R.drawable.nologon_my)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();
    	
		msgFriendsListAdapter = new MsgFriendListAdapter(this, itemData);
    	listView = (ListView) findViewById(R.id.msg_friend_list);
    	listView.setAdapter(msgFriendsListAdapter);
    	
		azText = (TextView) findViewById(R.id.az_text);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		// The index letter view starts hidden and is handed to SideBar together with the list.
		azText.setVisibility(View.INVISIBLE);
    	sideBar.setTextView(azText);
    	sideBar.setListView(listView);
    	
    	listView.setOnItemClickListener(itemClick);
	}
	
	/**
	 * Runs from onResume, so the list is re-read every time the screen returns, e.g. after adding
	 * a friend; the dialog made here is dismissed in MyReadFriendDBTask.onPostExecute.
	 */
	private void initData() {
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog);
		
    	new MyReadFriendDBTask().execute();
	}
	
    private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MsgFriendListActivity.this, MsgFriendsAddActivity.class);
            startActivity(intent);
		}
	};
	
    private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startFriendsListActivity();
		}
	};
    
    private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.addfriend);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("好友列表", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
    
    private void startFriendsListActivity(){
    	this.finish();
    }
    
    @Override
    protected void onPause() {
		// Image loading is paused while the screen is not visible and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
    }
    
    @Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		
		initData();//读取本地好友列表
        
        super.onResume();
	}
    
    private static DisplayImageOptions options;
    
	/**
	 * getCount is friends.size()+1, so an empty friend list still shows the single group row at
	 * position 0.
	 */
	static class MsgFriendListAdapter extends BaseAdapter implements SectionIndexer {

		private Context mContext;
		private List<Friend> friends;

		public MsgFriendListAdapter(Context mContext, List<Friend> mFriends) {
			super();
			this.mContext = mContext;
			this.friends = mFriends;
		}

		@Override
		public int getCount() {
			return friends.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 has no Friend behind it, so an empty string stands in as its item.
			return position == 0 ? "" : friends.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_msg_friend,
						null);
				viewHolder = new ViewHolder();
				viewHolder.tvIndex = (TextView) convertView
						.findViewById(R.id.item_msg_friend_index);
				viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.item_msg_friend_head_img);
				viewHolder.tvUserName = (TextView) convertView
						.findViewById(R.id.item_msg_friend_head_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Row 0 always shows its header with fixed text and the group icon instead of a
			// friend.
			if(position == 0){
				viewHolder.tvIndex.setVisibility(View.VISIBLE);
				viewHolder.tvIndex.setText("创建组");
				
				viewHolder.ivHead.setImageResource(R.drawable.group_round);
				viewHolder.tvUserName.setText("我的分组");
			}else{
				Friend friend = friends.get(position - 1);
				// The section letter is the first character of the converted shown name (the
				// remark, else the user name), upper-cased.
				String catalog = converterToFirstSpell(showName(friend)).substring(0, 1).toUpperCase();
				// Row 1 is the first friend, so its letter header is always shown.
				if (position == 1) {// 字母索引
					viewHolder.tvIndex.setVisibility(View.VISIBLE);
					viewHolder.tvIndex.setText(catalog);
				} else {// 非首次出现字母正常显示
					// A header is hidden when the previous friend's letter matches ignoring case;
					// e.g. previous "张三" converts to "ZS" giving "Z", current "Zoe" gives "Z", so
					// no header. This relies on the PinyinComparator sort keeping same-letter
					// names adjacent.
					if (position > 1) {
						String lastCatalog = converterToFirstSpell(showName(friends.get(position - 2))).substring(0, 1);
						if (catalog.equalsIgnoreCase(lastCatalog)) {
							viewHolder.tvIndex.setVisibility(View.GONE);
						} else {
							viewHolder.tvIndex.setVisibility(View.VISIBLE);
							viewHolder.tvIndex.setText(catalog);
						}
					}
				}
				
				ShowHeadUtil.getInstance(mContext).showFriendListHead(friend, viewHolder.ivHead);
				viewHolder.tvUserName.setText(showName(friend));
			}

			return convertView;
		}

		/**
		 * Returns the remark when it is non-null and non-empty, otherwise the user name.
		 */
		private static String showName(Friend friend) {
			return friend.getRemark() == null || friend.getRemark().equals("") ? friend.getUserName() : friend.getRemark();
		}

		static class ViewHolder {
			TextView tvIndex;
			ImageView ivHead;
			TextView tvUserName;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// This scans by the same shown name as the headers in getView.
			for (int i = 0; i < friends.size(); i++) {
				String l = converterToFirstSpell(showName(friends.get(i))).substring(0, 1);
				char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i + 1;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}
	
	/**
	 * Writes friends in one callBatchTasks batch and then groups in a second one, using
	 * createOrUpdate for each row; an exception from either batch propagates to the caller.
	 */
	private void insertFriendDB(
			final List<Friend> friendList, 
			final List<Group> groupList) throws Exception{
			friendDao
			.callBatchTasks(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					for (Friend fri : friendList) {
						friendDao.createOrUpdate(fri);
					}
					return null;
				}
			});

			groupDao
			.callBatchTasks(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					for (Group gro : groupList) {
						groupDao.createOrUpdate(gro);
					}
					return null;
				}
			});
	}


    /**
     * Builds the visible friend list; on any database exception it returns the empty list, leaving
     * only the group row.
     */
    class MyReadFriendDBTask extends AsyncTask<Object, Integer, List<Friend>> {

		@Override
		protected List<Friend> doInBackground(Object... params) {
			List<Friend> friendList = new ArrayList<Friend>();
			
			try {
				friendDao = getHelper().getFriendDao();
				groupDao = getHelper().getGroupDao();
				
				QueryBuilder<Group, Long> gbuilder = groupDao.queryBuilder();
				List<Group> grs = gbuilder.where().eq("isBlackList", true).and().eq("ownerId", userId).query();
				// 0 means the user has no blacklist group; if several match, only the first one is
				// excluded.
				long bgroupId = 0;
				if (grs != null && grs.size() > 0){
					bgroupId = grs.get(0).getId();
				}
				
				QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
				
				//剔除黑名单
				if (bgroupId != 0) {
					fbuilder.where().ne("groupId", bgroupId).and().eq("ownerId", userId); 
				} else {
					fbuilder.where().eq("ownerId", userId);
				}
				
				friendList = fbuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			return friendList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Friend> result) {
			super.onPostExecute(result);
			itemData.clear();
			
			// Rows are shown when queryNet is true, which it is from the start: the friends in the
			// database are kept in step with the server by FriendUtil.
			if (queryNet) {
				itemData.addAll(result);
				
				// Sorting puts friends with the same first letter next to each other, which the
				// header logic in getView depends on.
				Collections.sort(itemData, new PinyinComparator());
				
				msgFriendsListAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		}
	}
    
   /**
    * Expects params[0] to be the friend list and params[1] the group list; both tables are emptied
    * entirely, not only the current user's rows, before inserting.
    */
   class MyInsertFriendGroupDBTask extends AsyncTask<Object, Integer, Boolean> {

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Object... params) {
			List<Friend> friendList = (List<Friend>) params[0];
			List<Group> groupList = (List<Group>) params[1];
			
			try {
				friendDao = getHelper().getFriendDao();
				groupDao = getHelper().getGroupDao();
				
				TableUtils.clearTable(getHelper().getConnectionSource(), Friend.class);
				TableUtils.clearTable(getHelper().getConnectionSource(), Group.class);
				
				insertFriendDB(friendList, groupList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Returns true even when clearing or inserting threw.
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Re-reading after the insert makes the list reflect the newly written rows.
			new MyReadFriendDBTask().execute();
			super.onPostExecute(result);
		}
	}
   
   AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
       @Override
       public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
       		// Position 0 is the group row; any other position maps to itemData index arg2-1,
       		// matching the adapter's offset.
       		if (arg2 == 0) {
       			Intent intent = new Intent(MsgFriendListActivity.this, MsgGroupManageActivity.class);
			    startActivity(intent);
       		}else {
       			Intent intent = new Intent(MsgFriendListActivity.this, ContactSomeOneDetailActivity.class);
       			intent.putExtra("fromType", "friend");
       			intent.putExtra("fromActivity", "friendList");
     			intent.putExtra("userName", itemData.get(arg2 - 1).getUserName());
     			intent.putExtra("user", itemData.get(arg2 - 1).getId());
     			
	       		startActivity(intent);
		    }
       } 
   };
   
   /**
    * Builds one output character per input character: characters above 128 become the uppercase
    * first letter of their first pinyin reading, e.g. "李Lei" gives "LLei". Characters with no
    * reading are kept as they are.
    */
   public static String converterToFirstSpell(String chines){
       String pinyinName = "";
       char[] nameChar = chines.toCharArray();
       HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
       defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
       defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
       for (int i = 0; i < nameChar.length; i++) {
           if (nameChar[i] > 128) {
               try {
            	   String[] array = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
            	   if(array != null && array.length > 0){
            		   pinyinName += array[0].charAt(0);
            	   }else{
            		   pinyinName += nameChar[i];
            	   }
               } catch (BadHanyuPinyinOutputFormatCombination e) {
                   // On a format exception that character is left out of the result.
                   e.printStackTrace();
               }
           } else {
               // Characters with a code of 128 or below are copied unchanged.
               pinyinName += nameChar[i];
           }
       }
       return pinyinName;
}
}
