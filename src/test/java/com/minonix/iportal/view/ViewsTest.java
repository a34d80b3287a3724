/*
 * Checks three views on their own under Robolectric, each hosted by a plain empty Activity: the
 * progress bar's fill width against its track, the action bar set up from its builder, and the
 * rows of the column list adapter.
 */
package com.minonix.iportal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.news.ColumnAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import cn.edu.cumt.iportal.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void processBarWidthIsTheShareOfTheTrack() {
		// Sized to 200 by 40 and measured exactly, so the track is 200 px wide before the fill
		// width is worked out.
		ProcessBarLayout bar = new ProcessBarLayout(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(bar, new FrameLayout.LayoutParams(200, 40));
		bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.setMax(10);
		// With max 10 and progress 3 the fill is 3/10 of the 200 px track, 60 px, read after a
		// pre-draw pass.
		bar.setPrecess(3);
		View track = bar.findViewById(R.id.image_one);
		track.getViewTreeObserver().dispatchOnPreDraw();

		assertEquals(200, track.getMeasuredWidth());
		assertEquals(60, bar.findViewById(R.id.image_two).getLayoutParams().width);

		bar.layout(0, 0, 200, 40);
		track.getViewTreeObserver().dispatchOnPreDraw();
		assertFalse("the next frame asks for another layout", bar.findViewById(R.id.image_two).isLayoutRequested());
	}

	@Test
	public void actionBarShowsWhatTheBuilderSets() {
		final boolean[] backClicked = { false };
		SeuActionBarView1 bar = new SeuActionBarView1(activity, Robolectric.buildAttributeSet().build());
		// Left options give an icon and a click handler; a center icon of 0 with center text
		// leaves only the title showing, and with no right options the right view is gone.
		bar.init(new SeuActionBarView1.ActionBarBuilder1(activity)
				.LeftViewOptions(R.drawable.nav_back, 0, v -> backClicked[0] = true)
				.centerViewOptions(0, null)
				.centerTextViewOptions("消息", Color.WHITE));

		bar.findViewById(R.id.left_actionbar_base).performClick();
		assertTrue(backClicked[0]);
		TextView title = (TextView) bar.findViewById(R.id.title_actionbar_base);
		assertEquals("消息", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.title_actionbar_icon_base_1).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.right_actionbar_base).getVisibility());
	}

	@Test
	public void columnRowsShowChildMarkerAndSubscribeLabel() {
		// Parent has children and is subscribed; leaf has neither set.
		Column parent = new Column();
		parent.setId(7);
		parent.setColumnName("新闻");
		parent.setHasChild(true);
		parent.setRss(true);
		Column leaf = new Column();
		leaf.setColumnName("通知");
		Site site = new Site();
		site.setSiteName("学校");
		ColumnAdapter adapter = new ColumnAdapter(activity, Arrays.asList(parent, leaf), site, 0,
				new ArrayList<Column>());

		View first = adapter.getView(0, null, null);
		assertEquals("新闻", ((TextView) first.findViewById(R.id.name_column_nav_popwindow)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.into_child_column_nav).getVisibility());
		assertEquals("取消订阅", ((TextView) first.findViewById(R.id.rss_column_nav)).getText().toString());
		// The item id is the column's own id, not its position.
		assertEquals(7, adapter.getItemId(0));

		// Passing the first row as the view to reuse checks that the adapter resets the marker and
		// label instead of keeping the parent's.
		View second = adapter.getView(1, first, null);
		assertEquals(View.INVISIBLE, second.findViewById(R.id.into_child_column_nav).getVisibility());
		assertEquals("订阅", ((TextView) second.findViewById(R.id.rss_column_nav)).getText().toString());
	}
}
