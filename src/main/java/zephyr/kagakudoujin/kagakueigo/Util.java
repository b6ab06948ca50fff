/*
 * Byte-level helpers for a dictionary file plus a markup cleaner. findData locates a byte pattern,
 * getString decodes a slice as Windows-31J, and getData and getDataList read length-prefixed
 * strings that follow a found pattern. normalize rewrites inline markup into HTML, and each
 * kagakueigo2 maker runs it before Gaiji.convert.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Util {
	//
	// CONSTANTS
	//
	public final static byte[] DELIM_ENTRY = new byte[] { 0x01, 0x07, 0x05 };
	public final static byte[] DELIM_K_ENTRY = new byte[] { 0x01, 0x07, 0x04 };
	public final static byte[] DELIM_VALUE = new byte[] { 0x00, 0x00 };
	public final static byte[] DELIM_02 = new byte[] { 0x02, 0x06 };
	public final static byte[] DELIM_03 = new byte[] { 0x03, 0x06 };
	public final static byte[] DELIM_04 = new byte[] { 0x04, 0x06 };
	public final static byte[] DELIM_05 = new byte[] { 0x05, 0x06 };
	public final static byte[] DELIM_06 = new byte[] { 0x06, 0x06 };
	public final static byte[] DELIM_07 = new byte[] { 0x07, 0x06 };

	public final static byte[] DELIM_ENG_TRANS = new byte[] { 0, 0, 0x06, 0x06, };

	public final static byte[] DELIM_EN_WORDS = new byte[] { 6, -1 };
	public final static byte[] DELIM_JP_WORDS = new byte[] { 7, -1 };
	public final static byte[] DELIM_REL_WORDS = new byte[] { 8, 6 };

	/**
	 * Compares every byte of word at each start from fromIndex and returns the first matching
	 * start, or -1; the starts tried run up to maxIndex - word.length - 1.
	 */
	public static int findData(byte[] data, int fromIndex, int maxIndex,
			byte[] word) {
		int end = maxIndex - word.length;
		for (int i = fromIndex; i < end; i++) {
			boolean valid = true;
			for (int j = 0; j < word.length; j++) {
				if (word[j] != data[i + j]) {
					valid = false;
					break;
				}
			}
			if (valid)
				return i;
		}
		return -1;
	}

	/**
	 * Decodes the half-open range [start, end); if the charset is unavailable the JVM exits with
	 * status 1, so the null return is not reached in normal runs.
	 */
	public static String getString(byte[] data, int start, int end) {
		byte[] bytes = Arrays.copyOfRange(data, start, end);
		try {
			return new String(bytes, "Windows-31J");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return null;
	}

	public static EntryData getData(byte[] data, byte[] delim, int fromIndex) {
		int index = findData(data, fromIndex, data.length, delim);
		if (index < 0) {
			return null;
		}
		// Java bytes are signed, so a length byte of 0x80 or above reads negative and, like zero,
		// yields null.
		int len = data[index + delim.length];
		if (len <= 0) {
			return null;
		}
		int startIndex = index + delim.length + 1;
		int endIndex = startIndex + len;
		if (endIndex > data.length) {
			return null;
		}
		String str = getString(data, startIndex, endIndex);
		// With a 3-byte delim found at 10 and the length byte 4 at 13, the string spans 14 to 18,
		// and 18 is returned as the offset just past it.
		return new EntryData(str, endIndex);
	}

	/**
	 * fromIndex から delim を探し、その直後の件数バイトと続く3バイトを飛ばした後に
	 * "len1 str1 (1バイト) len2 str2 (1バイト) ..." と並ぶ文字列を配列で返します。
	 * 取得できなかった場合は、null。
	 */
	public static String[] getDataList(byte[] data, byte[] delim, int fromIndex) {
		int index = findData(data, fromIndex, data.length, delim);
		if (index < 0) {
			return null;
		}
		int nData = data[index + delim.length];
		if (nData <= 0) {
			return null;
		}
		String[] items = new String[nData];

		// With a 2-byte delim at 10 the count sits at 12, and after these two steps index is 16,
		// the first item's length byte.
		index += delim.length + 3; // 件数バイトと続く2バイト
		index++; // 開始バイト

		for (int i = 0; i < nData; i++) {
			int len = data[index];
			index++;
			int endIndex = index + len;
			String str = getString(data, index, endIndex);
			// Skips the single separator byte after each string so that index lands on the next
			// length byte.
			index = endIndex + 1;
			items[i] = str;
		}
		return items;
	}

	public static String normalize (String word) {
		// Pairs match non-greedily, so "H▼2▼O" becomes "H<sub>2</sub>O". <S> tags are dropped but
		// their text is kept, "<FT>" and "</FT>" become "<B>" and "</B>", and <R> and <K> tags are
		// removed.
		return word.replaceAll("▲(.+?)▲", "<sup>$1</sup>")
				.replaceAll("▼(.+?)▼", "<sub>$1</sub>")
       			.replaceAll("<S>(.+?)</S>", "$1")
       			.replace("FT>", "B>")
       			.replaceAll("</?[RK]>", ""); 
	}
}
