package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.MdUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.samsung.sample.lame4android.LameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The parameter's name is the screen class, so each run is labelled with the activity it
	 * tests.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { DialogNewActivity.class }, { DialogActivity.class } });
	}

	private final Class<? extends Activity> screen;
	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;
	/** Held while the test runs: the app's files are under /sdcard, the machine's own under Robolectric. */
	private FileChannel sdcard;

	public ChatTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// one test at a time uses /sdcard, whatever other test run the machine has beside this one
		sdcard = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "iportal-sdcard.lock").toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		// lock() blocks until no other process holds the lock on the shared temp file, so parallel
		// runs of this suite take turns with /sdcard.
		sdcard.lock();
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
	}

	@After
	public void tearDown() throws Exception {
		// The finally block deletes the app's files and releases the lock even if stopping the
		// server throws.
		try {
			StandIn.stop(server);
		} finally {
			deleteAll(new File("/sdcard/com.minonix.iportal"));
			sdcard.close();
		}
	}

	/**
	 * Deletes depth first, because a directory can only be deleted once it is empty. listFiles
	 * gives null for a plain file or a missing path, which is treated as having no children.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteAll(child);
		}
		file.delete();
	}

	/**
	 * Waits for rows + 1 items, the header plus the expected messages; a conversation expected to
	 * be empty waits for the header alone.
	 */
	static <T extends Activity> T open(Class<T> screen, String targetId, String targetName, int rows)
			throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("targetId", targetId)
				.putExtra("targetName", targetName);
		T activity = StandIn.open(screen, intent).get();
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		StandIn.await("the chat's first page", () -> list.getAdapter().getCount() == rows + 1);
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
		// 李四's chat holds 25 messages. The first page shows the newest 20 (the 6th to the 25th),
		// and the header click adds the first five, taking the list from 21 to 26 items. The title
		// shows the remark 老李 rather than the name passed in.
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);

		assertEquals("第6条消息", text(list, 0));
		assertEquals("第25条消息", text(list, 19));
		assertEquals("老李", ((TextView) activity.findViewById(R.id.title_actionbar_base)).getText().toString());
		list.getAdapter().getView(0, null, list).performClick();
		StandIn.await("the chat's older page", () -> list.getAdapter().getCount() == 26);
		assertEquals("第1条消息", text(list, 0));
	}

	@Test
	public void sendTwoTextsAndReceiveOne() throws Exception {
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		// Sending waits for the input bar to become visible.
		StandIn.await("the input bar",
				() -> activity.findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		EditText input = (EditText) activity.findViewById(R.id.dialog_input);
		for (String text : new String[] { "你好", "晚上一起吃饭" }) {
			input.setText(text);
			activity.findViewById(R.id.dialog_send).performClick();
		}
		// The two texts become rows 20 and 21 (positions 21 and 22); status 2 on the later one is
		// taken to mean both were delivered.
		StandIn.await("both texts delivered", () -> ((Chat) list.getAdapter().getItem(22)).getDeliverStatus() == 2);

		JSONArray chats = server.store.getJSONArray("chats");
		JSONObject last = chats.getJSONObject(chats.length() - 1);
		assertEquals("u:1002", last.getString("to"));
		assertEquals("晚上一起吃饭", last.getJSONObject("content").getString("text"));
		// The stored chat's id is the id the device keeps for the sent row, which links the two.
		assertEquals(last.getString("id"), ((Chat) list.getAdapter().getItem(22)).getId());

		StandIn.await("张三 online at the IM stand-in", () -> server.isOnline(1001));
		// server.command has user 1002 send a text to zhangsan, built in the same Message.Body
		// format the app uses; it lands as row 22.
		server.command(1002, "sendMessage", new JSONObject().put("to", "u:1001").put("contentType", 0)
				.put("content", new Message.Body("1.0", "好啊", null).toString()));
		StandIn.await("the received text", () -> list.getAdapter().getCount() == 24);
		assertEquals("好啊", text(list, 22));
	}

	/** Picks a picture from the Pictures folder through the "more" button, as the user would. */
	private static void sendPicture(Activity activity) throws Exception {
		// Writes a 64 by 48 PNG named campus.png into the public Pictures folder for the picker to
		// find.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "campus.png"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.findViewById(R.id.dialog_more).performClick();
		// The more button starts the picker for a result. The picker's first list item is clicked,
		// and its result is handed back by hand.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		SelectArticlePicWindow picker = StandIn.open(SelectArticlePicWindow.class, pick.intent).get();
		((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void sendAPictureThenViewAndSaveOne() throws Exception {
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		sendPicture(activity);
		StandIn.await("the picture delivered", () -> chat(list, 20).getDeliverStatus() == 2);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "campus.png").exists());
		assertEquals(1, chat(list, 20).getContentType());
		JSONArray chats = server.store.getJSONArray("chats");
		assertEquals("files/1", chats.getJSONObject(chats.length() - 1).getString("file"));

		StandIn.await("张三 online at the IM stand-in", () -> server.isOnline(1001));
		// 1002 sends the same picture content back, attached as files/1, so a received picture
		// lands as row 21 at position 22 (23 items).
		server.command(1002, "sendMessage", new JSONObject().put("to", "u:1001").put("contentType", 1)
				.put("content", chats.getJSONObject(chats.length() - 1).getJSONObject("content").toString())
				.put("attachments", new JSONArray().put("files/1")));
		StandIn.await("the received picture", () -> list.getAdapter().getCount() == 23);
		DeviceInfo.displayHeight = DeviceInfo.screenWidth = 0; // as on a start where no other chat screen showed a picture
		list.getAdapter().getView(22, null, list).findViewById(R.id.dialog_content_view).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The viewer is keyed by the tapped chat's id, and "2/2" shows it is the second of the
		// chat's two pictures.
		assertEquals(chat(list, 21).getId(), viewer.getStringExtra("chatId"));
		MsgPicActivity pic = StandIn.open(MsgPicActivity.class, viewer).get();
		assertEquals("2/2", ((TextView) pic.findViewById(R.id.text)).getText().toString());
		// The function button starts the save screen with the picture's URL. Saving needs the
		// image in the loader's disk cache, so the test waits for it first.
		pic.findViewById(R.id.function_bt).performClick();
		Intent save = shadowOf(pic).getNextStartedActivity();
		String url = save.getStringExtra("imgUrl");
		StandIn.await("the picture in the disk cache",
				() -> ImageLoader.getInstance().getDiskCache().get(url).exists());
		StandIn.open(SavePicActivity.class, save).get().findViewById(R.id.btn_save_pic).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已成功保存至"));
		// The saved copy is named by the MD5 of the URL and placed under the app's download
		// folder.
		assertTrue(new File("/sdcard/com.minonix.iportal/download/" + MdUtil.MD5(url) + ".jpg").exists());

		// the sent picture shows from the image folder, not the loader's cache
		list.getAdapter().getView(21, null, list).findViewById(R.id.dialog_content_view).performClick();
		MsgPicActivity mine = StandIn.open(MsgPicActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).get();
		mine.findViewById(R.id.function_bt).performClick();
		Intent saveMine = shadowOf(mine).getNextStartedActivity();
		StandIn.open(SavePicActivity.class, saveMine).get().findViewById(R.id.btn_save_pic).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已成功保存至"));
		File savedMine = new File("/sdcard/com.minonix.iportal/download/" + MdUtil.MD5(saveMine.getStringExtra("imgUrl")) + ".jpg");
		assertTrue(savedMine.exists());
		savedMine.delete();
		// With both the saved copy and the sent picture's file in the image folder removed, a
		// second save has nothing to copy: it shows the failure toast and writes no file.
		new File("/sdcard/com.minonix.iportal/image/" + chat(list, 20).getId() + ".jpg").delete();
		StandIn.open(SavePicActivity.class, saveMine).get().findViewById(R.id.btn_save_pic).performClick();
		assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!savedMine.exists());
	}

	/** Long-presses the row's text and picks the item of the "操作" dialog. */
	private static void operate(ListView list, int row, int item) {
		// Uses position row + 1, as the other helpers do; in the dialog, item 0 copies and item 1
		// deletes.
		list.getAdapter().getView(row + 1, null, list).findViewById(R.id.msg_dialog_detail_text).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void copyDeleteAndResend() throws Exception {
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		operate(list, 19, 0);
		assertEquals("第25条消息", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		operate(list, 19, 1);
		StandIn.await("the deleted message to leave the chat", () -> list.getAdapter().getCount() == 20);
		assertEquals("第24条消息", text(list, 18));
		for (int i = 0; i < server.store.getJSONArray("chats").length(); i++) {
			assertTrue(!server.store.getJSONArray("chats").getJSONObject(i).getString("id").equals("225"));
		}

		// An expired session plus a reconnect makes the next send fail with status 3, while its
		// row stays in the list.
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", "expired");
		XMPPManager.getInstance().connect(app);
		EditText input = (EditText) activity.findViewById(R.id.dialog_input);
		input.setText("断线时发的");
		activity.findViewById(R.id.dialog_send).performClick();
		StandIn.await("the send to fail while signed out of the IM stand-in",
				() -> chat(list, 19).getDeliverStatus() == 3);
		// After signing in again, the failed row (row 19, position 20) offers a resend through its
		// fail mark. The dialog's first item resends it, and it becomes delivered and the last
		// stored chat.
		StandIn.signIn("zhangsan", "zs123456");
		list.getAdapter().getView(20, null, list).findViewById(R.id.chat_send_fail).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		StandIn.await("the resent message delivered", () -> chat(list, 19).getDeliverStatus() == 2);
		JSONArray chats = server.store.getJSONArray("chats");
		assertEquals("断线时发的", chats.getJSONObject(chats.length() - 1).getJSONObject("content").getString("text"));
	}

	@Test
	public void blacklistedFriendAndABox() throws Exception {
		// 1005 is blacklisted: the chat opens empty, with a toast and no input bar.
		Activity blocked = open(screen, "u:1005", "孙七", 0);
		assertEquals(app.getString(R.string.tip_friend_is_black), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, blocked.findViewById(R.id.dialog_content_layout).getVisibility());

		// A box has no input bar either.
		Activity box = open(screen, "b:2", "教务通知", 20);
		ListView list = (ListView) box.findViewById(R.id.dialogListView);
		assertEquals("下周一开始选课", text(list, 14));
		assertEquals(View.GONE, box.findViewById(R.id.dialog_content_layout).getVisibility());
		list.getAdapter().getView(15, null, list); // bound once before, as a scroll does
		View linkRow = list.getAdapter().getView(15, null, list);
		// The link sits on the text view in DialogNewActivity and on the content view in
		// DialogActivity.
		linkRow.findViewById(screen == DialogNewActivity.class ? R.id.msg_dialog_detail_text : R.id.dialog_content_view)
				.performClick();
		Intent link = shadowOf(box).getNextStartedActivity();
		assertEquals(HtmlAppActivity.class.getName(), link.getComponent().getClassName());
		String appUrl = link.getStringExtra("appUrl");
		assertTrue(appUrl.startsWith("http://localhost/notice/1"));
		// The imid parameter occurs exactly once, even though the row was bound twice.
		assertEquals(appUrl.indexOf("iportal.im.imid="), appUrl.lastIndexOf("iportal.im.imid="));
		// Only DialogNewActivity is expected to have the all-read button.
		if (screen == DialogNewActivity.class) {
			StandIn.await("the all-read button",
					() -> box.findViewById(R.id.right_actionbar_base).getVisibility() == View.VISIBLE);
			box.findViewById(R.id.right_actionbar_base).performClick();
			StandIn.settle();
			assertTrue(chat(list, 15).isDeal());
			assertEquals("0", StandIn.chatAt(server, "312").getString("isRecent"));
		}

		// Reopening the box and recreating it checks that the input bar stays hidden after a
		// configuration change.
		ActivityController<? extends Activity> turned = StandIn.open(screen,
				new Intent(app, screen).putExtra("targetId", "b:2").putExtra("targetName", "教务通知"));
		turned.recreate(); // the screen turned
		StandIn.settle();
		assertEquals(View.GONE, turned.get().findViewById(R.id.dialog_content_layout).getVisibility());
	}

	@Test
	public void headsOpenTheUsers() throws Exception {
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		// Position 19 (row 18) is one of zhangsan's own messages and opens his details. Position
		// 20 (row 19) is from 1002 and opens the contact details with that id.
		list.getAdapter().getView(19, null, list).findViewById(R.id.msg_dialog_my).performClick();
		assertEquals(UserDetailActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.getAdapter().getView(20, null, list).findViewById(R.id.msg_dialog_other).performClick();
		Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(1002, other.getLongExtra("user", 0));
	}

	/**
	 * A single-pointer event at (1, 1) with down time 0; only the action and the event time change
	 * between calls.
	 */
	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void recordSendAndPlayAVoice() throws Exception {
		// Recording needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The fake microphone returns up to 320 samples of a sine wave every 20 ms, so a recording
		// has real length and the encoder has data to work on.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				int samples = Math.min(size, 320); // what a 16 kHz microphone gives in 20 ms
				for (int i = 0; i < samples; i++) {
					data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
				}
				return samples;
			}
		});
		Activity activity = open(screen, "u:1002", "李四", 20);
		ListView list = (ListView) activity.findViewById(R.id.dialogListView);
		View voice = activity.findViewById(R.id.dialog_voice);
		StandIn.await("the voice button on screen", () -> voice.isShown() && voice.getWidth() > 0);
		// Pressing and releasing at once is too short to send and gives the toast. The test then
		// waits for threads named after the screen class followed by $ to end, so the next
		// recording starts clean.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		StandIn.await("the too-short toast", () -> ShadowToast.showedToast("录音时间太短！"));
		assertTrue(ShadowToast.showedToast("录音时间太短！"));
		StandIn.await("the first recording's threads to end",
				() -> !StandIn.running(name -> name.startsWith(screen.getName() + "$")));
		StandIn.settle();

		// Holding for 1.5 s gives a recording that is sent. The list then has 22 items, with the
		// voice at row 20: content type 4, data 1.0, uploaded as files/1.
		touch(voice, MotionEvent.ACTION_DOWN);
		Thread.sleep(1500);
		touch(voice, MotionEvent.ACTION_UP);
		StandIn.await("the voice delivered",
				() -> list.getAdapter().getCount() == 22 && chat(list, 20).getDeliverStatus() == 2);
		Chat sent = chat(list, 20);
		assertEquals(4, sent.getContentType());
		assertEquals("1.0", sent.getData());
		JSONArray chats = server.store.getJSONArray("chats");
		assertEquals("files/1", chats.getJSONObject(chats.length() - 1).getString("file"));

		// The recording is stored under the voice folder, named by the chat id.
		String recording = "/sdcard/com.minonix.iportal/voice/" + sent.getId();
		assertTrue(new File(recording).length() > 0);
		// the whole recording is sent: the same as the finished raw file encoded again
		File raw = Arrays.stream(new File(recording).getParentFile().listFiles((dir, name) -> name.endsWith(".raw")))
				.max(Comparator.comparingLong(File::length)).get();
		// Re-encoding the largest .raw file writes recording.mp3 beside it; equal lengths show the
		// sent file covers the whole raw recording.
		new LameActivity().init(raw.getPath());
		assertEquals(new File(raw.getParentFile(), "recording.mp3").length(), new File(recording).length());
		// Registers a 1000 ms media entry for the recording's path so that ShadowMediaPlayer can
		// prepare it; tapping the voice row then starts playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1000, 0));
		list.getAdapter().getView(21, null, list).findViewById(R.id.msg_dialog_sound_layout).performClick();
		assertTrue(RecordHelper.getInstance().isPlaying());
		RecordHelper.getInstance().stopPlayback();

		// After a second of idle time, the next main-looper task must be absent or more than 500
		// ms away, which shows the volume meter no longer polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		assertTrue("the volume meter polls on after the recording",
				next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 500);
	}

	@Test
	public void refusedSendFailedUploadAndNoNetwork() throws Exception {
		// The box is opened first and again at the end, so its page must survive the other chats
		// being opened.
		open(screen, "b:2", "教务通知", 20);
		Activity stranger = open(screen, "u:1008", "郑十", 0);
		ListView list = (ListView) stranger.findViewById(R.id.dialogListView);
		StandIn.await("the input bar",
				() -> stranger.findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		((EditText) stranger.findViewById(R.id.dialog_input)).setText("你好");
		stranger.findViewById(R.id.dialog_send).performClick();
		// 1008 is not a friend and refuses the message: the sent row gets status 6 and shows the
		// refused tip.
		StandIn.await("the send refused by 郑十", () -> chat(list, 0).getDeliverStatus() == 6);
		TextView tip = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.msg_refused_tip);
		assertEquals(app.getString(R.string.msg_unrecive), tip.getText().toString());

		Activity friend = open(screen, "u:1002", "李四", 20);
		ListView friendList = (ListView) friend.findViewById(R.id.dialogListView);
		server.stop();
		sendPicture(friend);
		StandIn.await("the picture's upload to fail",
				() -> friendList.getAdapter().getCount() == 22 && chat(friendList, 20).getDeliverStatus() == 3);
		assertEquals(3, chat(friendList, 20).getDeliverStatus());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, reopening the chat still shows rows from the device: row 18
		// is 第25条 and row 19 is the failed picture.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity offline = open(screen, "u:1002", "李四", 20);
		assertEquals("第25条消息", text((ListView) offline.findViewById(R.id.dialogListView), 18));
		assertEquals(1, chat((ListView) offline.findViewById(R.id.dialogListView), 19).getContentType());
		open(screen, "b:2", "教务通知", 20); // kept while the other chats were opened
	}
}
