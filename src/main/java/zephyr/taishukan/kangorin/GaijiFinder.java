/*
 * Resolves gaiji codes found in the body text to real characters and prints one tab-separated
 * report line per code. main fills the three lookup maps from the JIS table and hojo table files
 * first. load then streams the body text and tracks the current headword code. Each kanji-code
 * line under a headword goes to parse, which picks a map by the first field not marked "―", and
 * out prints the result.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本文から得た外字区点コードからJIS2チャートマップを見て文字に変換
 *
 */
public class GaijiFinder {
	/**
	 * Each map holds one character per code; a later table line with the same key replaces the
	 * earlier character.
	 */
	private final HashMap<String, String> jisx2chMap = new HashMap<String, String>();
	private final HashMap<String, String> sjis2chMap = new HashMap<String, String>();
	private final HashMap<String, String> hojo2chMap = new HashMap<String, String>();

	private static final Pattern MIDASHI_OYA = Pattern
			.compile("<1F09><0002><1F41><0160>【<([0-9A-F]+{4})>】<1F61><1F0A>");
	private static final Pattern MIDASHI_KYUUJI = Pattern
			.compile("<1F09><0031><([0-9A-F]+{4})><1F0A>");
	private static final Pattern KANJI_CODE = Pattern
			.compile("<1F09><00(24|37)>(.+)<1F0A>");

	private void loadJISX(String jisxFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(jisxFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.split("\t");
			String moji = f[0];
			// Drops the character at index 4, so a field 1-16-01 becomes key 1-1601; a field
			// shorter than five characters throws.
			String jisx = f[1].substring(0, 4) + f[1].substring(5);
			String sjis = f[2];
			jisx2chMap.put(jisx, moji);
			sjis2chMap.put(sjis, moji);
		}
		reader.close();
	}

	private void loadHojo(String hojoFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(hojoFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.split("\t");
			String moji = f[0];
			String hojo = f[1];
			hojo2chMap.put(hojo, moji);
		}
		reader.close();
	}

	private void out(String midashi, String gaijiCode, String char2ch) {
		if (char2ch != null) {
			System.out.println(midashi + "\t" + gaijiCode + "\t" + char2ch
					+ "\t"
					+ String.format("%04X", char2ch.codePointAt(0)));
		} else {
			System.out.println(midashi + "\t" + gaijiCode);
		}
	}

	private void parse(String midashi, String gaijiCode) {
		// Strips every <XXXX> tag, then splits the rest on '|' into JIS, SJIS and optional hojo
		// fields; a field equal to "―" means no code of that kind, so ―|889F|― is looked up in
		// sjis2chMap.
		String gaiji = gaijiCode.replaceAll("<[0-9A-F]+{4}>", "");
		gaiji = MakeBodyHtml.zen2han(gaiji);
		String[] f = gaiji.split("\\|");
		if (!f[0].equals("―")) {
			out(midashi, gaiji, jisx2chMap.get(f[0]));
		} else if (!f[1].equals("―")) {
			out(midashi, gaiji, sjis2chMap.get(f[1]));
		} else if (f.length == 3 && !f[2].equals("―")) {
			out(midashi, gaiji, hojo2chMap.get(f[2]));
		} else {
			out(midashi, gaiji, null);
		}
	}

	private void load(String honmonTxtFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(honmonTxtFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"Windows-31J"));
		String midashi = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// Any of these heading tags clears the headword before matching, so a heading line
			// neither pattern below accepts leaves no headword and later kanji codes are dropped
			// rather than credited to the previous entry.
			if (line.contains("<1F09><0002>") || line.contains("<1F09><0031>")
					|| line.contains("<1F09><0090>")) {
				midashi = null;
			}
			Matcher midashiOyaMatcher = MIDASHI_OYA.matcher(line);
			if (midashiOyaMatcher.find()) {
				midashi = midashiOyaMatcher.group(1);
				continue;
			}
			Matcher midashiKyuujiMatcher = MIDASHI_KYUUJI.matcher(line);
			if (midashiKyuujiMatcher.find()) {
				midashi = midashiKyuujiMatcher.group(1);
				continue;
			}
			// Kanji-code lines count only under a headword; the greedy group runs to the last
			// <1F0A> on the line.
			if (midashi != null) {
				Matcher kanjiCodeMatcher = KANJI_CODE.matcher(line);
				if (kanjiCodeMatcher.find()) {
					parse(midashi, kanjiCodeMatcher.group(2));
				}
			}
		}
		reader.close();
	}

	public static void main(String[] args) throws Exception {
		GaijiFinder g = new GaijiFinder();
		String honmonTxtFileName = (args.length > 0) ? args[0] : "kangorin.txt";
		String jisxFileName = (args.length > 1) ? args[1] : "jisxtable.txt";
		String hojoFileName = (args.length > 2) ? args[2] : "hojotable.txt";

		// Both tables must be loaded before load, since parse reads the maps while streaming.
		g.loadJISX(jisxFileName);
		g.loadHojo(hojoFileName);
		g.load(honmonTxtFileName);
	}
}
