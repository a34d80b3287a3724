package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.util.MdUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signInWithFriends();
	}

	@After
	public void tearDown() throws Exception {
		DBHelper.getInstance(app).close();
		server.stop();
		deleteAll(new File("/sdcard/com.minonix.iportal"));
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteAll(child);
		}
		file.delete();
	}

	static <T extends Activity> T open(Class<T> screen, String targetId, String targetName, int rows)
			throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("targetId", targetId)
				.putExtra("targetName", targetName);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		StandIn.await(() -> list.getAdapter().getCount() == rows + 1);
		return activity;
	}

	static Chat chat(ListView list, int row) {
		return (Chat) list.getAdapter().getItem(row + 1);
	}

	static String text(ListView list, int row) {
		return new Message.Body(((Chat) list.getAdapter().getItem(row + 1)).getContent()).getText();
	}

	@Test
	public void conversationWithAFriendPagesAndTitlesTheRemark() throws Exception {
		DialogNewActivity activity = open(DialogNewActivity.class, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);

		assertEquals("第6条消息", text(list, 0));
		assertEquals("第25条消息", text(list, 19));
		assertEquals("老李", ((TextView) activity.findViewById(R.id.title_actionbar_base)).getText().toString());
		list.getAdapter().getView(0, null, list).performClick();
		StandIn.await(() -> list.getAdapter().getCount() == 26);
		assertEquals("第1条消息", text(list, 0));
	}

	@Test
	public void sendTwoTextsAndReceiveOne() throws Exception {
		DialogNewActivity activity = open(DialogNewActivity.class, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		StandIn.await(() -> activity.findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		EditText input = (EditText) activity.findViewById(R.id.dialog_input);
		for (String text : new String[] { "你好", "晚上一起吃饭" }) {
			input.setText(text);
			activity.findViewById(R.id.dialog_send).performClick();
		}
		StandIn.await(() -> ((Chat) list.getAdapter().getItem(22)).getDeliverStatus() == 2);

		JSONArray chats = server.store.getJSONArray("chats");
		JSONObject last = chats.getJSONObject(chats.length() - 1);
		assertEquals("u:1002", last.getString("to"));
		assertEquals("晚上一起吃饭", last.getJSONObject("content").getString("text"));
		assertEquals(last.getString("id"), ((Chat) list.getAdapter().getItem(22)).getId());

		StandIn.await(() -> server.isOnline(1001));
		server.command(1002, "sendMessage", new JSONObject().put("to", "u:1001").put("contentType", 0)
				.put("content", new Message.Body("1.0", "好啊", null).toString()));
		StandIn.await(() -> list.getAdapter().getCount() == 24);
		assertEquals("好啊", text(list, 22));
	}

	@Test
	public void sendAPictureThenViewAndSaveOne() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "campus.png"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DialogNewActivity activity = open(DialogNewActivity.class, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		activity.findViewById(R.id.dialog_more).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		SelectArticlePicWindow picker = Robolectric.buildActivity(SelectArticlePicWindow.class, pick.intent).setup().get();
		((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		StandIn.await(() -> chat(list, 20).getDeliverStatus() == 2);
		assertEquals(1, chat(list, 20).getContentType());
		JSONArray chats = server.store.getJSONArray("chats");
		assertEquals("files/1", chats.getJSONObject(chats.length() - 1).getString("file"));

		StandIn.await(() -> server.isOnline(1001));
		server.command(1002, "sendMessage", new JSONObject().put("to", "u:1001").put("contentType", 1)
				.put("content", chats.getJSONObject(chats.length() - 1).getJSONObject("content").toString())
				.put("attachments", new JSONArray().put("files/1")));
		StandIn.await(() -> list.getAdapter().getCount() == 23);
		list.getAdapter().getView(22, null, list).findViewById(R.id.dialog_content_view).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(chat(list, 21).getId(), viewer.getStringExtra("chatId"));
		MsgPicActivity pic = Robolectric.buildActivity(MsgPicActivity.class, viewer).setup().get();
		assertEquals("2/2", ((TextView) pic.findViewById(R.id.text)).getText().toString());
		pic.findViewById(R.id.function_bt).performClick();
		Intent save = shadowOf(pic).getNextStartedActivity();
		String url = save.getStringExtra("imgUrl");
		StandIn.await(() -> ImageLoader.getInstance().getDiskCache().get(url).exists());
		Robolectric.buildActivity(SavePicActivity.class, save).setup().get().findViewById(R.id.btn_save_pic)
				.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已成功保存至"));
		assertTrue(new File("/sdcard/com.minonix.iportal/download/" + MdUtil.MD5(url) + ".jpg").exists());
	}
}
