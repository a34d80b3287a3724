/*
 * A text view built in code with the receiver-tip string and 6 dp of padding on each side, turned
 * into pixels by the screen density.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

/** The label before a group message's receivers. */
public class GroupMessageReceiverTipLayout extends TextView {

	public GroupMessageReceiverTipLayout(Context context) {
		super(context);
		setText(R.string.receiver_tip);
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}
}
