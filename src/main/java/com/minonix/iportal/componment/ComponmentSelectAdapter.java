/*
 * Fills each row with the card's name. When the card points at an app, it also shows that app's
 * name from the local database, looked up on every getView call.
 */
package com.minonix.iportal.componment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;
import java.util.List;

import cn.edu.cumt.iportal.R;

/** Rows of home cards: the card's name and the name of the app it shows, if any. */
public class ComponmentSelectAdapter extends ArrayAdapter<Component> {

	private final DBHelper dbHelper;

	public ComponmentSelectAdapter(Context context, List<Component> components, DBHelper dbHelper) {
		super(context, R.layout.item_componment_select, components);
		this.dbHelper = dbHelper;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; only new ones are inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_componment_select, parent, false);
		}
		Component component = getItem(position);
		((TextView) convertView.findViewById(R.id.componment_name)).setText(component.getName());
		String appName = "";
		// An appId of 0 means the card has no app, which leaves the app name blank.
		if (component.getAppId() != 0) {
			try {
				// Matched on orginAppId, not the row id; when no app matches, the name is also
				// blank.
				MicroApp app = dbHelper.getMicroAppDao().queryBuilder().where()
						.eq("orginAppId", component.getAppId()).queryForFirst();
				appName = app == null ? "" : app.getAppName();
			} catch (SQLException e) {
				// A database error is logged and the app name stays blank.
				SeuLogUtil.error(ComponmentSelectAdapter.class.getName(), "app", e);
			}
		}
		((TextView) convertView.findViewById(R.id.componment_app)).setText(appName);
		return convertView;
	}
}
