package com.minonix.iportal.util;

import java.io.File;

/** File moves of the message screens. */
public class ZipUtil {

	/** Renames the file within its folder; returns the file under its new name. */
	public static File renameFile(File file, String newName) {
		// The file stays in the same folder as before.
		File renamed = new File(file.getParentFile(), newName);
		file.renameTo(renamed);
		return renamed;
	}

	public static File renameFile(String oldPath, String newPath) {
		File renamed = new File(newPath);
		// Missing folders on the new path are created first, so the file can move into a new
		// directory.
		renamed.getParentFile().mkdirs();
		new File(oldPath).renameTo(renamed);
		return renamed;
	}
}
