/* A small working replacement for com.yixia.zi.utils.Media, which no registry serves. */
package com.yixia.zi.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Tells media kinds apart by the extension of a path or URL. */
public class Media {
	private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("3gp", "asf", "avi", "divx", "flv",
			"m2ts", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "mts", "ogv", "rm", "rmvb", "ts", "vob", "webm", "wmv"));
	private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("aac", "ac3", "aiff", "amr", "ape",
			"flac", "m4a", "mka", "mp2", "mp3", "oga", "ogg", "opus", "ra", "wav", "wma"));

	public static boolean isVideo(String path) {
		return VIDEO.contains(extension(path));
	}

	public static boolean isAudio(String path) {
		return AUDIO.contains(extension(path));
	}

	/** Whether the URL names a local file rather than a network stream. */
	public static boolean isNative(String url) {
		return url != null && (url.startsWith("/") || url.toLowerCase(Locale.US).startsWith("file:"));
	}

	private static String extension(String path) {
		if (path == null)
			return "";
		int end = path.indexOf('?');
		String p = end < 0 ? path : path.substring(0, end);
		int dot = p.lastIndexOf('.');
		return dot < 0 || dot < p.lastIndexOf('/') ? "" : p.substring(dot + 1).toLowerCase(Locale.US);
	}
}
