/*
 * Keeps undecoded bytes and inserted strings in order, grouping each run of consecutive bytes into
 * one stream so that toString can decode each run whole, as Shift_JIS or ISO-8859-1, between the
 * strings.
 */
package zephyr.sanshusha.accessdejp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import zephyr.util.ZephyrUtil;

/**
 * デコード前のバイト列と、その間に挿入したタグ文字列を順に保持する。
 */
class Buffer {
	private final ArrayList<Object> parts = new ArrayList<Object>();
	/**
	 * Current byte run; a string sets it back to null so the next byte opens a new run after that
	 * string.
	 */
	private ByteArrayOutputStream bytes = null;

	void add(byte b) {
		if (bytes == null) {
			bytes = new ByteArrayOutputStream();
			parts.add(bytes);
		}
		bytes.write(b);
	}

	void add(String s) {
		parts.add(s);
		bytes = null;
	}

	void clear() {
		parts.clear();
		bytes = null;
	}

	String toString(boolean sjis) {
		StringBuilder sb = new StringBuilder();
		for (Object o : parts) {
			if (o instanceof ByteArrayOutputStream)
				sb.append(new String(((ByteArrayOutputStream) o).toByteArray(), sjis ? ZephyrUtil.SHIFT_JIS : StandardCharsets.ISO_8859_1));
			else
				sb.append(o);
		}
		return sb.toString();
	}
}
