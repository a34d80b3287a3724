/*
 * Lets the user pick message receivers by walking a tree of departments and users, marking rows as
 * added to the shared selection list GroupMessageSelectReceiverActivity.dataOption. On create,
 * getDeptsFromNet loads the department tree once, shows the top departments at the root and files
 * every department under its parent in orgsMap. Opening a department fills the list in one of two
 * ways: from the local database, when the department has a stored record and permission, or else
 * through getUserFromNet, which either pages users from the server or shows only child
 * departments. Each level's rows are cached in map, and a stack of parent ids lets exitActivity
 * restore the previous level without a request. The load paths mark rows that already appear in
 * the selection before refreshing the adapter.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按组织架构选择收信人的列表页面
 *
 */
public class GroupMessageOrgContacterActivity extends SherlockActivity
		implements XListView.IXListViewListener {
	/**
	 * Rows on screen. The adapter holds this same list instance, so it is only changed in place
	 * with clear and addAll and is never replaced.
	 */
	private List<ContactItem> data;
	private DBHelper dbHelper;
	private XListView orgContacterLsitview;
	/**
	 * Department whose contents are shown; 0 at the root.
	 */
	private long currentParentId = 0L;
	/**
	 * Parent of the shown department, whose cached rows exitActivity restores.
	 */
	private long currentParentParentId = 0L;
	private long loginID;
	/**
	 * Next page of users to request; reset to 1 when a department is opened or refreshed.
	 */
	private long page = 1;
	/**
	 * Page size sent to the server, and the threshold below which an answer counts as the last
	 * page.
	 */
	private long pageSize = 10L;
	/**
	 * Navigation depth: 1 is the root list, each opened department adds one and exitActivity
	 * removes one, closing the screen at 0.
	 */
	private int count = 0;
	private GroupMessageOrgContacterAdapter adapter;
	/**
	 * Copies of each level's rows by department id, so going back or reopening a level needs no
	 * request.
	 */
	private Map<Long, List<ContactItem>> map = new HashMap<Long, List<ContactItem>>();
	/**
	 * Stack of parent ids, one pushed for each opened department and popped by exitActivity.
	 */
	private List<Long> currentParentParentIds = new ArrayList<Long>();
	/**
	 * Head display results by user id, read by the adapter to draw user pictures.
	 */
	private Map<Long,ShowHeadResult> resultMap = new HashMap<Long,ShowHeadResult>();
	public boolean initRootDept = false;
	/**
	 * Child departments by parent id, filled by the tree load; key 0 holds the top departments.
	 */
	public Map<Long,List<ContactItem>> orgsMap = new HashMap<Long,List<ContactItem>>();
	/**
	 * Permission flag for each opened department id, read by getUserFromNet to choose between a
	 * server request and child departments only.
	 */
	private Map<Long,Boolean> permMap = new HashMap<Long, Boolean>();
	/**
	 * Re-syncs the added flags on return from another screen, since the shared selection may have
	 * changed there. The first pass sets each flag from scratch: a user row matches a selected
	 * user with the same id and a department row a selected department with the same id, so a user
	 * and a department sharing an id never match. The second pass only turns flags on, for users
	 * whose parent department is itself selected.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		if(GroupMessageSelectReceiverActivity.dataOption != null && data!= null && data.size() > 0) {
			for(ContactItem item:data) {
				boolean bNot = false;
				for(ContactItem temp:GroupMessageSelectReceiverActivity.dataOption) {
					if(temp.getId() == item.getId() && !temp.isDept() && !item.isDept()) {
						bNot = true;
					}
					if(temp.getId() == item.getId() && temp.isDept() && item.isDept()) {
						bNot = true;
					}
				}
				item.setAdd(bNot);
			}
			
		}
		if(data!=null&&data.size()>0){
			for(ContactItem item : data){
				if(!item.isDept()){
					long id = item.getParentDeptId();
					if(contain(id,GroupMessageSelectReceiverActivity.dataOption)){
						item.setAdd(true);
					}
				}
				
			}
		}
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * 初始化
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_org);
		initActionBar();
		data = new ArrayList<ContactItem>();
		// The root (id 0) is recorded without permission, so getUserFromNet at the root never
		// posts a user request and only shows child departments from orgsMap.
		permMap.put(0L, false);
		orgContacterLsitview = (XListView) findViewById(R.id.org_contacter_lsitview);
		adapter = new GroupMessageOrgContacterAdapter(this, data);
		orgContacterLsitview.setAdapter(adapter);
		orgContacterLsitview.setXListViewListener(this);
		orgContacterLsitview.setPullRefreshEnable(true);
		orgContacterLsitview.setOnItemClickListener(itemClicklistener);
		count++;
		User user = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user the screen closes before any load.
		if (user == null) {
			finish();
		} else {
			loginID = user.getId();
			initData();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	};

	/**
	 * Goes up one level. Above depth 0 the parent level's rows are restored from map under
	 * currentParentParentId, so that level must have been cached when it was shown.
	 */
	public void exitActivity() {
		count--;
		if (count == 0) {
			finish();
			onDestroy();
		} else {
			data.clear();
			adapter.notifyDataSetChanged();
			int userCount = 0 ;
			for (ContactItem item : map.get(currentParentParentId)) {
				data.add(item);
				if (!item.isDept()) {
					userCount++;
				}
			}
			// page becomes the next page after the users already cached: with a page size of 10,
			// 20 users give page 3 and 25 users give page 4.
			if (userCount % SettingManager.PageSize == 0) {
				page = (userCount / SettingManager.PageSize + 1);
			} else {
				page = (userCount / SettingManager.PageSize + 2);
			}
			// Load-more stays on only when the user count is a nonzero multiple of the page size,
			// since a shorter last page means the server had no more: 0, 5 or 25 users turn it
			// off, 20 turns it on.
			if (userCount == 0) {
				orgContacterLsitview.setPullLoadEnable(false);
			} else if (userCount % SettingManager.PageSize < SettingManager.PageSize
					&& (userCount % SettingManager.PageSize) > 0) {
				orgContacterLsitview.setPullLoadEnable(false);
			} else if ((userCount) % SettingManager.PageSize == 0) {
				orgContacterLsitview.setPullLoadEnable(true);
			}
			// Pops the stack: the parent becomes the shown department, and the new top of the
			// stack, or 0 when empty, becomes its parent.
			currentParentParentIds.remove(currentParentParentIds.size() - 1);
			currentParentId = currentParentParentId;
			if (currentParentParentIds.size() > 0) {
				currentParentParentId = currentParentParentIds
						.get(currentParentParentIds.size() - 1);
			} else {
				currentParentParentId = 0L;
			}
			adapter.notifyDataSetChanged();
			orgContacterLsitview.setSelection(1);
		}
	}

	/**
	 * Opens department rows; user rows do nothing on click and are added through their add button.
	 * Clicks within 200 ms of the last handled one are ignored, so a double tap cannot push the
	 * same department twice and raise count by two.
	 */
	private AdapterView.OnItemClickListener itemClicklistener = new AdapterView.OnItemClickListener() {
		private long lastClickTime = 0L;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (System.currentTimeMillis() - lastClickTime >= 200L) {

				lastClickTime = System.currentTimeMillis();
				// List positions are one ahead of data indexes, so position - 1 picks the clicked
				// row.
				if (data.get(position - 1).isDept()) {
					count++;
					page = 1;
					currentParentParentId = data.get(position - 1)
							.getParentDeptId();
					// Pushes the clicked department as the new level; its permission flag is
					// stored because getUserFromNet reads permMap for the current id.
					currentParentParentIds.add(currentParentParentId);
					currentParentId = data.get(position - 1).getId();
					permMap.put(currentParentId, data.get(position-1).isHasPerm());
					adapter.notifyDataSetChanged();
					
					// A level shown before is restored from map without any request, with page and
					// load-more worked out as in exitActivity; here only users whose parent
					// department is selected are re-marked.
					if (map.get(currentParentId) != null) {
						data.clear();
						int userCount = 0;
						for (ContactItem item : map.get(currentParentId)) {
							data.add(item);
							if (!item.isDept()) {
								userCount++;
							}
						}
						if (userCount % SettingManager.PageSize == 0) {
							page = (userCount / SettingManager.PageSize + 1);
						} else {
							page = (userCount / SettingManager.PageSize + 2);
						}
						if (userCount == 0) {
							orgContacterLsitview.setPullLoadEnable(false);
						} else if (userCount % SettingManager.PageSize < SettingManager.PageSize
								&& (userCount % SettingManager.PageSize) > 0) {
							orgContacterLsitview.setPullLoadEnable(false);
						} else if ((userCount) % SettingManager.PageSize == 0) {
							orgContacterLsitview.setPullLoadEnable(true);
						}
						if(data!=null&&data.size()>0){
							for(ContactItem item : data){
								if(!item.isDept()){
									if(contain(item.getParentDeptId(),GroupMessageSelectReceiverActivity.dataOption)){
										item.setAdd(true);
									}
								}
								
							}
						}
						adapter.notifyDataSetChanged();
						orgContacterLsitview.setSelection(0);
					} else { // 列表中无内容
						// For an uncached level the stored department is looked up, and if the
						// clicked row shows the same department, that row's converted copy
						// replaces it, so the permission flag on the list row wins over the stored
						// one. This must run before data.clear below, since it reads the rows of
						// the level being left.
						Department dept = null;
						try {
							dept = getHelper().getDeptDao().queryForId(currentParentId);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if(dept!=null&&data!=null){
							for(ContactItem item : data){
								if(item.isDept() && dept.getId() == item.getId()){
									dept = item.convert2Department();
								}
							}
						}
						data.clear();
						// Without a stored record or without permission the rows come from
						// getUserFromNet; otherwise the child departments from orgsMap and all
						// users linked to the department in the local tables are shown at once.
						if(dept == null || !dept.isHasPerm()){
							getUserFromNet();
						}else{
							try{
								List<ContactItem> childDepts = orgsMap.get(currentParentId);
								List<ContactItem> items = new ArrayList<ContactItem>();
								if(childDepts!=null){
									items.addAll(childDepts);
								}
								// Columns are read by position in the order selected; hasPhoto and
								// isActivated are stored as integers where 1 means true.
								GenericRawResults<String[]> users = getHelper().getUserDao().queryRaw(
										"select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.isActivated from t_m_user u"
										+" join t_m_dept_user du on u.id=du.userId where deptId=? order by u.id", String.valueOf(currentParentId));
								Iterator<String[]> iter = users.iterator();
								List<User> userList = new ArrayList<User>();
								while (iter.hasNext()) {
									String[] result = iter.next();
									User user = new User();
									user.setId(Long.parseLong(result[0]));
									user.setUserName(result[1]);
									user.setIconUrl(result[2]);
									user.setHasPhoto(Integer.parseInt(result[3]) == 1 );
									user.setSex(result[4]);
									user.setActivated(Integer.parseInt(result[5])==1);
									user.setOrgId(currentParentId);
									userList.add(user);
									items.add(new ContactItem(user));
								}
								// The ids of the users read are collected to fetch their head
								// display results in one call, kept in resultMap for the adapter.
								String[] ids = new String[userList.size()];
								for(int i=0;i<userList.size();i++){
									ids[i] = String.valueOf(userList.get(i).getId());
								}
								Map<Long, ShowHeadResult> headResults = new HashMap<Long, ShowHeadResult>();
								headResults = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
								resultMap.putAll(headResults);
								users.close();
								data.clear();
								adapter.notifyDataSetChanged();
								data.addAll(items);
								if(GroupMessageSelectReceiverActivity.dataOption!=null&&data!=null&&GroupMessageSelectReceiverActivity.dataOption.size()>0&&data.size()>0){
									for (ContactItem item : data) {  
										for(ContactItem temp : GroupMessageSelectReceiverActivity.dataOption){
											if(temp.getId() == item.getId() && !temp.isDept() && !item.isDept()){
												item.setAdd(true);
											}
											if(temp.getId() == item.getId() && temp.isDept() && item.isDept()){
												item.setAdd(true);
											}
										}
									}
								}
								if(data!=null&&data.size()>0){
									for(ContactItem item : data){
										if(!item.isDept()){
											if(contain(item.getParentDeptId(),GroupMessageSelectReceiverActivity.dataOption)){
												item.setAdd(true);
											}
										}
										
									}
								}
								// A copy is cached, since data itself is cleared and refilled when
								// other levels are shown.
								List<ContactItem> tempData = new ArrayList<ContactItem>();
								tempData.addAll(data);
								map.put(currentParentId, tempData);
								
								adapter.notifyDataSetChanged();
								orgContacterLsitview.setSelection(0);
							}catch(Exception e){
								e.printStackTrace();
							}
								// The whole level comes from the database at once, so load-more is
								// switched off afterwards, even when the query threw.
								orgContacterLsitview.setPullLoadEnable(false);
						}
						
					}
				}
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Confirm opens the content editor with CLEAR_TOP and SINGLE_TOP, so an instance already in
	 * the back stack is brought forward instead of a new one, then returns RESULT_OK and closes
	 * this screen.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GroupMessageOrgContacterActivity.this, GroupMessageEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			setResult(RESULT_OK, intent);
			finish();
		}

		
	};

	/**
	 * Fills the current level from currentParentId, page and permMap. permMap must hold the
	 * current id, because the stored Boolean is unboxed; onCreate puts 0 and each opened
	 * department puts its own id. Without a chosen department in
	 * GroupMessageSelectRolesActivity.currentDept or without permission, only child departments
	 * are shown and no request is sent.
	 */
	private void getUserFromNet() {
		orgContacterLsitview.setPullLoadEnable(true);
		boolean currentParentPerm = permMap.get(currentParentId);
		if (GroupMessageSelectRolesActivity.currentDept == null || !currentParentPerm) {
			// Child departments are added only on the first page, and only once. Later pages add
			// users after them.
			if (page == 1&&orgsMap.get(currentParentId)!=null&&orgsMap.get(currentParentId).size()>0&&!data.containsAll(orgsMap.get(currentParentId))) {
				data.addAll(orgsMap.get(currentParentId));
			}
			if(GroupMessageSelectReceiverActivity.dataOption!=null&&data!=null&&GroupMessageSelectReceiverActivity.dataOption.size()>0&&data.size()>0){
				for (ContactItem item : data) {
					for(ContactItem temp : GroupMessageSelectReceiverActivity.dataOption){
						if(temp.getId() == item.getId() && !temp.isDept() && !item.isDept()){
							item.setAdd(true);
						}
						if(temp.getId() == item.getId() && temp.isDept() && item.isDept()){
							item.setAdd(true);
						}
					}
				}
			}
			if(data!=null&&data.size()>0){
				for(ContactItem item : data){
					if(!item.isDept()){
						long id = item.getParentDeptId();
						if(contain(id,GroupMessageSelectReceiverActivity.dataOption)){
							item.setAdd(true);
						}
					}
					
				}
			}
			List<ContactItem> tempData = new ArrayList<ContactItem>();
			tempData.addAll(data);
			map.put(currentParentId, tempData);
			isRefreshing = false;
			isLoadingMore = false;
			adapter.notifyDataSetChanged();
			// The child departments are the whole level in this branch, so there is nothing more
			// to load.
			orgContacterLsitview.setPullLoadEnable(false);
			orgContacterLsitview.stopLoadMore();
			orgContacterLsitview.stopRefresh();
		}else if (GroupMessageSelectRolesActivity.currentDept != null && currentParentPerm ) {
				RequestParams params = new RequestParams();
				params.put("parentId", String.valueOf(currentParentId));
				params.put("pageSize", String.valueOf(pageSize));
				params.put("page", String.valueOf(page));
				params.setNeedLogin(true);
				// The department asked for; an answer that comes after the user left it is dropped.
				final long parentId = currentParentId;
				SeuHttpClient.getClient().post(Urls.FetchUser17_5_Url, params,
						new SudyJsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								isRefreshing = false;
								isLoadingMore = false;
								orgContacterLsitview.stopLoadMore();
								orgContacterLsitview.stopRefresh();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								if (response != null && parentId == currentParentId) {
									JSONObject jObj1;
									try {
										String result = response
												.getString("result");
										if (result.equals("1")) {
											List<User> users = new ArrayList<User>();
											// On the first page the child departments are placed
											// before the users; later pages only append users to
											// the rows already shown.
											if (page == 1&&orgsMap.get(currentParentId)!=null&&orgsMap.get(currentParentId).size()>0) {
												data.addAll(orgsMap.get(currentParentId));
											}
											JSONArray jArray = response.getJSONArray("data");
											if (jArray.length() > 0) {
												// page advances only when the answer brought users,
												// so an empty answer leaves the same page to be
												// requested next time.
												page++;
												for (int i = 0; i < jArray.length(); i++) {
													jObj1 = jArray.getJSONObject(i);
													User user = new User();
													user.setId(Long.parseLong(String.valueOf(jObj1.get("userId"))));
													user.setUserName(jObj1.getString("userName"));
													user.setIconUrl("/_ids/parsePicServlet?userId="+ jObj1.get("userId").toString());
													// A missing hasPhoto key counts as having a photo;
													// only the value "0" means none.
													user.setHasPhoto(!jObj1.has("hasPhoto")||jObj1.getString("hasPhoto")==null||!jObj1.getString("hasPhoto").equals("0"));
													user.setOrgId(Long.parseLong(jObj1.get("orgId").toString()));
													ContactItem item = new ContactItem(user);
													// Each user row is tied to the department shown,
													// which contain checks to mark users of a selected
													// department.
													item.setParentDeptId(currentParentId);
													data.add(item);
													users.add(user);
												}
												String[] ids = new String[users.size()];
												for(int i=0;i<users.size();i++){
													ids[i] = String.valueOf(users.get(i).getId());
												}
												Map<Long, ShowHeadResult> headResults = new HashMap<Long, ShowHeadResult>();
												headResults = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
												resultMap.putAll(headResults);
											}
											// A page shorter than pageSize is the last one: with
											// pageSize 10, an answer of 4 users turns load-more
											// off, while 10 users leave it on.
											if (jArray.length() < pageSize) {
												orgContacterLsitview.setPullLoadEnable(false);
											}
											if(GroupMessageSelectReceiverActivity.dataOption!=null&&data!=null&&GroupMessageSelectReceiverActivity.dataOption.size()>0&&data.size()>0){
												for (ContactItem item : data) {
													for(ContactItem temp : GroupMessageSelectReceiverActivity.dataOption){
														if(temp.getId() == item.getId() && !temp.isDept() && !item.isDept()){
															item.setAdd(true);
														}
														if(temp.getId() == item.getId() && temp.isDept() && item.isDept()){
															item.setAdd(true);
														}
													}
												}
											}
											if(data!=null&&data.size()>0){
												for(ContactItem item : data){
													if(!item.isDept()){
														long id = item.getParentDeptId();
														if(contain(id,GroupMessageSelectReceiverActivity.dataOption)){
															item.setAdd(true);
														}
													}
													
												}
											}
											// The level is cached again after each page, so the
											// cached copy holds every page loaded so far and a
											// later return shows them all.
											List<ContactItem> tempData = new ArrayList<ContactItem>();
											tempData.addAll(data);
											map.put(currentParentId, tempData);
											
											isRefreshing = false;
											isLoadingMore = false;
											adapter.notifyDataSetChanged();
											orgContacterLsitview.stopLoadMore();
											orgContacterLsitview.stopRefresh();
										} else {
											SeuLogUtil
													.error(
															GroupMessageOrgContacterActivity.class
																	.getName(),
															"获取json数据失败");
											isRefreshing = false;
											isLoadingMore = false;
											orgContacterLsitview.stopLoadMore();
											orgContacterLsitview.stopRefresh();
										}
									} catch (JSONException e) {
										SeuLogUtil
												.error(
														GroupMessageOrgContacterActivity.class
																.getName(),
														"解析json数据失败");
										orgContacterLsitview.stopLoadMore();
										orgContacterLsitview
												.setPullLoadEnable(false);
									}
								}
								super.onSuccess(statusCode, headers, response);
							}

						});
			}
	}


	/**
	 * Loads the department tree for the department chosen in
	 * GroupMessageSelectRolesActivity.currentDept; nothing is sent when it is null. An id of -1
	 * sends the logged-in user's id with type 0 instead of a department id with type 1.
	 */
	private void getDeptsFromNet() {
		orgContacterLsitview.setPullLoadEnable(true);
		if (GroupMessageSelectRolesActivity.currentDept != null) {
			long deptId = GroupMessageSelectRolesActivity.currentDept.getId();
			final String paramId;
			if(deptId == -1)
				paramId = String.valueOf(SeuMobileUtil.getLoginUserId(getApplicationContext()));
			else
				paramId = String.valueOf(deptId);
			RequestParams params = new RequestParams();
			params.put("type", deptId == -1 ? 0 : 1);
			params.put("ouId", paramId);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.FetchOrg17_5_Url, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							isRefreshing = false;
							orgContacterLsitview.stopRefresh();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									String result=response.getString("result");
									if (result.equals("1")) {
										data.clear(); // the root answer replaces what an earlier root load showed
										JSONObject jObj=response.getJSONObject("data");
										JSONArray jArray1 = jObj.getJSONArray("orgs");
										// Every department in orgs is filed in orgsMap under its
										// parent id, which the click and getUserFromNet paths
										// later read as that department's children. Those whose id
										// appears in tops get parent 0 and form the root level:
										// department 5 with parent 3 listed in tops goes into data
										// and into orgsMap under 0, while department 7 with parent
										// 5 goes only into orgsMap under 5.
										if(jArray1.length()>0){
											for (int i = 0; i < jArray1.length(); i++) {
												JSONArray jArray = jObj.getJSONArray("tops");
												JSONObject jObj1 = jArray1.getJSONObject(i);
												Department department = new Department();
												department.setId(Long.parseLong(jObj1.get("deptId").toString()));
												department.setName(jObj1.get("deptName").toString());
												department.setParentDeptId(Long.parseLong(jObj1.get("parentDeptId").toString()));
												// A missing hasPerm key means permission; otherwise
												// only "1" grants it.
												department.setHasPerm(!jObj1.has("hasPerm")||jObj1.getString("hasPerm").equals("1"));
												ContactItem item = new ContactItem(department);
												

												if(jArray.length()>0){
													for(int j=0;j<jArray.length();j++){
														String topOrgs = jArray.get(j).toString();
														if(topOrgs.equals(String.valueOf(item.getId())))
														{
															item.setParentDeptId(0L);
															data.add(item);
														}
													}
												}
												List<ContactItem> list = orgsMap.get(item.getParentDeptId());
												if(list==null){
													list=new ArrayList<ContactItem>();
												}
												// A department already in its parent's list, as
												// judged by ContactItem's equality, is not added
												// again.
												if(!list.contains(item)){
													list.add(item);
												}
												orgsMap.put(item.getParentDeptId(), list);
											}
										}
										if(GroupMessageSelectReceiverActivity.dataOption!=null&&data!=null&&GroupMessageSelectReceiverActivity.dataOption.size()>0&&data.size()>0){
											for (ContactItem item : data) {
												for(ContactItem temp : GroupMessageSelectReceiverActivity.dataOption){
													if(temp.getId() == item.getId() && !temp.isDept() && !item.isDept()){
														item.setAdd(true);
													}
													if(temp.getId() == item.getId() && temp.isDept() && item.isDept()){
														item.setAdd(true);
													}
												}
											}
										}
										if(data!=null&&data.size()>0){
											for(ContactItem item : data){
												if(!item.isDept()){
													long id = item.getParentDeptId();
													if(contain(id,GroupMessageSelectReceiverActivity.dataOption)){
														item.setAdd(true);
													}
												}
												
											}
										}
										List<ContactItem> tempData = new ArrayList<ContactItem>();
										tempData.addAll(data);
										// Cached under currentParentId, which is 0 when the tree
										// is loaded at the root.
										map.put(currentParentId, tempData);
										// Load-more stays on only when the root shows at least
										// pageSize departments.
										if(data.size() < pageSize){
											orgContacterLsitview.setPullLoadEnable(false);
										}else{
											orgContacterLsitview.setPullLoadEnable(true);
										}
										isRefreshing = false;
										adapter.notifyDataSetChanged();
										orgContacterLsitview.stopLoadMore();
										orgContacterLsitview.stopRefresh();
									} else {
										SeuLogUtil.error(GroupMessageOrgContacterActivity.class.getName(), "获取json数据失败");
										isRefreshing = false;
										orgContacterLsitview.stopRefresh();
									}
								} catch (JSONException e) {
									SeuLogUtil.error(GroupMessageOrgContacterActivity.class.getName(), "解析json数据失败");
									orgContacterLsitview.stopLoadMore();
									orgContacterLsitview.setPullLoadEnable(false);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}
					});
		}
	}

	/**
	 * Binds rows of the shared data list: a name, a picture, an arrow for departments, and either
	 * an add button or an added mark.
	 */
	private class GroupMessageOrgContacterAdapter extends BaseAdapter {
		private Context ctx;

		private List<ContactItem> data;

		private LayoutInflater inflater;

		public GroupMessageOrgContacterAdapter(Context ctx,List<ContactItem> data) {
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
		public View getView(final int position, View convertView,
                            ViewGroup parent) {
			final ContactItem item;
			item=(ContactItem)getItem(position);
			View view;
			ViewHolder holder;
			//判断是否重用
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_group_message_receiver,
						null);
				holder = new ViewHolder();
				holder.contacterName = (TextView) view
						.findViewById(R.id.contacter_name);
				holder.contacterImg = (ImageView) view
						.findViewById(R.id.contacter_img);
				holder.addView = (TextView) view.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) view.findViewById(R.id.group_msg_added_view);
				holder.contacterAddArrow = (ImageView) view.findViewById(R.id.contacter_add_arrow);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			//判断显示有权限了之后才显示+号
			if (item.isDept()) {
				holder.contacterAddArrow.setVisibility(View.VISIBLE);
			} else {
				holder.contacterAddArrow.setVisibility(View.INVISIBLE);
			}
			
			// Departments without permission show neither add nor added, so they can be opened but
			// not selected as a whole.
			if(item.isDept()&&!item.isHasPerm()){
				holder.addedView.setVisibility(View.GONE);
				holder.addView.setVisibility(View.GONE);
			}else{
				if(!item.isAdd()){
					holder.addView.setVisibility(View.VISIBLE);
					holder.addedView.setVisibility(View.GONE);
				}else{
					holder.addedView.setVisibility(View.VISIBLE);
					holder.addView.setVisibility(View.GONE);
				}
				// The click handler is set again on every bind, since a recycled row may have
				// shown another item; it marks the item added and appends it to the shared
				// selection only once.
				holder.addView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!item.isAdd()){
							item.setAdd(true);
							if(GroupMessageSelectReceiverActivity.dataOption!=null){
								GroupMessageSelectReceiverActivity.dataOption.add(data.get(position));
							}
							notifyDataSetChanged();
						}
					}
				});
			}
			holder.contacterName.setText(item.getName());
			if(!item.isDept()) {
				// A user without fetched head results gets no resultMap entry, and that empty
				// lookup is passed on as it is.
				ShowHeadUtil.getInstance(ctx).showListHead(resultMap.get(item.getId()), holder.contacterImg, item.getId());
			}else{
				holder.contacterImg.setImageResource(R.drawable.group_round);
			}
			// The holder is stored on every bind, which also covers rows just inflated.
			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			TextView contacterName;// 姓名
			ImageView contacterImg;// 照片
			TextView addView;//添加
			TextView addedView;//已经添加到收件人
			ImageView contacterAddArrow;//指向子部门或用户列表的箭头
		}
	}

	/**
	 * Returns true when the list holds a department with this id; user entries never match, and
	 * the loop stops after the first match. Called with a user's parent department id, so a user
	 * counts as selected when their whole department was added. The list is iterated directly, so
	 * it must not be null.
	 */
	private boolean contain(long id,List<ContactItem> list ){
		boolean bool = false;
		for(ContactItem item:list){
			if(bool){
				break;
			}
			if(item.isDept()){
				if(id == item.getId()){
					bool = true;
				}
			}
		}
		return bool;
	}
	
	/**
	 * Takes the shared DBHelper instance on first use only.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	/**
	 * Starts at the root: the list is cleared and getDeptsFromNet fetches the department tree.
	 */
	private void initData() {
		data.clear();
		adapter.notifyDataSetChanged();
		
			initRootDept = true;
			
			if(initRootDept){
				initRootDept = false;
				getDeptsFromNet();
			}else{
				getUserFromNet();
			}
	}

	/**
	 * The left button goes up a level through exitActivity, like the system back key; the right
	 * button confirms the selection.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(0, null);
		actionBarBuilder.centerTextViewOptions("选择收信人", 0);
		actionBarBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
		actionBarBuilder.rightTextViewOptions("确定", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				getResources().getDrawable(
						R.drawable.actionbar_bg_msg));
	}
	
	@Override
	protected void onPause() {
		// Image loading is paused while the screen is hidden and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	private void loadMore() {
		getUserFromNet();
	}
	/**
	 * These flags keep a pull gesture from sending a second request while one is running; the
	 * answer handlers clear them.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	/**
	 * Reloads the current level from page 1: at the root (count 1) the department tree, deeper
	 * down the users or child departments.
	 */
	@Override
	public void onRefresh() {
		if(!isRefreshing){
			isRefreshing = true;
			data.clear();
			adapter.notifyDataSetChanged();
			page = 1;
			if(count == 1){
				getDeptsFromNet();
			}else{
				getUserFromNet();
			}
		}
	}

	/**
	 * Requests the next page through getUserFromNet, using the page number advanced by the last
	 * answer.
	 */
	@Override
	public void onLoadMore() {
		if(!isLoadingMore){
			isLoadingMore = true;
			loadMore();
		}
		
	}
	
	/**
	 * Only the chosen department is saved; the navigation stack and caches are not.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("currentDept", GroupMessageSelectRolesActivity.currentDept);
	}
	
	/**
	 * After a restore the screen starts again at the root: currentParentId 0 and count 1 make
	 * onRefresh call getDeptsFromNet.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		GroupMessageSelectRolesActivity.currentDept = (Department) savedInstanceState.get("currentDept");
		currentParentId = 0;
		count = 1;
		onRefresh();
	}
}
