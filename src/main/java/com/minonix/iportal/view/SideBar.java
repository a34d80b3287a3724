/*
 * Splits its height into 27 equal bands, one for each entry of LETTERS, for drawing and touch
 * alike, so a touch's band is the letter drawn there. setTextView and setListView must be called
 * before the first touch, and the list's adapter must implement SectionIndexer.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The A-Z index beside a list: touching a letter shows it in the text view and moves the list to
 * the first row of that letter, as the list adapter's SectionIndexer finds it.
 */
public class SideBar extends View {

	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView textView;
	private ListView listView;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = (float) getHeight() / LETTERS.length;
		// The text is 80% of a band and each baseline sits 80% down its band; e.g. 540 px tall
		// gives 20 px bands, 16 px text and a first baseline at 16.
		paint.setTextSize(height * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, height * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// E.g. y 270 of 540 gives index 13, the letter N; touches past either end give an index
		// out of range and are ignored, but lifting or cancelling always hides the letter.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			textView.setVisibility(View.INVISIBLE);
		} else if (index >= 0 && index < LETTERS.length) {
			textView.setText(String.valueOf(LETTERS[index]));
			textView.setVisibility(View.VISIBLE);
			int position = ((SectionIndexer) listView.getAdapter()).getPositionForSection(LETTERS[index]);
			if (position != -1) {
				listView.setSelection(position);
			}
		}
		return true;
	}
}
