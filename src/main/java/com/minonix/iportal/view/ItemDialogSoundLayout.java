/*
 * Inflates the bubble, shows the chat's data followed by a double quote as the length, and handles
 * taps through the shared RecordHelper. A tap while anything is playing only stops playback, so a
 * second tap on any bubble acts as stop.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.IOException;

import cn.edu.cumt.iportal.R;

/**
 * A voice message's bubble: its length, and a tap plays it (the file saved on the device, else the
 * server's copy), or stops it.
 */
public class ItemDialogSoundLayout extends LinearLayout {

	private final TextView lengthView;
	private Chat chat;

	public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_dialog_sound, this, true);
		lengthView = (TextView) findViewById(R.id.dialog_sound_length);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
	}

	/**
	 * This must run before the first tap, because play reads the chat's id.
	 */
	public void setChatData(Chat chat) {
		this.chat = chat;
		lengthView.setText(chat.getData() + "\"");
	}

	private void play() {
		final RecordHelper helper = RecordHelper.getInstance();
		if (helper.isPlaying()) {
			helper.stopPlayback();
			return;
		}
		// The local file is named by the chat id; if it is not there, the player is given the
		// server URL with the id as messageId. A failure to start shows a toast.
		File local = new File("/sdcard/com.minonix.iportal/voice/" + chat.getId());
		String source = local.exists() ? local.getPath() : Urls.Msg_Pic_Url + "?messageId=" + chat.getId();
		try {
			helper.startPlayback(source, new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					helper.stopPlayback();
				}
			});
		} catch (IOException e) {
			Toast.makeText(getContext(), "语音播放失败", Toast.LENGTH_SHORT).show();
		}
	}
}
