/*
 * Turns one tab-separated file into an HTML page on standard output, one dt/dd entry per usable
 * line. The gif and mol arguments add optional image tags. main checks the file, load splits each
 * line, and out formats, repairs, normalizes and Gaiji-converts the entry.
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

public class MakeRyakugoHtml {
	private boolean showMol, showGif;

	MakeRyakugoHtml(String[] args) {
		showMol = false;
		showGif = false;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("gif")) showGif = true;
			else if (arg.equals("mol")) showMol = true;
		}
	}

	private void out (String key, String mean, String eng, String gif, String mol) {
		// A line with an empty key or meaning prints nothing, yet load still counts it in nEntry.
		if (key.isEmpty() || mean.isEmpty())
			return;
		StringBuilder buf = new StringBuilder();
		buf.append("<dt>*").append(key).append("</dt>");
		buf.append("<dd>");
		if (!mean.isEmpty())
			buf.append("<p>").append(mean).append("</p>");
		// Names starting with "dum" are treated as absent; a mol name m yields two images,
		// moljpg/m.mol0.jpg and moljpg/m.mol1.jpg.
		if (showGif && !gif.isEmpty() && !gif.startsWith("dum"))
			buf.append("<p><img src=\"jpg/").append(gif).append(".jpg\"/></p>");

		if (showMol && !mol.isEmpty() && !mol.startsWith("dum")) {
			buf.append("<p><img src=\"moljpg/").append(mol).append(".mol0.jpg\"/>");
			buf.append(" <img src=\"moljpg/").append(mol).append(".mol1.jpg\"/></p>");
		}
		buf.append("</dd>");

		String str = buf.toString();
		// データ中の閉じタグの誤りを直す
		str = str.replace("<I>N</N>,<I>N</I>", "<I>N</I>,<I>N</I>");
		str = Util.normalize(str);
		str = Gaiji.convert(str);
		System.out.println(str);
	}

	private int nEntry = 0;
	private void load(File file) throws Exception {
		System.err.print(file.getName() + " ");
		FileInputStream fin = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fin,
				"Windows-31J"));
		System.out.println("<html><body>");
		String line;
		while ((line = reader.readLine()) != null) {
			// Field 1 is the key and field 2 the meaning; field 4 is passed as mol, field 5 as gif
			// and field 3 as eng.
			ArrayList<String> lst = Util2.splitTab(line, 6);
			String jp1 = lst.get(1);
			String jp2 = lst.get(2);
			String eng = lst.get(3);
			String gif = lst.get(5);
			String mol = lst.get(4);
			out(jp1, jp2, eng, gif, mol);
			nEntry++;
		}
		reader.close();
		System.out.println("</body></html>");
		System.err.println();
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String fnam = (args.length > 0) ? args[0]
				: "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\RYAKUGO.txt";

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

		MakeRyakugoHtml maker = new MakeRyakugoHtml(args); 
		maker.load(file);
	}
}
