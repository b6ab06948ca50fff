/*
 * Holds one outline entry. Its key is the title without spaces, and each page from start to end
 * gets an image id of section plus page number: section p with pages 3-5 gives p3, p4, p5.
 */
package zephyr.obunsha.util;

public class RefEntry {
	public final String title;
	public final String key;
	public final String[] jpgs;
	public final int start, end;
	public RefEntry(String section, String p, String s, String e) {
		title = p;
		key = title.replace(" ", "");
		start = Integer.parseInt(s);
		if (e != null && !e.isEmpty())
			end = Integer.parseInt(e);
		else
			end = start;
		jpgs = new String[end - start + 1];
		for (int pi = start, ji = 0; pi <= end; pi++, ji++) {
			jpgs[ji] = section + pi;
		}
	}
}
