/*
 * Shows the receivers held in GroupMessageSelectReceiverActivity.dataOption, a static list shared
 * with the selection screens, as labelled chips in a grid, each of which can be removed. Removing
 * a chip deletes its entry from that shared list and rebuilds the whole grid, so screens that read
 * the list afterwards see the change.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;

public class GroupMessageDeleteReceiverActivity extends Activity {
	private FixGridLayout receiverLayout;
	private TextView clearAllTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_receiver);

		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		receiverLayout = (FixGridLayout) findViewById(R.id.reciver_grid);
		clearAllTextView = (TextView) findViewById(R.id.clear_all_txt);
		clearAllTextView.setText("关闭");
		// This button only finishes the activity; the selection is left as it is.
		clearAllTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				finish();
			}
		});
		// With no receivers the grid is not built, so the tip label is not added either.
		if (GroupMessageSelectReceiverActivity.dataOption != null
				&& GroupMessageSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
		}

	}

	private void refreshLayout() {
		// Rebuilt from scratch on every call: the tip label is child 0 and the chips follow in
		// dataOption order.
		receiverLayout.removeAllViews();
		LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView tw = new TextView(this);
		tw.setText(R.string.receiver_tip);
		tw.setTextColor(getResources().getColor(R.color.white_bg));
		int txtSize = UICommonUtil.convertPXToDIP(
				getResources().getDisplayMetrics(), 9);
		tw.setTextSize(txtSize);
		tw.setBackgroundColor(getResources().getColor(R.color.black_bg));
		tw.setLayoutParams(la);
		tw.setGravity(Gravity.CENTER);
		receiverLayout.addView(tw);
		for (int i = 0; i < GroupMessageSelectReceiverActivity.dataOption.size(); i++) {
			ContactItem item = GroupMessageSelectReceiverActivity.dataOption
					.get(i);
			final GroupMessageReceiverEditLayout flayout = new GroupMessageReceiverEditLayout(
					this);
			// Data index captured for this chip's delete listener.
			final int j = i;
			// The label is a type prefix chosen by the type code (none for other codes), then the
			// name, or the id in parentheses when the name is the string "null", then a cascade
			// mark; a uc_c item named "null" with id 42 and cascade set reads 联系人:(42)(级联).
			String name = "";
			if (item.getType().equals("uc_g")) {
				name += "组:";
			} else if (item.getType().equals("uc_c")) {
				name += "联系人:";
			} else if (item.getType().equals("uc_b")) {
				name += "消息盒:";
			} else if (item.getType().equals("uc_a")) {
				name += "地址簿:";
			}
			if (item.getName().equals("null")) {
				name += "(" + item.getId() + ")";
			} else {
				name += item.getName();
			}
			if (item.isCascade()) {
				name += "(级联)";
			}
			flayout.setNameText(name);
			flayout.setGroupMessageReceiverDeleteListener(new GroupMessageReceiverEditLayout.GroupMessageReceiverDeleteListener() {

				@Override
				public void onDelete() {
					int childCount = receiverLayout.getChildCount();
					if (j < childCount) {
						receiverLayout.removeViewAt(j);
						// Removing from dataOption shifts later indices down, so refreshLayout
						// rebuilds every chip and recaptures each index.
						GroupMessageSelectReceiverActivity.dataOption.remove(j);
						refreshLayout();
					}

				}
			});
			receiverLayout.addView(flayout);
		}
	}
}
