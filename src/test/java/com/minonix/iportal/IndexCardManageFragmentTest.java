/*
 * Robolectric tests of IndexActivity's home card management, reading card names through the
 * adapters of the manage and add lists. Each test sets the static MainActivity.isLogin, and some
 * also set IndexCardManageFragment.mCompState, before opening the activity. tearDown puts
 * mCompState back to 1 and closes what StandIn opened, so no test leaks its state into the next.
 * No server is started here; the cards come from the database.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.edu.cumt.iportal.R;

@RunWith(RobolectricTestRunner.class)
public class IndexCardManageFragmentTest {

	@After
	public void tearDown() throws Exception {
		IndexCardManageFragment.mCompState = 1;
		StandIn.stop(null);
	}

	private static ActivityController<IndexActivity> open(boolean signedIn) {
		MainActivity.isLogin = signedIn;
		return StandIn.open(IndexActivity.class, null);
	}

	/**
	 * Every adapter item is taken to be a Component, so a list with other items fails with a cast
	 * error.
	 */
	private static List<String> names(IndexActivity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Component) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void homeCardsInSavedOrderAndSignedOutOnlyOpenApps() {
		IndexActivity activity = open(true).get();
		assertEquals(Arrays.asList("校园新闻", "我的课表", "我的成绩", "借阅信息"),
				names(activity, R.id.componment_manage_list));
		assertEquals(View.GONE, activity.findViewById(R.id.componment_add_layout).getVisibility());

		activity = open(false).get();
		assertEquals(Arrays.asList("校园新闻", "我的课表", "借阅信息"), names(activity, R.id.componment_manage_list));
	}

	@Test
	public void draggedOrderStaysAfterReopening() {
		ActivityController<IndexActivity> controller = open(true);
		((DragSortListView) controller.get().findViewById(R.id.componment_manage_list)).moveItem(3, 0);
		assertEquals(Arrays.asList("借阅信息", "校园新闻", "我的课表", "我的成绩"),
				names(controller.get(), R.id.componment_manage_list));
		controller.pause().stop().destroy();

		assertEquals(Arrays.asList("借阅信息", "校园新闻", "我的课表", "我的成绩"),
				names(open(true).get(), R.id.componment_manage_list));
	}

	@Test
	public void anotherStateShowsItsCardsInTheAddList() throws Exception {
		// Inserts a card with state 0, appId 999 and sort -1. With mCompState 0 the add list shows
		// and the manage list is gone, and the inserted card is not among the two names the add
		// list holds.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getComponentDao().executeRaw(
				"insert into t_m_component (id, name, appId, state, sort) values (?, ?, ?, ?, ?)", "8", "已下线", "999",
				"0", "-1");
		IndexCardManageFragment.mCompState = 0;
		IndexActivity activity = open(false).get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.componment_add_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.componment_manage_layout).getVisibility());
		assertEquals(Arrays.asList("一卡通余额", "通知公告"), names(activity, R.id.componment_add_list));
	}

	@Test
	public void cardWhoseAppIsMissingIsLeftOutSignedOut() throws Exception {
		// The same row, but with state 1 and sort 1. Signed out, the list still equals the first
		// test's signed-out list, so the card must be left out.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getComponentDao().executeRaw(
				"insert into t_m_component (id, name, appId, state, sort) values (?, ?, ?, ?, ?)", "8", "已下线", "999",
				"1", "1");
		IndexActivity activity = open(false).get();

		assertEquals(Arrays.asList("校园新闻", "我的课表", "借阅信息"), names(activity, R.id.componment_manage_list));
	}
}
