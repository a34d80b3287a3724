/*
 * Adds one non-selectable header text row in code. A click on it, when enabled and with a listener
 * set, shows a loading text and calls onLoadMore. The caller must call stopLoadMore when loading
 * ends to restore the text, since nothing else does, and a click while loading calls the listener
 * again.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** A conversation's list, oldest at the top: its header row loads older messages when enabled. */
public class DownMoreListView extends ListView {

	public interface IDListViewListener {
		void onLoadMore();
	}

	private final TextView header;
	private IDListViewListener listener;
	private boolean loadMoreEnable = true;

	public DownMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		header.setText("查看更早的消息");
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadMoreEnable && listener != null) {
					header.setText("正在加载...");
					listener.onLoadMore();
				}
			}
		});
		addHeaderView(header, null, false);
	}

	/**
	 * Disabling both hides the header and makes its click do nothing, since the click checks the
	 * flag.
	 */
	public void setPullLoadMoreEnable(boolean enable) {
		loadMoreEnable = enable;
		header.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setDListViewListener(IDListViewListener listener) {
		this.listener = listener;
	}

	public void stopLoadMore() {
		header.setText("查看更早的消息");
	}
}
