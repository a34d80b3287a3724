package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.util.FriendUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FriendGroupsTest {

	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
		FriendUtil.initFriendFomeNet(RuntimeEnvironment.getApplication());
		StandIn.settle();
	}

	@After
	public void tearDown() throws Exception {
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).close();
		server.stop();
	}

	@Test
	public void friendsByGroupExpandAndOpen() throws Exception {
		FriendGroupManageActivity activity = Robolectric.buildActivity(FriendGroupManageActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals(4, adapter.getGroupCount());
		String[] names = { "我的好友", "同学", "同事", "黑名单" };
		int[] counts = { 1, 1, 0, 1 };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((Group) adapter.getGroup(i)).getName());
			assertEquals(counts[i], ((Group) adapter.getGroup(i)).getFriendCount());
		}
		list.performItemClick(null, 1, 1);
		assertEquals(true, list.isGroupExpanded(1));
		android.view.View row = adapter.getChildView(1, 0, true, null, list);
		assertEquals("王五", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
		row.findViewById(R.id.child_layout).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("friend", detail.getStringExtra("fromType"));
	}
}
