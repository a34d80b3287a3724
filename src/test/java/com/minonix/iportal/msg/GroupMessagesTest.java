/*
 * Drives the group-message screens under Robolectric against a PortalServer started for each test,
 * with a signed-in session. Helpers open a screen and let its pending work settle, wait for the
 * sent-message list to reach a row count, and read or tap list rows past the entry the adapter
 * keeps ahead of them. The tests walk the sent list into the detail and send-again screens, build
 * a new message from a role and from receivers picked on several screens, and check what the
 * server stored. Receiver picks collect in the static
 * GroupMessageSelectReceiverActivity.dataOption, which the tests read after picks made on
 * different screens, so each test starts by clearing it.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.msg.GroupSendMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GroupMessagesTest {

	/**
	 * Application context from Robolectric, used to build intents and to read and write the shared
	 * preferences that hold login_session.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, handed to StandIn.stop in tearDown; the first test also
		// stops it early to show the list still loads without it.
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
		// dataOption is static, so without this the picks of an earlier test would remain and
		// throw off size checks such as 2 after send-again and 4 after four picks.
		GroupMessageSelectReceiverActivity.dataOption.clear();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	/**
	 * Takes the activity from the controller that StandIn.open returns, then settles so any
	 * loading the screen began has finished before the caller reads its views.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = StandIn.open(screen, intent).get();
		StandIn.settle();
		return activity;
	}

	/**
	 * Waits until the adapter counts the rows plus two more entries, one ahead of the rows (row
	 * reads position + 1) and one after; list(2) waits for 4, the count the first test then
	 * asserts.
	 */
	private GroupMessageActivity list(int rows) throws InterruptedException {
		GroupMessageActivity activity = start(GroupMessageActivity.class, new Intent(app, GroupMessageActivity.class));
		ListView list = (ListView) activity.findViewById(R.id.groupmessage_listView);
		StandIn.await("the sent group messages", () -> list.getAdapter().getCount() == rows + 2);
		return activity;
	}

	/**
	 * Adapter index 0 is the entry ahead of the rows, so row 0 is read at index 1.
	 */
	private static GroupSendMessage row(GroupMessageActivity activity, int position) {
		return (GroupSendMessage) ((ListView) activity.findViewById(R.id.groupmessage_listView)).getAdapter()
				.getItem(position + 1);
	}

	/**
	 * Waits 250 ms, clicks the row at the same one-entry offset as row, then settles so the tree's
	 * reload after the tap has finished before the test reads it.
	 */
	private static void tapRow(ListView list, int position) throws InterruptedException {
		Thread.sleep(250);
		list.performItemClick(null, position + 1, position + 1);
		StandIn.settle();
	}

	/**
	 * Builds the row view for this adapter position with no view to reuse and clicks its add
	 * control; unlike row and tapRow, the position is used as the adapter index with no offset.
	 */
	private static void addRow(ListView list, int position) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.group_msg_add_view).performClick();
	}

	@Test
	public void sentListDetailAndSendAgain() throws Exception {
		// Two sent messages are already on the server before anything is sent here.
		GroupMessageActivity activity = list(2);
		ListView list = (ListView) activity.findViewById(R.id.groupmessage_listView);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("请提交周报", row(activity, 0).getContent());
		assertEquals("李四,郑十", row(activity, 0).getNamesFromAddress());
		assertEquals("计算机学院", row(activity, 1).getNameFromAddress());

		// Adapter index 2 is row 1, the message from 计算机学院, whose detail screen shows its receiver
		// 软件工程系.
		list.performItemClick(null, 2, 2);
		Intent detailIntent = shadowOf(activity).getNextStartedActivity();
		GroupMessageDetailAcitivity detail = start(GroupMessageDetailAcitivity.class, detailIntent);
		assertEquals("软件工程系", ((TextView) detail.findViewById(R.id.receiver_view)).getText().toString());

		// Adapter index 1 is row 0, the message with the two receivers checked above; its
		// send-again button starts compose for a result with fromType set to sendAgain.
		list.getAdapter().getView(1, null, list).findViewById(R.id.send_group_msg_again).performClick();
		Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("sendAgain", again.getStringExtra("fromType"));
		// Opening compose from that intent loads the old message's receivers into dataOption,
		// hence a size of 2, one per name in row 0.
		GroupMessageEditContentActivity compose = start(GroupMessageEditContentActivity.class, again);
		assertEquals(2, GroupMessageSelectReceiverActivity.dataOption.size());
		((EditText) compose.findViewById(R.id.group_msg_content)).setText("再提醒一次");
		compose.findViewById(R.id.send_receiver_txtview).performClick();
		StandIn.settle();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The new message comes back as row 0, so the list puts the newest first, and the count
		// has grown from two rows to three.
		assertEquals("再提醒一次", row(list(3), 0).getContent());

		// Replacing the saved session sets up the reload below, which must still show all three
		// rows.
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", "expired");
		assertEquals("再提醒一次", row(list(3), 0).getContent()); // the stored rows, though the server refuses
		server.stop();
		assertEquals("再提醒一次", row(list(3), 0).getContent()); // and with no server
	}

	@Test
	public void newMessageWithRoleReceiversChecksAndChannels() throws Exception {
		GroupMessageSelectRolesActivity roles = start(GroupMessageSelectRolesActivity.class,
				new Intent(app, GroupMessageSelectRolesActivity.class));
		GridView grid = (GridView) roles.findViewById(R.id.gridview_roles);
		// Two roles; the static currentDept starts at id 21, the second role sets -1 and the first
		// brings back 21, the department the stored sendAuthor names at the end.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(21, GroupMessageSelectRolesActivity.currentDept.getId());
		grid.performItemClick(null, 1, 1);
		assertEquals(-1, GroupMessageSelectRolesActivity.currentDept.getId());
		grid.performItemClick(null, 0, 0);
		assertEquals(21, GroupMessageSelectRolesActivity.currentDept.getId());
		// The next-step button starts compose, where both the short-message and mail channel
		// layouts are shown.
		roles.findViewById(R.id.btn_next_step).performClick();
		GroupMessageEditContentActivity compose = start(GroupMessageEditContentActivity.class,
				shadowOf(roles).getNextStartedActivity());
		assertEquals(View.VISIBLE, compose.findViewById(R.id.short_msg_layout).getVisibility());
		assertEquals(View.VISIBLE, compose.findViewById(R.id.mail_layout).getVisibility());

		compose.findViewById(R.id.send_receiver_txtview).performClick();
		// With dataOption empty and no content, the receiver check answers first.
		assertEquals("请选择收信人", ShadowToast.getTextOfLatestToast());

		compose.findViewById(R.id.add_receiver_view).performClick();
		GroupMessageSelectReceiverActivity receivers = start(GroupMessageSelectReceiverActivity.class,
				shadowOf(compose).getNextStartedActivityForResult().intent);
		ListView recent = (ListView) receivers.findViewById(R.id.latest_contacter_lsitview);
		// Three adapter entries in the recent-contacts list; addRow makes the one at index 1 the
		// first pick.
		assertEquals(3, recent.getAdapter().getCount());
		addRow(recent, 1);

		receivers.findViewById(R.id.org_contacter_layout).performClick();
		GroupMessageOrgContacterActivity org = start(GroupMessageOrgContacterActivity.class,
				shadowOf(receivers).getNextStartedActivity());
		ListView tree = (ListView) org.findViewById(R.id.org_contacter_lsitview);
		assertEquals("中国矿业大学", ((ContactItem) tree.getAdapter().getItem(1)).getName());
		// Each tap opens the tapped department: two taps go from 中国矿业大学 through 计算机学院, the level
		// back-press returns to, into 软件工程系, whose list has a person at index 3.
		tapRow(tree, 0);
		tapRow(tree, 0);
		assertEquals("软件工程系", ((ContactItem) tree.getAdapter().getItem(1)).getName());
		assertEquals("周八", ((ContactItem) tree.getAdapter().getItem(3)).getName());
		// Row count before a refused refresh and then a successful one; it must come out the same,
		// so neither the failure nor the repeat load drops or doubles rows.
		int rows = tree.getAdapter().getCount();
		String session = SeuMobileUtil.getStringFromSharedPreferences(app, "login_session");
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", "expired");
		org.onRefresh(); // pulled while the server refuses
		StandIn.settle();
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", session);
		org.onRefresh();
		StandIn.settle();
		assertEquals(rows, tree.getAdapter().getCount());
		// Picks the entry at adapter index 2 of the current level before back-press returns one
		// level up.
		addRow(tree, 2);
		org.onBackPressed();
		assertEquals("计算机学院", ((ContactItem) tree.getAdapter().getItem(1)).getName());
		// Opened through the controller rather than start so the same screen can be recreated, as
		// on rotation.
		ActivityController<GroupMessageOrgContacterActivity> turned = StandIn.open(GroupMessageOrgContacterActivity.class,
				new Intent(app, GroupMessageOrgContacterActivity.class));
		turned.recreate(); // the screen turned
		StandIn.settle();
		// the root department once, between the list's header and footer
		assertEquals(3, ((ListView) turned.get().findViewById(R.id.org_contacter_lsitview)).getAdapter().getCount());
		// The same refused-then-successful refresh, now on the root level after recreation, must
		// still leave three entries.
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", "expired");
		turned.get().onRefresh(); // the root pulled while the server refuses
		StandIn.settle();
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", session);
		turned.get().onRefresh();
		StandIn.settle();
		assertEquals(3, ((ListView) turned.get().findViewById(R.id.org_contacter_lsitview)).getAdapter().getCount());

		receivers.findViewById(R.id.common_contacter_layout).performClick();
		GeneralContactActivity common = start(GeneralContactActivity.class, shadowOf(receivers).getNextStartedActivity());
		((ListView) common.findViewById(R.id.contact_list)).performItemClick(null, 2, 2);
		// This search control only starts the search screen; the test checks its class and opens
		// search from the receiver screen instead.
		common.findViewById(R.id.contact_search).performClick();
		assertEquals(GroupMsgOrgUserSerarchActivity.class.getName(),
				shadowOf(common).getNextStartedActivity().getComponent().getClassName());
		receivers.findViewById(R.id.gmsg_search_layout).performClick();
		GroupMsgOrgUserSerarchActivity search = start(GroupMsgOrgUserSerarchActivity.class,
				shadowOf(receivers).getNextStartedActivity());
		((EditText) search.findViewById(R.id.search_contact_edit)).setText("zhaoliu");
		((ListView) search.findViewById(R.id.search_contact_list)).performItemClick(null, 0, 0);
		assertEquals(4, GroupMessageSelectReceiverActivity.dataOption.size());

		Intent deleting = new Intent(app, GroupMessageDeleteReceiverActivity.class);
		// Tapping the delete control in child 4 of the receiver grid drops dataOption from 4 to 3.
		GroupMessageDeleteReceiverActivity receiverScreen = start(GroupMessageDeleteReceiverActivity.class, deleting);
		((android.view.ViewGroup) receiverScreen.findViewById(R.id.reciver_grid)).getChildAt(4)
				.findViewById(R.id.receiver_edit_delete).performClick();
		assertEquals(3, GroupMessageSelectReceiverActivity.dataOption.size());
		// Only the finishing of the screen is checked here; the later send still carries three
		// receivers.
		receiverScreen.findViewById(R.id.clear_all_txt).performClick();
		assertTrue(receiverScreen.isFinishing());

		EditText content = (EditText) compose.findViewById(R.id.group_msg_content);
		compose.findViewById(R.id.send_receiver_txtview).performClick();
		// With receivers set but no content, the content check fires.
		assertEquals(app.getString(R.string.tip_gmsg_nocontent), ShadowToast.getTextOfLatestToast());
		// 501 copies of one character: each NUL of a new 501-char array is replaced.
		content.setText(new String(new char[501]).replace('\0', '字'));
		compose.findViewById(R.id.send_receiver_txtview).performClick();
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		// Tapping the short-message layout changes the channels the send uses; the stored record
		// then lists channel 1 first.
		compose.findViewById(R.id.short_msg_layout).performClick();
		content.setText("下午三点开会");
		compose.findViewById(R.id.send_receiver_txtview).performClick();
		StandIn.settle();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// The last entry in the server's groupMessages is this send: sendAuthor names department
		// 21 from the role screen, and recipients keep pick order, each as a uc_u or uc_o prefix,
		// the id in parentheses and the name.
		JSONArray sent = server.store.getJSONArray("groupMessages");
		JSONObject last = sent.getJSONObject(sent.length() - 1);
		assertEquals("uc_o:(21)计算机学院", last.getString("sendAuthor"));
		assertEquals(1, last.getJSONArray("channels").getInt(0));
		assertEquals("[\"uc_u:(1002)李四\",\"uc_o:(23)网络工程系\",\"uc_u:(1003)王五\"]", last.getJSONArray("recipients").toString());
		// The two starting rows plus this send make three, newest first.
		assertEquals("下午三点开会", row(list(3), 0).getContent());
	}

	/**
	 * Compose from a hand-built send-again intent: "uc_o:(22)软件工程系:r" becomes a department pick
	 * with id 22 marked cascade, and the email: entry becomes a pick named by its address.
	 */
	@Test
	public void refusedSendCanBeTriedAgainAndReceiversRoundTrip() throws Exception {
		Intent again = new Intent(app, GroupMessageEditContentActivity.class).putExtra("fromType", "sendAgain")
				.putExtra("sender", "uc_o:(31)学生处").putExtra("receivers", "[\"uc_o:(22)软件工程系:r\",\"email:wang@example.edu\"]");
		GroupMessageEditContentActivity compose = start(GroupMessageEditContentActivity.class, again);
		ContactItem cascade = GroupMessageSelectReceiverActivity.dataOption.get(0);
		assertEquals(22, cascade.getId());
		assertTrue(cascade.isCascade() && cascade.isDept());
		assertEquals("wang@example.edu", GroupMessageSelectReceiverActivity.dataOption.get(1).getName());
		((EditText) compose.findViewById(R.id.group_msg_content)).setText("通知");
		// Toasts are reset on each pass so the second failure is not read from the first attempt's
		// toast; the refused send can be tried again and fails the same way.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			compose.findViewById(R.id.send_receiver_txtview).performClick();
			StandIn.settle();
			assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		}
		// The store still holds only its two starting messages, so neither failed attempt was
		// saved.
		assertEquals(2, server.store.getJSONArray("groupMessages").length());
	}
}
