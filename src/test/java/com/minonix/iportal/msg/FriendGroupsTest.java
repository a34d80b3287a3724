/*
 * Robolectric tests of the friend-group screens, each run against a PortalServer that StandIn
 * starts and signs a user into before the test and stops after it. The first test goes from the
 * expandable friends-by-group list into a friend's detail screen, then through the edit-menu
 * window to the group manager. The second adds, renames, deletes and reorders groups in
 * GroupManageActivity, checking toasts, the list adapter and the server's store. The helpers read
 * group names from a list adapter or from server.store, and fill and confirm the latest group-name
 * dialog.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.user.Group;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FriendGroupsTest {

	/**
	 * Set fresh in setUp and handed back to StandIn.stop in tearDown; its store JSON is how the
	 * tests see what the screens sent.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	/** The stand-in's group names of the signed-in user, in store order. */
	private List<String> standInGroups() throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray groups = server.store.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			// Non-positive ids are skipped, so groups such as -1 and -10 are left out, matching
			// GroupManageActivity, which lists only the groups a user made.
			if (groups.getJSONObject(i).getLong("ownerId") == 1001 && groups.getJSONObject(i).getLong("id") > 0) {
				names.add(groups.getJSONObject(i).getString("name"));
			}
		}
		return names;
	}

	private static List<String> names(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every adapter item must be a Group; any other item type would throw
			// ClassCastException here.
			names.add(((Group) adapter.getItem(i)).getName());
		}
		return names;
	}

	/** Types the name into the group dialog and confirms it. */
	private static void confirmGroupName(String name) throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_edit)).setText(name);
		// Resetting before the click means a later getTextOfLatestToast reflects only this
		// confirmation and not a toast left over from an earlier step.
		ShadowToast.reset();
		dialog.findViewById(R.id.plsBtnConfirm).performClick();
		// Lets the request and the UI update finish before the caller asserts on the list or on
		// the toast.
		StandIn.settle();
	}

	@Test
	public void friendsByGroupExpandOpenAndMenu() throws Exception {
		FriendGroupManageActivity activity = StandIn.open(FriendGroupManageActivity.class, null).get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Expected group order and friend count per group, index for index; the loop below checks
		// the adapter against both arrays.
		String[] names = { "我的好友", "同学", "同事", "黑名单" };
		int[] counts = { 2, 1, 0, 2 };
		assertEquals(4, adapter.getGroupCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((Group) adapter.getGroup(i)).getName());
			assertEquals(counts[i], ((Group) adapter.getGroup(i)).getFriendCount());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.title_actionbar_icon_base).getVisibility());
		// Position 1 is the second group header; clicking it expands that group, and its first
		// child row is then built straight from the adapter.
		list.performItemClick(null, 1, 1);
		assertTrue(list.isGroupExpanded(1));
		View row = adapter.getChildView(1, 0, true, null, list);
		assertEquals("王五", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
		row.findViewById(R.id.child_layout).performClick();
		// Clicking the child layout starts the detail screen; the captured intent is opened to
		// check that it shows the same friend and hides the add button.
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), detail.getComponent().getClassName());
		ContactSomeOneDetailActivity shown = StandIn.open(ContactSomeOneDetailActivity.class, detail).get();
		assertEquals("王五", ((TextView) shown.findViewById(R.id.contact_detail_name)).getText().toString());
		assertEquals(View.GONE, shown.findViewById(R.id.contact_detail_add).getVisibility());

		activity.findViewById(R.id.right_actionbar_base).performClick();
		// The action-bar button starts the edit window for a result; opening that intent and
		// clicking manage must start GroupManageActivity and finish the window.
		Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
		FriendGroupEditWindowActivity window = StandIn.open(FriendGroupEditWindowActivity.class, menu).get();
		window.findViewById(R.id.btn_manage_group).performClick();
		assertEquals(GroupManageActivity.class.getName(),
				shadowOf(window).getNextStartedActivity().getComponent().getClassName());
		assertTrue(window.isFinishing());
	}

	@Test
	public void createRenameDeleteAndReorderGroups() throws Exception {
		ActivityController<GroupManageActivity> controller = StandIn.open(GroupManageActivity.class, null);
		GroupManageActivity activity = controller.get();
		DragSortListView list = (DragSortListView) activity.findViewById(R.id.group_listview);
		// Only the two positive-id groups are listed at first.
		assertEquals(Arrays.asList("同学", "同事"), names(list));

		activity.findViewById(R.id.right_actionbar_base).performClick();
		// A 21-character name is rejected with the length toast and nothing is added.
		confirmGroupName("一二三四五六七八九十一二三四五六七八九十一");
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		// A blank name is accepted; the list then gains a default-named group at the top, so blank
		// input becomes that default name.
		confirmGroupName("  ");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("我的分组", "同学", "同事"), names(list));

		// Clicking the third row opens the same name dialog, this time renaming that group.
		list.performItemClick(null, 2, 12);
		confirmGroupName("同事们");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("我的分组", "同学", "同事们"), names(list));

		// The renamed group had a count of 0 and is deleted without a prompt, while the row at
		// position 1 had one member and asks for confirmation in an AlertDialog first.
		list.getAdapter().getView(2, null, list).findViewById(R.id.img_delete_group).performClick();
		StandIn.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		list.getAdapter().getView(1, null, list).findViewById(R.id.img_delete_group).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.settle();
		assertEquals(Arrays.asList("我的分组"), names(list));
		assertEquals(Arrays.asList("我的分组"), standInGroups());
		// The member of the deleted group is moved in the store to group -1 rather than dropped.
		JSONObject wangwu = server.store.getJSONArray("friends").getJSONObject(1);
		assertEquals(-1, wangwu.getLong("groupId"));

		activity.findViewById(R.id.right_actionbar_base).performClick();
		confirmGroupName("家人");
		// A newly added group goes to the top of the list.
		assertEquals(Arrays.asList("家人", "我的分组"), names(list));
		// Dragging row 1 to 0 only takes effect on the server once back is pressed and settled;
		// reopening the screen shows the saved order.
		list.moveItem(1, 0);
		activity.onBackPressed();
		StandIn.settle();
		assertTrue(activity.isFinishing());
		activity = StandIn.open(GroupManageActivity.class, null).get();
		assertEquals(Arrays.asList("我的分组", "家人"), names((ListView) activity.findViewById(R.id.group_listview)));
	}
}
