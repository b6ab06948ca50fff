/*
 * Builds lookup tables from two index files that tie body positions to headword spellings and kana
 * readings, and renders the entries for one position as key elements. The constructor loads both
 * files, normalising each [high:low] hex position with makeIndex, so getKey expects a position in
 * that same form.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;

public class IndexManager {
	private final MultiHashMap<String, String> idx2hyokiMap = new MultiHashMap<String, String>();
	private final MultiHashMap<String, String> idx2kanaMap = new MultiHashMap<String, String>();

	/**
	 * Captures the text before [n], then the high and low hex parts with leading zeros stripped,
	 * e.g. [0001A:005] gives 1A and 5.
	 */
	private static final Pattern HYOKI_LINE = Pattern
			.compile("^(.+?)\\[[0-9]+\\]\t\\[0*([0-9A-F]+):0*([0-9A-F]+)\\]");

	/**
	 * Unlike HYOKI_LINE, the low part keeps its leading zeros, and only lines starting with C0:
	 * match.
	 */
	private static final Pattern KANA_LINE = Pattern
			.compile("^C0:([^\\[]+)\\[[0-9]+\\]\t\\[0*([0-9A-F]+):(0*[0-9A-F]+)\\]");

	public IndexManager(String hyokiIdxFileName, String katakanaIdxFileName)
			throws Exception {
		loadHyoki(hyokiIdxFileName);
		loadKana(katakanaIdxFileName);
	}

	/**
	 * Pads low to three digits: 1A with 5 gives 1A005, with 12 gives 1A012; a low longer than
	 * three digits is reported and yields an empty key.
	 */
	private String makeIndex(String high, String low) {
		switch (low.length()) {
		case 1:
			return (high + "00" + low);
		case 2:
			return (high + "0" + low);
		case 3:
			return (high + low);
		default:
			System.err.println("invalid high:low " + high + ":" + low);
			return "";
		}
	}

	private void loadHyoki(String indexFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(indexFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"Windows-31J"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = HYOKI_LINE.matcher(line);
			if (!m.find()) {
				continue;
			}
			String idx = m.group(1);
			// Entries whose text is only full-width digits are skipped.
			if (idx.matches("[０-９]+")) {
				continue;
			}
			String key = makeIndex(m.group(2), m.group(3));
			// A key starts with 0 only when the high part was all zeros, and that ends the whole
			// run.
			if (key.startsWith("0")) {
				System.err.println("invalid idx: " + m.group());
				System.exit(1);
			}
			idx2hyokiMap.put(key, idx);
		}
		reader.close();
		System.err.println("load " + idx2hyokiMap.size() + " from "
				+ indexFileName);
	}

	private void loadKana(String indexFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(indexFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"Windows-31J"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = KANA_LINE.matcher(line);
			if (!m.find()) {
				continue;
			}
			String idx = m.group(1);
			String key = makeIndex(m.group(2), m.group(3));
			idx2kanaMap.put(key, idx);
		}
		reader.close();
		System.err.println("load " + idx2kanaMap.size() + " from "
				+ indexFileName);
	}

	/**
	 * 本文位置から表記・かなの検索インデックスのkeyを組み立てる。
	 *
	 * @param pos 本文位置
	 * @return key要素の連結。該当がなければnull
	 */
	public String getKey(String pos) {
		LinkedList<String> hyokiList = idx2hyokiMap.getWithoutNull(pos);
		LinkedList<String> kanaList = idx2kanaMap.getWithoutNull(pos);
		// Spelling keys come before kana keys in the result, each value appended as stored.
		if (hyokiList.isEmpty() && kanaList.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (String hyoki : hyokiList) {
			buf.append("<key type=\"表記\">");
			buf.append(hyoki);
			buf.append("</key>");
		}
		for (String kana : kanaList) {
			buf.append("<key type=\"かな\">");
			buf.append(kana);
			buf.append("</key>");
		}
		return buf.toString();
	}
}
