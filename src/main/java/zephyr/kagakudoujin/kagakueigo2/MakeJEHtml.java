/*
 * Converts one tab-separated Japanese-English file into an HTML page on standard output, one dt/dd
 * entry per line, and sends progress and the entry count to standard error. main checks that the
 * file exists and can be read before it calls setShiftJisOutput and loadWAEI.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zephyr.kagakudoujin.kagakueigo.Gaiji;
import zephyr.kagakudoujin.kagakueigo.Util;
import zephyr.util.ZephyrUtil;

public class MakeJEHtml {
	private boolean makeENkey;

	MakeJEHtml(String[] args) {
		makeENkey = false; // default to False
		// args[0] is the file path, so only the later arguments are checked for the enjpkey flag.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("enjpkey"))
				makeENkey = true;
		}
	}

	private void out (String jp1, String jp2, String en) {
		StringBuilder buf = new StringBuilder();
		buf.append("<dt>").append(jp1).append("【").append(jp2).append("】</dt>");
		if (makeENkey)
			buf.append(Util2.makeKeys(en, jp1));
		buf.append("<dd><p>").append(en).append("</p></dd>");

		String str = buf.toString();
		str = Gaiji.convert(Util.normalize(str));
		System.out.println(str);
	}

	private int nEntry = 0;
	private void loadWAEI(File file) throws Exception {
		System.err.print(file.getName() + " ");
		FileInputStream fin = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fin,
				"Windows-31J"));
		System.out.println("<html><body>");

		String line;
		while ((line = reader.readLine()) != null) {
			// Field 2 becomes the dt heading, field 4 the part in 【】 and field 3 the English body;
			// padding to 5 covers short lines.
			ArrayList<String> lst = Util2.splitTab(line, 5);
			String jp1 = lst.get(2);
			String jp2 = lst.get(4);
			String en = lst.get(3);
			out(jp1, jp2, en);
			nEntry++;
		}
		reader.close();
		System.out.println("</body></html>");
		System.err.println();
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String fnam = (args.length > 0) ? args[0]
				: "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\WAEI.txt";
		File file = new File(fnam);
		if (!file.exists()) {
			System.err.println(fnam + " がありません");
			return;
		}
		if (!file.canRead()) {
			System.err.println(fnam + " は読み込めません");
			return;
		}
		System.err.println(file.getAbsolutePath() + " から取り込みます");
		ZephyrUtil.setShiftJisOutput();

		MakeJEHtml maker = new MakeJEHtml(args);
		maker.loadWAEI(file);
	}
}
