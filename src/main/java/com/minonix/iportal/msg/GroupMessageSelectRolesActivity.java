/*
 * Lets the user choose which role or department a group message is sent as, then opens the
 * message-editing screen. Roles are fetched once in onCreate and shown in a grid that keeps at
 * most one tick. The ticked Department is stored in the static currentDept, which
 * GroupMessageSelectReceiverActivity reads to build its recent-contacts request. The next-step
 * button gets its listener only after a non-empty role list has loaded.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 群发消息选择角色页面
 */
public class GroupMessageSelectRolesActivity extends SherlockActivity {
	/**
	 * Has no click listener until roles load, so tapping it earlier does nothing.
	 */
	private TextView nextStepBtn; // 下一步按钮
	private GridView gridviewRoles; // 角色选择网格
	private List<Department> roleList = new ArrayList<Department>(); // 角色列表数据（&部门列表）
	/**
	 * Static, so it outlives this screen. It stays null until a response brings at least one role,
	 * and the personal role is stored with id -1.
	 */
	public static Department currentDept;// 当前选择的角色部门信息
	private GridViewRolesAdapter gridveiwAdapter;

	// 下一步监听
	private OnClickListener nextStepListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 打开编辑消息页面
			Intent intent = new Intent(GroupMessageSelectRolesActivity.this,
					GroupMessageEditContentActivity.class);
			startActivity(intent);
		}
	};

	// 角色选择监听事件
	private OnItemClickListener selectRolesListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clears every tick before setting the tapped one, which keeps at most one role
			// ticked.
			for (Department item : roleList) {
				if(item.isAdd()){
					item.setAdd(false);
				}
			}
			Department item = roleList.get(position);
			item.setAdd(true);
			currentDept=item;//选中的角色部门
			gridveiwAdapter.notifyDataSetChanged();
		}
	};

	// 返回点击事件回调
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_roles);
		initActionBar();

		nextStepBtn = (TextView) findViewById(R.id.btn_next_step);
		gridviewRoles = (GridView) findViewById(R.id.gridview_roles);
		// The adapter is attached before initData, so the network callback's notifyDataSetChanged
		// has an adapter to refresh.
		gridveiwAdapter = new GridViewRolesAdapter(
				GroupMessageSelectRolesActivity.this, roleList);
		gridviewRoles.setAdapter(gridveiwAdapter);
		gridviewRoles.setOnItemClickListener(selectRolesListener);
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		// Cleared before the request so the grid never mixes old and new roles.
		roleList.clear();
		getRolesDeptFromNet(); // 请求部门/角色信息
	}

	
	/**
	 * 从后台获取角色部门信息
	 */
	private void getRolesDeptFromNet() {
		RequestParams params = new RequestParams();
		// The request always sends type "1".
		params.put("type", "1");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RoleDepartment_URL, params,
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
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray jArray = response
											.getJSONArray("data");
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObj = jArray
												.getJSONObject(i);
										// Converting with toString accepts the type as either a
										// JSON string or a number.
										String type = jObj.get("type")
												.toString();
										Department ditem = new Department();
										// The first role is ticked, and is the one the
										// message goes out as until another is tapped.
										if(i==0){
											ditem.setAdd(true);
											GroupMessageSelectRolesActivity.currentDept = ditem;
										}
										// Only type "1" keeps its orgId as the id. Every other
										// type gets id -1, which the receiver screen replaces with
										// the login user's id and request type 0.
										if (type.equals("1")) {//组织
											ditem.setId(Long.parseLong(jObj
													.get("orgId").toString()));
											ditem.setName(jObj.get("orgName")
													.toString());
										} else {//默认角色
											ditem.setId(-1);
											ditem.setName(jObj.get("orgName")
													.toString());
										}
										roleList.add(ditem);
									}									
									gridveiwAdapter.notifyDataSetChanged();
									// An empty role list leaves the next-step button without a
									// listener, so the flow cannot continue.
									if (roleList.size() > 0) {
										nextStepBtn
												.setBackgroundResource(R.drawable.app_bg);
										nextStepBtn
												.setOnClickListener(nextStepListener);
									}
								} else {
									SeuLogUtil
											.error(GroupMessageSelectRolesActivity.class
													.getName(), "获取json数据失败");
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										GroupMessageSelectRolesActivity.class
												.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	private class GridViewRolesAdapter extends BaseAdapter{
		private Context ctx;
		private LayoutInflater inflater;
		private List<Department> data;
	
		public GridViewRolesAdapter(Context ctx,List<Department> data){
			this.ctx=ctx;
			this.data=data;
			inflater=LayoutInflater.from(ctx);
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
			// Returns the department id, so every personal role reports the same id, -1.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			Department depart=(Department) getItem(position);
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_group_message_select_roles, null);
				holder = new ViewHolder();
				holder.departName=(TextView) view.findViewById(R.id.depart_name);
				holder.isSelectImg=(ImageView) view.findViewById(R.id.select_roles_is);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.departName.setText(depart.getName());
			// The tick image shows only for the selected role and is hidden on recycled views
			// otherwise.
			if(depart.isAdd()){
				holder.isSelectImg.setVisibility(View.VISIBLE);	
			}else{
				holder.isSelectImg.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		private class ViewHolder{
			ImageView isSelectImg;
			TextView departName;
		}
		
	}

	// 初始化ActionBar
	private void initActionBar() {
		ActionBarBuilder barBuilder = new ActionBarBuilder(
				GroupMessageSelectRolesActivity.this);
		// Only a back button is configured. Moving forward goes through the next-step button.
		barBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		barBuilder.centerViewOptions(0, null);
		barBuilder.centerTextViewOptions("角色选择", 0);
		barBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(
				GroupMessageSelectRolesActivity.this, null);
		actionBarView.init(barBuilder);
		CommonActionBar.getInstance().setActionBar(
				GroupMessageSelectRolesActivity.this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	public void exitActivity(){
		// Finishes without setting a result, unlike the receiver screen, which returns RESULT_OK.
		finish();
	}
}
