/*
 * Parses one space-separated line into an entry: number, DR-prefixed bushuNo, DS-prefixed
 * bushuKaku, page and U+ code points, followed by optional duplicate, relNo, ids and annotation
 * tokens. Each constructed entry also registers its U+ tokens in a static map shared by all
 * entries, which getByUnicode queries.
 */
package zephyr.taishukan.daikanwa;

import java.util.LinkedList;

import zephyr.util.MultiHashMap;

class DKWEntry {
	final String no;
	String page;
	final int bushuNo;
	final int bushuKaku;
	final LinkedList<String> ucsList = new LinkedList<String>();
	String duplicateNo = "";
	String ids = "";
	String relNo = "";
	final LinkedList<String> otherUcsList = new LinkedList<String>();
	final LinkedList<String> otherInfo = new LinkedList<String>();

	final static int UNKNOWN_BUSHUKAKU = 100000;
	final static int UNKNOWN_SOUKAKU = 200000;

	/**
	 * Filled as a side effect of construction; keys are the U+ tokens exactly as written in the
	 * line.
	 */
	private static final MultiHashMap<String, String> uni2dkwMap = new MultiHashMap<String, String>();

	// コンストラクタ
	DKWEntry(String line) {
		// A line with fewer than four fields ends the JVM with status 1.
		String[] arr = line.trim().split(" ");
		if (arr.length < 4) {
			System.err.println("*** " + line);
			System.exit(1);
		}
		no = arr[0];
		// Prefix and leading zeros are stripped, e.g. "DR012" gives 12.
		bushuNo = Integer.parseInt(arr[1].replaceFirst("DR0*", ""));
		String kaku = arr[2].replaceFirst("DS0*", "");
		// A field of only zeros strips to empty, e.g. "DS00", and gives 0, which isBushu tests
		// for; "??" gives UNKNOWN_BUSHUKAKU.
		if (kaku.isEmpty()) {
			bushuKaku = 0;
		} else if (kaku.equals("??")) {
			bushuKaku = UNKNOWN_BUSHUKAKU;
		} else {
			bushuKaku = Integer.parseInt(kaku);
		}
		page = arr[3];
		int i = 4;
		for (; i < arr.length && arr[i].startsWith("U+"); i ++) {
			uni2dkwMap.put(arr[i], no);
			// Stored without "U+" and leading zeros, e.g. "U+04E00" becomes "4E00", ready for
			// Integer.parseInt(ucs, 16).
			ucsList.add(arr[i].replaceFirst("U\\+0*", ""));
		}
		if (i == arr.length) {
			return;
		}
		if (arr[i].startsWith("D")) {
			duplicateNo = arr[i];
			i ++;
		}
		if (i == arr.length) {
			return;
		}
		if (arr[i].equals("#")) {
			i ++;
		}
		if (i == arr.length) {
			return;
		}
		// Remaining tokens are classified by prefix; a later D token or unclassified token
		// overwrites an earlier one in relNo or ids.
		for (; i < arr.length; i ++) {
			if (arr[i].startsWith("D")) {
				relNo = arr[i];
			} else if (arr[i].startsWith("U+")) {
				otherUcsList.add(arr[i].replaceFirst("U\\+0*", ""));
			} else if (arr[i].startsWith("missing") || arr[i].startsWith("removed") ||
					arr[i].startsWith("moved") || arr[i].startsWith("changed") ||
					arr[i].startsWith("added") || arr[i].startsWith("replaced")) {
				otherInfo.add(arr[i]);
			} else {
				ids = arr[i];
			}
		}
	}

	boolean isBushu() {
		return bushuKaku == 0;
	}
	
	static LinkedList<String> getByUnicode(int unicode) {
		// Formats "U+" with at least five uppercase hex digits, e.g. 0x4E00 gives "U+04E00", so
		// only tokens written in that form are found.
		return uni2dkwMap.getWithoutNull(String.format("U+%05X", unicode));
	}

}
