/*
 * Builds a header and a footer text row in code, both non-selectable, and ties each to one
 * listener method behind its own enabled flag. A click shows a busy text and calls the listener.
 * stopRefresh and stopLoadMore are the only calls that bring back the idle texts. Both rows start
 * visible and enabled.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a header row that refreshes and a footer row that loads more, each when enabled;
 * the listener is told, and the list is told back when the loading has stopped.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView header;
	private final TextView footer;
	private IXListViewListener listener;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = true;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = row(context, "刷新");
		footer = row(context, "查看更多");
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pullRefreshEnable && listener != null) {
					header.setText("正在刷新...");
					listener.onRefresh();
				}
			}
		});
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pullLoadEnable && listener != null) {
					footer.setText("正在加载...");
					listener.onLoadMore();
				}
			}
		});
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		// The flag already starts true and the header visible, so this call sets the starting
		// state again.
		setPullRefreshEnable(true);
	}

	/**
	 * A centered text row with 12 dp of padding, turned into pixels by the screen density.
	 */
	private static TextView row(Context context, String text) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setGravity(android.view.Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		return row;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		header.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * The flag and the visibility change together, so a hidden row is also one whose click would
	 * be ignored.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		header.setText("刷新");
	}

	public void stopLoadMore() {
		footer.setText("查看更多");
	}
}
