/*
 * Static helpers for token substitution in strings, joining string arrays, slicing arrays with
 * negative indices, and checking file names and slash-separated paths.
 */
package com.garbelio.commontools;

import java.util.Arrays;

public class CommonUtils {

	/**
	 * Format a string with callbacks
	 * @param format Format string with %(token)
	 * @param callback Callback
	 */
	public static StringBuilder format(String format, FormatCallback callback){
		StringBuilder convFormat = new StringBuilder();
		int startindex = 0;
		int fmtindex;
		// Each pass copies the literal text before the next "%(" token, then lets the callback
		// append a replacement; for "a%(n)b" with a callback that appends "5" for key "n", the
		// result is "a5b".
		while ((fmtindex = format.indexOf("%(",startindex))!=-1) {
			int fmtstop;
			// A "%(" with no closing parenthesis ends scanning, and the final append copies the
			// rest as written.
			if ((fmtstop = format.indexOf(')', fmtindex+2))==-1)
				break;

			convFormat.append(format, startindex, fmtindex);

			// When the callback returns false, the whole token, parentheses included, is kept as
			// written.
			if (!callback.format(format.substring(fmtindex+2,fmtstop), convFormat))
				convFormat.append(format, fmtindex,fmtstop+1);
			startindex = fmtstop+1;
		}
		convFormat.append(format, startindex, format.length());
		return convFormat;
	}

	public interface FormatCallback {
		boolean format(String key, StringBuilder into);
	}



	public static String join(String[] relativeFileParts, String separator, int start, int count) {
		if (relativeFileParts == null || count == 0)
			return "";
		String ret = "";
		// Separators go after all but the last part, so start 1 and count 2 over {"a","b","c"}
		// with "/" give "b/c".
		for (int i = start; i < start + count - 1; i++)
			ret += relativeFileParts[i] + separator;
		ret += relativeFileParts[start + count - 1];
		return ret;
	}

	public static String join(String[] relativeFileParts, String separator) {
		if (relativeFileParts == null)
			return "";
		return join(relativeFileParts, separator, 0, relativeFileParts.length);
	}

	public static boolean checkFilePath(String filePath, boolean emptyIsOk) {
		// A non-empty path passes only if every part between slashes is a valid file name; the
		// flag decides only the empty case.
		if (!"".equals(filePath)) {
			String[] fileNames = filePath.split("/");
			emptyIsOk = true;
			for (String s : fileNames)
				if (!checkFilename(s)) {
					emptyIsOk = false;
					break;
				}
		}
		return emptyIsOk;
	}

	public static <T> T[] slice(T[] source, Integer start, Integer end) {

		if (start == null)
			start = 0;
		if (end == null)
			end = source.length;

		// Negative bounds count from the end: start -2 on a length-5 array becomes 3.
		if (start < 0)
			start = source.length + start;
		if (end < 0)
			end = source.length + end;

		if (start < 0)
			throw new ArrayIndexOutOfBoundsException(start);
		if (end < 0)
			throw new ArrayIndexOutOfBoundsException(end);

		return source.length == 0 ? source : Arrays.copyOfRange(source, start, end, (Class<? extends T[]>) source.getClass());
	}

	public static boolean checkFilename(String filename) {
		// Verify specific format specifications
		return !(filename == null || "".equals(filename) || filename.contains(">") || filename.contains("<") || filename.contains("/") || filename.contains("|") || filename.contains(":") || filename.contains("?") || filename.contains("*") || filename.contains("\\") || filename.contains("\"") || filename.endsWith(".") || filename.length() > 260 || filename.endsWith(" ") || filename.startsWith(" "));
	}
}
