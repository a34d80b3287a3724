/*
 * Builds a conversation's input bar from a layout and passes user actions to listeners that the
 * screen sets. The send button hands over the typed text and clears the field. The more button
 * calls its listener. Touches on the voice button are passed as down, move and up events, each
 * telling whether the finger is still over the button. Each listener is optional, and an action
 * with no listener set does nothing.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.edu.cumt.iportal.R;

/**
 * The input bar of a conversation: text with its send button, the "more" button (a picture) and
 * the hold-to-talk button, whose release inside the button sends and outside cancels.
 */
public class DialogContentView extends LinearLayout {

	public interface SendListerner {
		void sendClick(String content);
	}

	public interface MoreListerner {
		void moreClick();
	}

	public interface VoiceListener {
		void setDown(View v, MotionEvent e);

		void setUp(View v, MotionEvent e, boolean needSend);

		void setMove(View v, MotionEvent e, boolean needSend);
	}

	private final EditText input;
	private SendListerner sendListener;
	private MoreListerner moreListener;
	private VoiceListener voiceListener;

	public DialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view, so the findViewById calls below search its
		// children.
		LayoutInflater.from(context).inflate(R.layout.view_dialog_content, this, true);
		input = (EditText) findViewById(R.id.dialog_input);
		findViewById(R.id.dialog_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sendListener != null) {
					// The text is passed on as typed, even when empty or blank; the field is
					// cleared only when it has non-blank text, so input that is all spaces stays
					// in place.
					sendListener.sendClick(input.getText().toString());
					if (input.getText().toString().trim().length() > 0) {
						input.setText("");
					}
				}
			}
		});
		findViewById(R.id.dialog_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moreListener != null) {
					moreListener.moreClick();
				}
			}
		});
		findViewById(R.id.dialog_voice).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (voiceListener == null) {
					// With no listener, returning false leaves the touch to the button's normal
					// handling.
					return false;
				}
				// The rectangle uses the button's own coordinates, as the event's x and y are
				// relative to the view; on a 100 by 50 button, a finger at (120, 20) is outside.
				boolean inside = new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int) event.getX(),
						(int) event.getY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					voiceListener.setDown(v, event);
					break;
				case MotionEvent.ACTION_MOVE:
					voiceListener.setMove(v, event, inside);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A cancel always gives needSend false, even when the finger is inside, so
					// only a lift over the button sends.
					voiceListener.setUp(v, event, inside && event.getAction() == MotionEvent.ACTION_UP);
					break;
				default:
					break;
				}
				// The touch is consumed from the down onward, so the move and up events that
				// follow reach this listener.
				return true;
			}
		});
	}

	public void setSendListerner(SendListerner listener) {
		this.sendListener = listener;
	}

	public void setMoreListerner(MoreListerner listener) {
		this.moreListener = listener;
	}

	public void setVoiceListener(VoiceListener listener) {
		this.voiceListener = listener;
	}
}
