/*
 * Lists users as rows that each offer an add-friend action, and runs the check that decides what
 * that action does. A tap posts the user's id to the friend-check URL, and the reply leads to one
 * of three outcomes: the add-confirm screen opens, a failure is logged, or, for an existing
 * friend, the returned record is saved locally and a toast or a blacklist prompt is shown. The
 * clickCheck flag is shared by every row's listener and the HTTP callbacks, so only one check runs
 * at a time. The database write runs on an AsyncTask that first loads the friend DAO into a field
 * that insertFriendDB then reads.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendsAddAdapter extends BaseAdapter{
	
	/**
	 * Set when a check request starts and cleared in onSuccess or onFailure; while it is true,
	 * taps on any row are ignored.
	 */
	private boolean clickCheck  = false;
	private Context ctx;
	private List<User> data;
	private String groupId;
	private DisplayImageOptions options;
	
	private LayoutInflater inflater;
	
	private DBHelper dbHelper;
	/**
	 * Null until MyInsertFriendDBTask assigns it in doInBackground, and insertFriendDB relies on
	 * that assignment having happened first.
	 */
	private Dao<Friend,Long> friendDao;

	public MsgFriendsAddAdapter(Context ctx, List<User> data ) {
		super();
		this.ctx = ctx;
		this.data = data;
		inflater = LayoutInflater.from(ctx);
		// Loading and failure both show the same default head drawable, with memory and disk
		// caching on.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my)
			.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
			.build();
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
		// Row ids are the users' own ids, not list positions.
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User item = (User) getItem(position);
		ViewHolder holder = null;
		// A fresh row is inflated and its child views are looked up once; recycled rows reuse the
		// holder stored as the view's tag.
		if (convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_msg_friends_add, null);
			holder.btt = (LinearLayout)convertView.findViewById(R.id.adddetail_btt);
			holder.headImg = (ImageView)convertView.findViewById(R.id.item_msg_friends_add_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_msg_friends_add_name);
			holder.addFriendView = (TextView) convertView.findViewById(R.id.friend_add_textview);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.name.setText(item.getUserName());

		if (item != null) {
			ShowHeadUtil.getInstance(ctx).showContactListHead(item, holder.headImg);

			// The listener is set again on every bind because rows are recycled, so it captures
			// the item at the current position.
			holder.addFriendView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(!clickCheck){
						clickCheck = true;
						checkFriendById(item.getId(),item.getUserName());
					}
				}
				
			});
		}
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Posts userId with login required and branches on the reply's "result" string: "1" means
	 * already a friend, "0" means the request failed, and any other value opens the confirm
	 * screen.
	 */
	void checkFriendById(final long userId,final String userName){
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if(response != null){
					try {
						String result = response.getString("result");
				
						if(result.equals("1")){
							// 已经添加过好友
							JSONObject data = response.getJSONObject("data");
							// Builds the local friend record from the "data" object; the numeric
							// fields are read as text and parsed to long.
							Friend friend = new Friend();
							friend.setId(Long.parseLong(data.get("id").toString()));
							friend.setUserId(Long.parseLong(data.get("userId").toString()));
							friend.setLoginName(data.getString("loginName"));
							friend.setIconUrl(data.getString("iconUrl"));
							// hasPhoto is true only when the server sends the string "1".
							friend.setHasPhoto(data.getString("hasPhoto")!=null&&data.getString("hasPhoto").equals("1"));
							friend.setSex(data.getString("sex"));
							friend.setMobilePhone(data.getString("mobilePhone"));
							friend.setTelephone(data.getString("telePhone"));
							friend.setEmail(data.getString("email"));
							friend.setPinyin(data.getString("pinyin"));
							String remark = data.getString("noteName");
							// The remark is the note name when that is non-empty and "" otherwise.
							if(remark!=null && !remark.equals("")){
								friend.setRemark(remark);
							}else{
								friend.setRemark("");
							}
							friend.setUserName(data.getString("userName"));
							friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
							// Field4 and isActivated may be absent: then Field4 becomes "" and
							// activation false, and isActivated counts as true only for "1".
							friend.setField4(data.has("Field4")?data.getString("Field4"):"");
							friend.setActivated(data.has("isActivated")?(data.getString("isActivated").equals("1")):false);
							// The owner is the logged-in user, and owner plus userId is the pair
							// the insert task deletes by.
							long myId = SeuMobileUtil.getLoginUserId(ctx);
							friend.setOwnerId(myId);
							// The save runs in the background without being awaited, so the UI
							// branch below proceeds at once.
							new MyInsertFriendDBTask().execute(friend);
							// For example, a reply with groupId -10 shows a prompt whose confirm
							// button still opens the add-confirm screen, while any other group
							// only shows a toast. The cast needs ctx to be an Activity.
							if(friend.getGroupId() == -10){
								((Activity)ctx).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog dialog = new AlertDialog.Builder(ctx).create();
										dialog.setTitle("提示");
										dialog.setMessage("该人员已经在你的黑名单中，是否继续添加好友？");
										dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(ctx,MsgFriendsAddConfirmActivity.class);
												intent.putExtra("userId", userId);
												intent.putExtra("from", "MsgFriendsAddActivity");
												ctx.startActivity(intent);
											}
										});
										dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										dialog.show();
									}
								});
								
							}else{
								Toast.makeText(ctx, "你们已经是好友", Toast.LENGTH_SHORT).show();;
							}
						}else if(result.equals("0")){
							// 请求失败
							SeuLogUtil.error(MsgFriendsAddActivity.class.getName(), "请求失败");
						}else {
							// 转到添加好友页面
							Intent intent = new Intent(ctx,MsgFriendsAddConfirmActivity.class);
							// Reached for any result other than "1" or "0".
							intent.putExtra("userId", userId);
							intent.putExtra("from", "MsgFriendsAddActivity");
							ctx.startActivity(intent);
						}
					} catch (JSONException e) {
						// JSON errors are only logged; the flag is still cleared after the null
						// check.
						SeuLogUtil.error(MsgFriendsAddActivity.class.getName(), "解析json数据失败", e);;
					}
				}
				super.onSuccess(statusCode, headers,response);
				// Cleared after every success, including a null response, so taps work again.
				clickCheck = false ;
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers,throwable, errorResponse);
				// Failures clear the flag too, so a failed request does not leave the buttons
				// locked.
				clickCheck = false ;
			}
		});
	}
	
	void setGroupId(String groupId){
		this.groupId = groupId;
	}
	
	/**
	 * Runs createOrUpdate inside an ORMLite batch task; friendDao must already be set by the
	 * insert task.
	 */
	private void insertFriendDB(final Friend fri)throws Exception{
		friendDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
			
		});
	}
	
	/**
	 * Fetches the shared helper on first use and keeps it for later calls.
	 */
	private DBHelper getHelper(){
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(ctx);
		}
		return dbHelper;
	}

	class MyInsertFriendDBTask extends AsyncTask<Object, Integer, Friend>{

		@Override
		protected Friend doInBackground(Object... params) {
			// Expects one Friend as the first parameter.
			Friend fri = (Friend) params[0];
			try {
				friendDao = getHelper().getFriendDao();
				// Removes any row for this owner and friend user before inserting, so each pair
				// keeps a single row whatever id the server sends.
				friendDao.executeRaw(" delete from t_m_friend where userId=? and ownerId=? "
						, fri.getUserId()+"",fri.getOwnerId()+"");
				insertFriendDB(fri);
			} catch (Exception e) {
				// Database errors are printed and swallowed; the friend is still returned, and
				// onPostExecute does nothing with the result.
				e.printStackTrace();
			}
			return fri;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Holds the row's child views so recycled rows skip the view lookups.
	 */
	private class ViewHolder {
		LinearLayout btt;
		ImageView headImg;
		TextView name;
		TextView addFriendView;
	}

}
