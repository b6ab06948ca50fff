/*
 * Builds one HTML page on standard output from a directory of tab-separated English-Japanese
 * files, and sends progress and the entry count to standard error. main checks that the path is a
 * directory and calls ZephyrUtil.setShiftJisOutput, and the arguments set flags that add
 * pronunciation links and Japanese search keys. loadEIWA wraps every matching file in a single
 * html/body pair. loadEIWAFile reads each line, fixJp cleans the meaning, and out prints one dt/dd
 * entry.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import zephyr.kagakudoujin.kagakueigo.Gaiji;
import zephyr.kagakudoujin.kagakueigo.Util;
import zephyr.util.ZephyrUtil;

public class MakeEJHtml {
	private boolean withWav;
	private boolean makeJPkey;

	// 訳語中のこれらの文字は数値文字参照にして出力する
	private static final String IRREGULARS_TXT = "\u7146\u9239\u70bb";
	private static HashSet<Character> IRREGULARS = new HashSet<Character>();
	static {
		for (int i = 0; i < IRREGULARS_TXT.length(); i++) {
			IRREGULARS.add(IRREGULARS_TXT.charAt(i));
		}
	}

	/**
	 * args[0] is the input path, so flags are read from index 1; unknown words are ignored, and
	 * with no arguments both flags stay false.
	 */
	MakeEJHtml(String[] args) {
		withWav = false; // default to False
		makeJPkey = false; // default to False
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("jpenkey")) {
				makeJPkey = true;
			} else if (arg.equals("wav")) {
				withWav = true;
			}
		}
	}

	/**
	 * The title attribute is the key without halfwidth middle dots, and makeKeys pairs each word
	 * of the meaning with that title; normalize runs before Gaiji.convert on the whole entry.
	 */
	private void out (String key, String mean, String wav) {
		StringBuilder buf = new StringBuilder();
		String title = Util2.dropDot(key);
		buf.append("<dt title=\"").append(title).append("\">").append(key).append("</dt>");
		buf.append(Util2.makeENKeys(title)); // Title
		if (makeJPkey) {
			buf.append(Util2.makeKeys(mean, title));
		}
		buf.append("<dd>");
		// splitTab pads missing fields with empty strings, so wav is never null here and short
		// lines simply get no link.
		if (withWav && wav.length() > 0) {
			buf.append("<a href=\"wav/").append(wav).append(".WAV\">発音</a>");
		}
		buf.append("<p>").append(mean).append("</p></dd>");

		String str = buf.toString();
		str = Gaiji.convert(Util.normalize(str));
		System.out.println(str);
	}

	private String fixJp (String key, String mean) {
		boolean multipleIroha = false;

		// 以下はミス
		if (key.equals("heme i･ron")) {
			mean = mean.replace("\u0013", ""); 
		}

		// Control characters are reported on stderr but left in place; only the
		// irregular-character flag changes the returned text.
		for (int i = 0; i < mean.length(); i++) {
			char ch = mean.charAt(i);
			if (IRREGULARS.contains(ch)) {
				multipleIroha = true;
			}
			if (ch < 32) { // 制御文字
				System.err.println();
				System.err.printf("＊異常文字： '%c'=0x%x\n", ch, (int) ch);
				System.err.println(key + "\t" + mean);
			}
		}
		if (!multipleIroha)
			return mean;

		// Second pass: for example, the character 0x7146 is written as "&#x7146;".
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < mean.length(); i++) {
			char ch = mean.charAt(i);
			if (IRREGULARS.contains(ch)) {
				buf.append(String.format("&#x%x;", (int) ch));
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	private int nEntry = 0;

	private void loadEIWAFile(File file) throws Exception {
		System.err.print(file.getName() + " ");
		FileInputStream fin = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fin,
				"Windows-31J"));

		String line;
		while ((line = reader.readLine()) != null) {
			// Fields 3, 4 and 5 hold the headword, meaning and wav name; padding to 6 keeps get
			// from failing on short lines.
			ArrayList<String> lst = Util2.splitTab(line, 6);
			String eng = lst.get(3);
			String mean = lst.get(4);
			String wav = lst.get(5);
			mean = fixJp(eng, mean);
			out(eng, mean, wav);
			nEntry++;
		}
		reader.close();
	}

	private void loadEIWA(File dir) throws Exception {
		// Sorting makes the output follow file-name order; the prefix test ignores case but the
		// .txt suffix test does not.
		String[] files = dir.list();
		Arrays.sort(files);
		System.out.println("<html><body>");
		for (String file : files) {
			if (file.toLowerCase().startsWith("eiwa_") && file.endsWith(".txt")) {
				loadEIWAFile(new File(dir, file));
			}
		}
		System.out.println("</body></html>");
		System.err.println();
		// nEntry is counted across all files, so this is the grand total.
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String fnam = (args.length > 0) ? args[0]
				: "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt";
		File file = new File(fnam);
		if (!file.exists()) {
			System.err.println(fnam + " がありません");
			return;
		}
		if (!file.isDirectory()) {
			System.err.println(fnam + " はディレクトリではありません");
			return;
		}
		System.err.println(file.getAbsolutePath() + " から取り込みます");
		ZephyrUtil.setShiftJisOutput();

		MakeEJHtml maker = new MakeEJHtml(args);
		maker.loadEIWA(file);
	}
}
