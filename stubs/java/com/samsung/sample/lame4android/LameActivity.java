/*
 * Stand-in for the LAME sample's LameActivity (native LAME through JNI), which no registry serves:
 * it encodes the recorded 16 kHz mono 16-bit PCM (big-endian, as the chat screens write it) to
 * voice/recording.mp3 beside it by handing on to jump3r, the Java port of LAME, which is given the
 * samples as a WAV file.
 */
package com.samsung.sample.lame4android;

import de.sciss.jump3r.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class LameActivity {

	private static final int SAMPLE_RATE = 16000;

	public void init(String rawPath) {
		File raw = new File(rawPath);
		File mp3 = new File(raw.getParentFile(), "recording.mp3");
		try {
			byte[] pcm = Files.readAllBytes(raw.toPath());
			int samples = pcm.length / 2;
			if (samples == 0) {
				new FileOutputStream(mp3).close();
				return;
			}
			ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
			wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
			ByteBuffer source = ByteBuffer.wrap(pcm).order(ByteOrder.BIG_ENDIAN);
			for (int i = 0; i < samples; i++) {
				wav.putShort(source.getShort());
			}
			File wavFile = new File(raw.getParentFile(), "recording.wav");
			Files.write(wavFile.toPath(), wav.array());
			new Main().run(new String[] { "--quiet", wavFile.getPath(), mp3.getPath() });
			wavFile.delete();
		} catch (IOException e) {
			mp3.delete(); // no recording to encode, as on a tap too short to write one: no MP3, as the callers check
		}
	}
}
