/*
 * Reads a list of DKW numbers, converts each to a GlyphWiki glyph id and downloads that glyph's
 * SVG into an output directory as <number>.svg. Requests are spaced three seconds apart, and the
 * base URL can be changed with the glyphwiki.base system property. A failure on one number is
 * printed and skipped, so the batch continues.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class GetSVG {
	/**
	 * DKW IDリストをファイルから読み込む
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private LinkedList<String> load(File path) throws Exception {
		FileInputStream fis = new FileInputStream(path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		LinkedList<String> list = new LinkedList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#")) {
				// comment line
				continue;
			}
			// Only the first space-separated token of each non-comment line is kept.
			list.add(line.split(" ")[0]);
		}
		reader.close();
		System.err.println(list.size() + " chars");
		return list;
	}
	
	/**
	 * DKW-IDからGlyphWikiのID(例: "dkw-01234d")に変換する
	 * @param dkw
	 * @return
	 */
	static String id2gwid(String dkw) {
		// Examples: "DH0123" gives "dkw-h0123", "D01234.0" gives "dkw-01234" and "D01234.1" gives
		// "dkw-01234d"; the id must have at least six characters, and any other form prints a
		// warning and returns null.
		if (dkw.startsWith("DH")) {
			return "dkw-h" + dkw.substring(2, 6);		// dkw-h0123
		} else if (dkw.endsWith(".0")) {
			return "dkw-" + dkw.substring(1, 6);	// dkw-00123
		} else if (dkw.endsWith(".1")) {
			return "dkw-" + dkw.substring(1, 6) + "d";	// dkw-00123d
		}
		System.err.println("*** " + dkw);
		return null;
	}
	
	/**
	 * GlyphWikiからSVGをダウンロードして保存する
	 * @param dkw
	 * @param path
	 */
	private void getSVG(String dkw, File path) throws Exception {
		// The delay comes before the id check, so numbers that cannot be converted still cost
		// three seconds.
		Thread.sleep(3000);	// 3秒待つ
		String id = id2gwid(dkw);
		if (id == null) {
			return;
		}
		URL url = new URL(System.getProperty("glyphwiki.base", "http://glyphwiki.org") + "/glyph/" + id + ".svg");
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		InputStream is = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			System.out.println(dkw);
			// The file is named after the DKW number, not the GlyphWiki id, and an existing file
			// of that name is overwritten.
			File svgFile = new File(path, dkw + ".svg");
			PrintWriter writer = new PrintWriter(svgFile);
			try {
				while ((line = reader.readLine()) != null) {
					writer.println(line);
				}
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * ID一覧のSVGにしてファイルに保存する
	 * @param list
	 */
	private void getSVG(LinkedList<String> list, File outdir) throws Exception {
		// Creates the directory and any missing parents; an existing directory is left as is.
		outdir.mkdirs();
		for (String dkw : list) {
			try {
				getSVG(dkw, outdir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Defaults are the list file dkw2ucs.txt and the output directory svg.
		String path = (args.length > 0) ? args[0] : "dkw2ucs.txt";
		String outdir = (args.length > 1) ? args[1] : "svg";
		GetSVG g = new GetSVG();
		File listFile = new File(path);
		LinkedList<String> list = g.load(listFile);
		g.getSVG(list, new File(outdir));
	}
}
