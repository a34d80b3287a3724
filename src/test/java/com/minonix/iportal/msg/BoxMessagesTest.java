package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.util.Urls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class BoxMessagesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;
	private DialogMsgComponentActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
		Intent intent = new Intent(app, DialogMsgComponentActivity.class).putExtra("targetId", "b:2")
				.putExtra("targetName", "教务通知");
		activity = StandIn.open(DialogMsgComponentActivity.class, intent).get();
		list = (ListView) activity.findViewById(R.id.dialogListView_compon);
		// 21 items are the header plus 20 cards.
		StandIn.await("the box's first page", () -> list.getAdapter().getCount() == 21);
		StandIn.settle(); // the box's app too, which a tapped card opens
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	/**
	 * Row 0 is the first card, at adapter position 1.
	 */
	private Chat chat(int row) {
		return (Chat) list.getAdapter().getItem(row + 1);
	}

	private View card(int row) {
		return list.getAdapter().getView(row + 1, null, list);
	}

	/**
	 * Returns the intent the tap started, or null when the tap started nothing.
	 */
	private Intent tap(int row) {
		card(row).findViewById(R.id.msg_compon_layout).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void boxShowsCardsPagesAndAPushedMessage() throws Exception {
		assertEquals("下周一开始选课", new Message.Body(chat(14).getContent()).getText());
		// Card 14 is unread and card 16 is not, as shown by the visibility of the unread mark.
		assertEquals(View.VISIBLE, card(14).findViewById(R.id.msg_compon_unread).getVisibility());
		assertEquals(View.GONE, card(16).findViewById(R.id.msg_compon_unread).getVisibility());
		// Clicking the header loads six older cards, taking the list from 21 to 27 items, with the
		// oldest now at row 0.
		list.getAdapter().getView(0, null, list).performClick();
		StandIn.await("the box's older page", () -> list.getAdapter().getCount() == 27);
		assertEquals("往期通知1", new Message.Body(chat(0).getContent()).getText());

		StandIn.await("张三 online at the IM stand-in", () -> server.isOnline(1001));
		HttpURLConnection post = (HttpURLConnection) new URL(Urls.SERVER + "/box/send").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write("boxId=2&toUserId=1001&bizType=1&text=%E6%96%B0%E9%80%9A%E7%9F%A5".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
		StandIn.await("the pushed box message", () -> list.getAdapter().getCount() == 28);
		assertEquals("新通知", ((TextView) card(26).findViewById(R.id.msg_compon_content)).getText().toString().trim());
		assertTrue(tap(26).getStringExtra("appUrl").startsWith("http://localhost/jwc/grade?"));
	}

	@Test
	public void cardTapsOpenLinksAndAppsAndMarkHandled() throws Exception {
		Intent link = tap(14);
		assertEquals(HtmlAppActivity.class.getName(), link.getComponent().getClassName());
		assertTrue(link.getStringExtra("appUrl").startsWith("http://localhost/notice/1?iportal.im.imid=311&iportal.im.recvUid=1001"));
		assertTrue(link.getStringExtra("appUrl").endsWith("ucp_sendMsgId=s311"));
		StandIn.await("the card marked read at the stand-in",
				() -> "0".equals(StandIn.chatAt(server, "311").optString("isRecent")));
		assertTrue(chat(14).isDeal());

		// Cards 15, 18 and 19 open app URLs; card 17 names an app that is not installed and gives
		// a toast instead of an intent.
		Intent appMessage = tap(15);
		assertTrue(appMessage.getStringExtra("appUrl").startsWith("http://localhost/jwc/grade?"));
		assertEquals("教务", appMessage.getStringExtra("appName"));
		tap(17);
		assertEquals("相应应用未安装", ShadowToast.getTextOfLatestToast());
		assertEquals("http://localhost/old", tap(18).getStringExtra("appUrl"));
		assertTrue(tap(19).getStringExtra("appUrl").startsWith("http://localhost/jwc/grade?"));
		// Card 16 starts nothing when tapped but is still marked handled.
		assertEquals(null, tap(16));
		assertTrue(chat(16).isDeal());
	}

	@Test
	public void longPressCopiesAndDeletesAndAllCanBeRead() throws Exception {
		// In the long-press menu, the first item copies the card's text to the clipboard and the
		// second deletes the card.
		card(14).findViewById(R.id.msg_compon_layout).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("下周一开始选课", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		card(19).findViewById(R.id.msg_compon_layout).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		StandIn.await("the deleted card to leave the list", () -> list.getAdapter().getCount() == 20);
		assertEquals(null, StandIn.chatAt(server, "316"));

		StandIn.await("the all-read button",
				() -> activity.findViewById(R.id.right_actionbar_base).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.right_actionbar_base).performClick();
		StandIn.settle();
		assertTrue(chat(15).isDeal());
		assertEquals("0", StandIn.chatAt(server, "312").getString("isRecent"));
	}
}
