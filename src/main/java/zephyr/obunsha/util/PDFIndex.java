/*
 * Reads a tab-indented outline of entries with page ranges. From it, it builds a key-to-entry map
 * and, for each page image id, the list of heading paths that reach it. It then writes
 * jpgindex.utf8.html with h1–h4 headers and a dt/dd block for each image. init runs load and then
 * the writer. Subclasses get each entry through handleLine during load.
 */
package zephyr.obunsha.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiLinkedHashMap;

public class PDFIndex {
	public static final String INDEX_UTF8_FILENAME = "jpgindex.utf8.html";
	/**
	 * Title, start page, optional end after a hyphen: "Chapitre 1\t12-14" gives "Chapitre 1",
	 * "12", "14", and "Index\t30" leaves group 3 empty.
	 */
	private static final Pattern ENTRY_LINE = Pattern.compile("\t*([^\t]+)\t([0-9]+)-?([0-9]*)");
	protected final HashMap<String, RefEntry> entryMap = new HashMap<>();

	public void init(File pdfrefFile) throws Exception {
		MultiLinkedHashMap<String, ArrayList<String>> titleMap = load(pdfrefFile);
		File outPdfRefHTML = new File(INDEX_UTF8_FILENAME);
		makeJpgIndexHtml(outPdfRefHTML, titleMap);
	}

	private MultiLinkedHashMap<String, ArrayList<String>> load(File pdfrefFile) throws Exception {
		FileInputStream fis = new FileInputStream(pdfrefFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		String section = "";
		// Holds one heading for each depth. Index 0 is the section title from a * line, and a line
		// with n leading tabs fills index n+1.
		String[] titleList = new String[10];
		String trimmed;
		Matcher m;
		MultiLinkedHashMap<String, ArrayList<String>> titleMap = new MultiLinkedHashMap<>();
		try {
			while ((line = br.readLine()) != null) {
				String org = line;
				trimmed = line.trim();
				// A blank line resets every heading level.
				if (trimmed.isEmpty()) {
					for (int i = 0; i < titleList.length; i++)
						titleList[i] = null;
				} else if (trimmed.startsWith("*")) {
					// A line like "*sec\tTitle" sets the id prefix for later pages and the
					// top-level heading.
					String[] se = trimmed.substring(1).split("\t");
					section = se[0];
					titleList[0] = se[1];
				} else {
					m = ENTRY_LINE.matcher(trimmed);
					if (m.find()) {
						RefEntry ent = new RefEntry(section, m.group(1), m.group(2), m.group(3));
						// The later entry replaces the earlier one in entryMap; only that one key
						// is exempt from the warning.
						if (entryMap.containsKey(ent.key) && !ent.key.equals("-ir/-oir/-re")) {
							System.err.println("キー重複：" + ent.key);
						}
						entryMap.put(ent.key, ent);
						handleLine(section, ent);
						// Passes the untrimmed line, because its leading tabs give the depth.
						setTitles(titleList, org, ent.title);
						for (String jpg : ent.jpgs) {
							titleMap.put(jpg, pageTitle(titleList));
						}
					} else {
						setTitles(titleList, org, trimmed);
					}
				}
			}
		} finally {
			br.close();
		}
		return titleMap;
	}
	public void handleLine(String section, RefEntry ent) {
	}

	/**
	 * Counts leading tabs, stores the title one level deeper, and clears all deeper levels. One
	 * tab writes index 2.
	 */
	private void setTitles(String[] titleList, String line, String title) {
		int t = 0;
		for (; t < line.length(); t++) {
			if (line.charAt(t) != '\t') {
				break;
			}
		}
		t++;
		titleList[t] = title;
		for (t = t + 1; t < titleList.length; t++) {
			titleList[t] = null;
		}
	}

	/**
	 * Walks from index 0 to the first null and skips a level equal to its parent:
	 * {"A","A","B",null} gives [A, B].
	 */
	private ArrayList<String> pageTitle(String[] titleList) {
		int t;
		ArrayList<String> titles = new ArrayList<>();
		titles.add(titleList[0]);
		for (t = 1; t < titleList.length; t++) {
			if (titleList[t] == null) {
				break;
			}
			if (titleList[t].equals(titleList[t - 1])) {
				continue;
			}
			titles.add(titleList[t]);
		}
		return titles;
	}

	/**
	 * Writes an h(t+1) only when level t differs from the last header written at that level. It
	 * then blanks deeper levels so their next titles print again under the new parent.
	 */
	private void makeHeader(BufferedWriter bw, ArrayList<String> ti, int t, String[] pTitleList) throws IOException {
		String tl;
		if (ti.size() > t) {
			tl = ti.get(t);
			if (!tl.isEmpty() && !tl.equals(pTitleList[t])) {
				String tag = "h" + (t + 1);
				bw.write("<"); bw.write(tag); bw.write(">");
				bw.write(tl);
				bw.write("</"); bw.write(tag); bw.write(">");
				bw.newLine();
				pTitleList[t] = tl;
				for (int t2 = t + 1; t2 < pTitleList.length; t2++)
					pTitleList[t2] = "";
			}
		}
	}

	private void makeJpgIndexHtml(File outPdfRefHTML, MultiLinkedHashMap<String, ArrayList<String>> titleMap)
			throws Exception {
		FileOutputStream fos = new FileOutputStream(outPdfRefHTML);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		try {
			bw.write("<html><body>");
			bw.newLine();
			// Only the first four path levels can become h1–h4 headers.
			String[] pTitleList = { "", "", "", "" };
			ArrayList<String> pti = new ArrayList<>();
			for (String k : titleMap.keySet()) {
				LinkedList<ArrayList<String>> tl = titleMap.getList(k);
				for (ArrayList<String> ti : tl) {
					for (int t = 0; t < pTitleList.length; t++) {
						makeHeader(bw, ti, t, pTitleList);
					}
				}
				bw.write("<dt id=\"");
				bw.write(k);
				bw.write("\">");
				// Only the visible text gets the accented spelling; the id keeps the plain key.
				if (k.startsWith("preface"))
					bw.write(k.replace("preface", "préface"));
				else if (k.startsWith("creole"))
					bw.write(k.replace("creole", "créole"));
				else
					bw.write(k);
				bw.write("</dt><dd><p>");
				boolean first = true;
				for (ArrayList<String> ti : tl) {
					if (!first) bw.write(", ");
					first = false;
					boolean begin = true;
					// Writes only the levels that differ from the previous path in this dd,
					// starting with ●: previous [S, A, B] and current [S, A, C] write "●C".
					for (int t = 0; t < ti.size(); t++) {
						if (t >= pti.size() || !pti.get(t).equals(ti.get(t))) {
							if (begin) {
								bw.write("●");
								begin = false;
							}
							bw.write(ti.get(t));
							if (t < ti.size() - 1)
								bw.write(" ");
						}
					}
					pti = ti;
				}
				bw.write("</p>"); bw.newLine();
				bw.write("<p><img src=\"jpg/"); bw.write(k + ".jpg"); bw.write("\"/></p></dd>"); bw.newLine();
				// Emptied so the next image's first path is written in full.
				pti.clear();
			}
			bw.write("</body></html>"); bw.newLine();
		} finally {
			bw.close();
		}
	}

}
