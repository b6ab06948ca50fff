/*
 * Parses a line of exactly three space-separated fields (a dotted DW number, a page field and the
 * word) into its entry number, word number, page and text; other shapes end the JVM.
 */
package zephyr.taishukan.daikanwa;

public class Jukugo {
	final String dwNo;
	final String wordNo;
	final String word;
	final int pageNo;

	Jukugo(String line) {
		String[] elems = line.split(" ");
		if (elems.length != 3) {
			System.err.println(line);
			System.exit(1);
		}
		String[] arr = elems[0].split("\\.");
		if (arr.length != 4) {
			System.err.println(elems[0]);
		}
		// E.g. "DW01234.0.5.2" gives dwNo "D01234.0" and wordNo "5.2".
		if (arr[0].startsWith("DW")) {
			// DWxxxxx.y.z.w -> Dxxxxx.y
			dwNo = "D" + arr[0].substring(2) + "." + arr[1];
		} else {
			dwNo = arr[0] + "." + arr[1];
			System.err.println(elems[0]);
			System.exit(1);
		}
		if (arr.length == 4) {
			wordNo = arr[2] + "." + arr[3];
		} else {
			wordNo = arr[2];
		}
		if (elems[1].startsWith("DPH")) {
			// DPH pages become negative, e.g. "DPH012" gives -12, while "DP012" gives 12.
			pageNo = - Integer.parseInt(elems[1].replaceFirst("DPH0*", ""));
		} else {
			pageNo = Integer.parseInt(elems[1].replaceFirst("DP0*", ""));
		}
		word = elems[2];
	}
}
