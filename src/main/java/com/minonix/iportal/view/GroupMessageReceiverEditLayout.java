/*
 * Inflates the receiver row into itself and keeps its name view. Each call to
 * setGroupMessageReceiverDeleteListener replaces the delete button's click listener, so only the
 * last listener is told.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

/** One receiver of a group message: its name and a button that takes it off. */
public class GroupMessageReceiverEditLayout extends LinearLayout {

	public interface GroupMessageReceiverDeleteListener {
		void onDelete();
	}

	private final TextView nameView;

	public GroupMessageReceiverEditLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_receiver_edit, this, true);
		nameView = (TextView) findViewById(R.id.receiver_edit_name);
	}

	public void setNameText(String name) {
		nameView.setText(name);
	}

	/**
	 * The listener is used only at click time, so a null one fails then, not here.
	 */
	public void setGroupMessageReceiverDeleteListener(final GroupMessageReceiverDeleteListener listener) {
		findViewById(R.id.receiver_edit_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDelete();
			}
		});
	}
}
