/*
 * Reads one tab-separated file line by line and passes each entry to a KatuyouWriter. main calls
 * the writer's out method once, after the whole file is loaded, so every entry is added before any
 * output starts.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zephyr.kagakudoujin.kagakueigo.KatuyouWriter;
import zephyr.util.ZephyrUtil;

public class MakeKatuyouHtml {
	private final KatuyouWriter kWriter;

	MakeKatuyouHtml (String[] args) {
		kWriter = new KatuyouWriter(args, 2);
	}

	/**
	 * A blank or whitespace-only field gives null rather than a one-element array; otherwise the
	 * text splits on fullwidth commas, dropping any spaces after each one.
	 */
	private String[] toWords(String list) {
		list = list.trim();
		if (list.isEmpty()) return null;
		return list.split(Util2.KATUYOU_DELIM_REGEX);
	}

	private void load(File file) throws Exception {
		FileInputStream fin = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fin,
				"Windows-31J"));

		String line; 
		while ((line = reader.readLine()) != null) {
			// Fields 1 to 4 and the word lists from fields 9 and 10 go to addEntry, and the third
			// argument is always null here.
			ArrayList<String> lst = Util2.splitTab(line, 11);
			String edit = lst.get(1);
			String kana = lst.get(2);
			String info = lst.get(3);
			String[] forms = toWords(lst.get(9));
			String[] alt = toWords(lst.get(10));
			String comment = lst.get(4);
			kWriter.addEntry(edit, kana, null, info, forms, alt, comment);
		}
		reader.close();
	}

	public static void main(String[] args) throws Exception {
		String fnam = (args.length > 0) ? args[0]
				: "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\katuyou_new.txt";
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

		MakeKatuyouHtml maker = new MakeKatuyouHtml(args); 
		maker.load(file);
		maker.kWriter.out ();
	}
}
