/*
 * Adapts a list of Column records into rows of a popup navigation list, one row per column, with
 * positions and ids taken straight from that list. getView reuses recycled rows through a
 * ColumnHolder kept in each row's tag, then fills in the column name, shows a marker when the
 * column has children, and picks one of two labels according to the column's RSS flag. The
 * constructor copies the site's id and name into the adapter's own Site object.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Site;

import java.util.ArrayList;
import java.util.List;

public class ColumnAdapter extends BaseAdapter {
	private List<Column> columns = new ArrayList<Column>();
	private ArrayList<Column> horColumns = new ArrayList<Column>();
	private Activity mCtx;
	private LayoutInflater inflater;
	private long currentColumnId = 0;
	private Site site = new Site();
	
	public ColumnAdapter(Activity ctx, List<Column> columns,Site site,long currentColumnId,ArrayList<Column> horColumns) {
		this.mCtx = ctx;
		inflater = LayoutInflater.from(mCtx);
		this.columns = columns;
		this.horColumns = horColumns;
		this.currentColumnId = currentColumnId;
		// Only the id and name are copied into the adapter's own Site, so later changes to the
		// caller's Site object's fields are not seen here.
		this.site.setId(site.getId());
		this.site.setSiteName(site.getSiteName());
	}

	@Override
	public int getCount() {
		return columns.size();
	}

	@Override
	public Object getItem(int position) {
		return columns.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the column's own id, not its position, so list callbacks receive the database
		// id.
		return columns.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColumnHolder holder = null;
		final Column column = columns.get(position);
		// A new row is inflated and its three text views are looked up once; a recycled row
		// already carries its holder in the tag set at the end of this method.
		if (convertView == null) {
			holder = new ColumnHolder();
			convertView = inflater.inflate(R.layout.item_nav_column_popwindow, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.name_column_nav_popwindow);
			holder.childView = (TextView) convertView.findViewById(R.id.into_child_column_nav);
			holder.rssView = (TextView) convertView.findViewById(R.id.rss_column_nav);
		} else {
			holder = (ColumnHolder) convertView.getTag();
		}
		
		holder.titleView.setText(column.getColumnName());

		if (column.isHasChild()) {
			holder.childView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so names stay aligned whether
			// or not a column has children.
			holder.childView.setVisibility(View.INVISIBLE);
		}

		if (column.isRss()) {
			holder.rssView.setText(mCtx.getString(R.string.unrss_column));
		} else {
			holder.rssView.setText(mCtx.getString(R.string.rss_column));
		}
		
		// The tag is set on every call, for new and recycled rows alike, which is what lets the
		// getTag cast above find a holder.
		convertView.setTag(holder);
		return convertView;
	}
	
	class ColumnHolder {
		TextView titleView;
		TextView childView;
		TextView rssView;
	}

}
