/*
 * Lets the user pick receivers for a group message from organisation and public contact books, a
 * search screen, and a recent-contacts list reloaded from the server on every resume. Picks go
 * into the static dataOption list, which outlives this screen; each reload compares the fresh list
 * with it to mark entries as already added. The recent-contacts request is keyed by
 * GroupMessageSelectRolesActivity.currentDept or, when that is null, by the intent extras "sendId"
 * and "type_send". The adapter renders the shared data list, and the response handler refills that
 * list and then calls notifyDataSetChanged. Confirm and back both end the screen with RESULT_OK.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  群发消息选择收信人页面
 */
public class GroupMessageSelectReceiverActivity extends SherlockActivity {

	private ScrollView scrollView;
	private LinearLayout orgContacterLayout; // 组织通讯录
	private LinearLayout commonContacterLayout; // 公共通讯录
	private SimpleScrollListView latestContacterLsitview;
	private LinearLayout searchLayout;
	/**
	 * The adapter holds this same list instance, so the response handler has to refill it with
	 * clear/add rather than assign a new list.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>(); //最近联系人数据源
	private GroupMessageSelectReceiverAdapter adapter;
	/**
	 * Static, so choices survive across instances of this screen, and nothing here ever clears it.
	 * The add button appends to it, and each reload reads it to mark rows.
	 */
	public static List<ContactItem> dataOption = new ArrayList<ContactItem>(); // 已选择的收信人
	/**
	 * Sent as the request id when the chosen role has id -1.
	 */
	private long loginID;
	/**
	 * Replaced after every successful load by the head lookup for the listed users' ids. The
	 * adapter reads it by contact id.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	// 搜索监听
	private OnClickListener seachFriendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 打开组织/用户搜索页面(分不同类型数据)
			Intent intent = new Intent(GroupMessageSelectReceiverActivity.this,
					GroupMsgOrgUserSerarchActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	// 公共/组织联系人
	private OnClickListener selectReceiverListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both contact-book rows share this listener, so the clicked view's id picks the
			// screen to open.
			if (v.getId() == R.id.org_contacter_layout) {
				//组织通讯录
				Intent intent = new Intent(
						GroupMessageSelectReceiverActivity.this,
						GroupMessageOrgContacterActivity.class);
				startActivity(intent);
			} else if (v.getId() == R.id.common_contacter_layout) {
				// 公共通讯录
				Intent intent = new Intent(
						GroupMessageSelectReceiverActivity.this,
						GeneralContactActivity.class);
				intent.putExtra("fromType", "1");
				intent.putExtra("fromSource", 1);
				startActivity(intent);
			}

		}
	};
	
	// 确定按钮点击事件回调
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	// 返回点击事件回调
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * The adapter is attached while data is still empty, so the list shows nothing until the first
	 * response arrives.
	 */
	private void loadView() {
		this.setContentView(R.layout.activity_select_receiver);
		this.initActionBar();
		orgContacterLayout = (LinearLayout) findViewById(R.id.org_contacter_layout);
		orgContacterLayout.setOnClickListener(selectReceiverListener);
		commonContacterLayout = (LinearLayout) findViewById(R.id.common_contacter_layout);
		commonContacterLayout.setOnClickListener(selectReceiverListener);
		latestContacterLsitview = (SimpleScrollListView) findViewById(R.id.latest_contacter_lsitview);
		adapter = new GroupMessageSelectReceiverAdapter(GroupMessageSelectReceiverActivity.this, data);
		latestContacterLsitview.setAdapter(adapter);
		searchLayout = (LinearLayout) findViewById(R.id.gmsg_search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		scrollView = (ScrollView) findViewById(R.id.scrollview_select_receiver);
		scrollView.scrollTo(0, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		// Read after the views are built, but still before onResume starts the request that uses
		// it.
		loginID = SeuMobileUtil.getLoginUserId(this);
	}

	
	/**
	 * 获取最近联系人数据
	 */
	private void getLatestContactFromNet() {
		// Chooses the request's type and id. For example, currentDept id 25 gives id "25" and type
		// 1, and id -1 gives the login user's id with type 0. When currentDept is null, the intent
		// extras are used, each defaulting to 0.
		RequestParams params = new RequestParams();
		String id = "";
		int type = 0;
		if (GroupMessageSelectRolesActivity.currentDept != null) {
			// 默认部门
			long sendId =  GroupMessageSelectRolesActivity.currentDept.getId();
			// -1 表示个人角色，使用登录用户id
			if(sendId==-1){
				id = loginID + "";
				type = 0;
			}else{
				id = sendId + "";
				type = 1;
			}	
		} else {
			id = this.getIntent().getLongExtra("sendId", 0) + "";
			type = this.getIntent().getIntExtra("type_send", 0);
		}
		params.put("type", type);
		params.put("id", id);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RecentContacts_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// Cleared first because this runs on every resume, so a reload
								// replaces the rows instead of appending to them.
								data.clear();
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray jArray = response
											.getJSONArray("data");
									int type = 0;
									List<User> userDatas = new ArrayList<User>();
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObj = jArray
												.getJSONObject(i);
										// Going through String.valueOf lets id and type parse
										// whether the JSON holds a number or a string.
										long uuid = Long.parseLong(String
												.valueOf(jObj.get("id")));
										String name = jObj.getString("name");
										type = Integer.parseInt(String
												.valueOf(jObj.get("type")));
										// Type 0 becomes a user row and type 1 a department row.
										// Entries of any other type are dropped.
										if (type == 0) {
											User info = new User();
											// The icon path is relative and built from the id,
											// e.g. uuid 42 gives
											// "/_ids/parsePicServlet?userId=42".
											String iconUrl = "/_ids/parsePicServlet?userId=" + uuid;
											info.setId(uuid);
											info.setUserName(name);
											info.setIconUrl(iconUrl);
											ContactItem item = new ContactItem(info);
											data.add(item);
											userDatas.add(info);
										} else if (type == 1) {
											Department item = new Department();
											item.setId(uuid);
											item.setName(name);
											ContactItem citem = new ContactItem(item);
											data.add(citem);
										}
									}
									// Only users go into the head lookup. Department rows get a
									// fixed drawable instead.
									String[] ids = new String[userDatas.size()];
									for (int i = 0; i < userDatas.size(); i++) {
										ids[i] = userDatas.get(i).getId() + "";
									}
									map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);									
									//用dataOption和data进行比较
									if(dataOption!=null&&data!=null&&data.size()>0){
											// A row counts as added only when some chosen item has
											// the same id and the same kind. User 7 and department
											// 7 do not match. The flag is set on every row, true
											// or false, so marks from the previous load are
											// replaced.
											for(ContactItem citem:data){
												boolean add=false;
												for(ContactItem titem:dataOption){
													if(titem.getId()==citem.getId()&&!titem.isDept()&&!citem.isDept()){
														add=true;
													}else if(titem.getId()==citem.getId()&&titem.isDept()&&citem.isDept()){
														add=true;
													}
												}
												citem.setAdd(add);
											}
											
									}
									//选中账号组织包含的人均高亮显示
									if(data!=null&&data.size()>0){
										// This second pass only ever sets true. A user row is also
										// marked when its parent department id belongs to a chosen
										// department.
										for(ContactItem citem:data){
											if(!citem.isDept()&&contain(citem.getParentDeptId(),dataOption)){
												citem.setAdd(true);
											}
										}
									}
									// Reached only when result is "1"; other results just log.
									adapter.notifyDataSetChanged();
								} else {
									SeuLogUtil
											.error(GroupMessageSelectReceiverActivity.class
													.getName(), "获取json数据失败");
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										GroupMessageSelectReceiverActivity.class
												.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	private void initData() {
		//后台数据
		getLatestContactFromNet();
	}
	
	@Override
	protected void onPause() {
		// Image loading is paused while the screen is hidden and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
		// Reloading on each resume refreshes the marks after returning from the contact-book or
		// search screens.
		initData();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity(); // the OK result is set before the screen finishes, as on confirm
		super.onBackPressed();
	}
	
	//判断部门组织id是否在data中已经存在了
	private boolean contain(long deptId,List<ContactItem> data){
		// Scans only department entries and stops at the first matching id. An empty list gives
		// false.
		boolean rntm=false;
		for (ContactItem item : data) {
			if(rntm){
				break;
			}
			if(item.isDept()){
				if(deptId==item.getId()){
					rntm=true;
				}
			}
			
		}
		return rntm;
	}

	/**
	 * Positions index straight into the shared data list, and getItemId returns the position
	 * itself.
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater inflater;
		private List<ContactItem> data;

		public GroupMessageSelectReceiverAdapter(Context ctx,
				List<ContactItem> data) {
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(position);
			ViewHolder holder = null;
			View view = convertView;
			// Recycled rows reuse their ViewHolder from the tag, so every field below must be
			// reset on each bind.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_group_message_receiver,
						null);
				holder = new ViewHolder();
				holder.contacterName = (TextView) view
						.findViewById(R.id.contacter_name);
				holder.addView = (TextView) view
						.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) view
						.findViewById(R.id.group_msg_added_view);
				holder.headImg = (ImageView) view.findViewById(R.id.contacter_img);
				holder.awworImg = (ImageView) view
						.findViewById(R.id.contacter_add_arrow);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The arrow is hidden on every row in this list.
			holder.awworImg.setVisibility(View.GONE);
			// Exactly one of the add and added buttons is visible, following isAdd.
			if (!item.isAdd()) {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addedView.setVisibility(View.GONE);
			} else {
				holder.addedView.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
			}
			// Re-created on every bind so the listener captures this position's item. Setting
			// isAdd before appending keeps a second tap from adding a duplicate to dataOption.
			holder.addView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!item.isAdd()) {
						item.setAdd(true);
						dataOption.add(GroupMessageSelectReceiverAdapter.this.data.get(position));
						notifyDataSetChanged();
					}
				}
			});
			holder.contacterName.setText(item.getName());
			if(item.isDept()){
				holder.headImg.setImageResource(R.drawable.group_round);
			}else{
				// map.get may give null for an id the last lookup did not return.
				ShowHeadUtil.getInstance(ctx).showListHead(map.get(item.getId()), holder.headImg, item.getId());
			}
			return view;
		}

		private class ViewHolder {
			 // 联系人(个人\组织)名称
	        TextView contacterName;
	        // 可以添加的按钮
	        TextView addView;
	        // 已添加的按钮
	        TextView addedView;
	        // 提示图标
	        ImageView awworImg;
	        // 联系人图标
	        ImageView headImg;
		}
	}
	
	// 初始化ActionBar
	private void initActionBar() {
		// Back and the right-hand confirm text both call exitActivity.
		ActionBarBuilder barBuilder = new ActionBarBuilder(
				GroupMessageSelectReceiverActivity.this);
		barBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		barBuilder.centerViewOptions(0, null);
		barBuilder.centerTextViewOptions("选择收信人", 0);
		barBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
		barBuilder.rightTextViewOptions("确定", 0);
		barBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(
				GroupMessageSelectReceiverActivity.this, null);
		actionBarView.init(barBuilder);
		CommonActionBar.getInstance().setActionBar(
				GroupMessageSelectReceiverActivity.this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));

	}
	
	public void exitActivity(){
		// Confirm and back both return RESULT_OK, so a caller cannot tell them apart by the result
		// code.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
