/*
 * Fetches the whole address book and rewrites the user, department and department-user tables from
 * it. On a result of "1" it empties all three tables and stores each department. It then stores
 * each user together with one link row to its department, and posts ContactInitCompleteEvent last.
 * Any other result only logs the reason.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.app.conncat.DeptUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/** Brings the address book, its users and departments, from the server into the database. */
public class ContactUtilNew {

	/** The whole address book replaces the stored one, then ContactInitCompleteEvent is posted;
	 * showProgress is kept for the callers. */
	public static void initContactFomeNet(final Context context, boolean showProgress) {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_Contact_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only the string "1" counts as success, and the reason field is read only for
					// other results.
					if (!response.getString("result").equals("1")) {
						SeuLogUtil.error(ContactUtilNew.class.getName(), response.getString("reason"));
						return;
					}
					DBHelper helper = DBHelper.getInstance(context);
					Dao<User, Long> userDao = helper.getUserDao();
					// Clearing first makes the tables hold exactly the reply. An exception later
					// leaves only what was written before it, and no event is posted.
					TableUtils.clearTable(helper.getConnectionSource(), User.class);
					TableUtils.clearTable(helper.getConnectionSource(), Department.class);
					TableUtils.clearTable(helper.getConnectionSource(), DeptUser.class);
					JSONArray depts = response.getJSONObject("data").getJSONArray("depts");
					for (int i = 0; i < depts.length(); i++) {
						JSONObject obj = depts.getJSONObject(i);
						Department dept = new Department();
						dept.setId(obj.getLong("id"));
						dept.setName(obj.getString("name"));
						dept.setParentDeptId(obj.getLong("parentDeptId"));
						// Only the string "1" gives true; any other value, such as "0", gives
						// false, and the same rule applies to hasPhoto below.
						dept.setHasPerm(obj.getString("hasPerm").equals("1"));
						helper.getDeptDao().createOrUpdate(dept);
					}
					JSONArray users = response.getJSONObject("data").getJSONArray("users");
					for (int i = 0; i < users.length(); i++) {
						JSONObject obj = users.getJSONObject(i);
						User user = new User();
						user.setId(obj.getLong("id"));
						user.setUserName(obj.getString("userName"));
						user.setLoginName(obj.getString("loginName"));
						user.setPinyin(obj.getString("pinyin"));
						user.setUxid(obj.getString("uxid"));
						user.setSex(obj.getString("sex"));
						user.setOrgId(obj.getLong("deptId"));
						user.setHasPhoto(obj.getString("hasPhoto").equals("1"));
						user.setIconUrl(obj.getString("iconUrl"));
						userDao.createOrUpdate(user);
						// A plain create is enough because the link table was cleared above; each
						// user gets one link to its deptId.
						helper.getDeptUserDao().create(new DeptUser(user.getId(), user.getOrgId()));
					}
					// Posted only after every row is written, so listeners read the full address
					// book.
					BusProvider.getInstance().post(new ContactInitCompleteEvent());
				} catch (Exception e) {
					SeuLogUtil.error(ContactUtilNew.class.getName(), "解析json数据失败", e);
				}
			}
		});
	}
}
