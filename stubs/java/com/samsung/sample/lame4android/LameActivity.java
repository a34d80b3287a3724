/*
 * Stand-in for the LAME sample's LameActivity (native LAME through JNI), which no registry serves:
 * it encodes the recorded 16 kHz mono 16-bit PCM (big-endian, as the chat screens write it) to MP3
 * by handing on to jump3r, the Java port of LAME.
 */
package com.samsung.sample.lame4android;

import de.sciss.jump3r.Main;

import java.io.File;
import java.io.IOException;

public class LameActivity {

	/** Encodes the raw recording to voice/recording.mp3 beside it. */
	public void init(String rawPath) {
		File mp3 = new File(new File(rawPath).getParentFile(), "recording.mp3");
		try {
			new Main().run(new String[] { "-r", "-s", "16", "-m", "m", "--bitwidth", "16", "--big-endian", "--quiet", rawPath,
					mp3.getPath() });
		} catch (IOException e) {
			throw new IllegalStateException("cannot encode " + rawPath, e);
		}
	}
}
