/*
 * Text helpers for the HTML makers. splitTab parses tab-separated lines, and dropDot, makeENKeys,
 * makeKeys and appendKey build the <key> elements that follow each dt heading. Each key has type
 * 表記 or かな and a title of the form "key - meaning"; numbering joins several words into a numbered
 * list.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class Util2 {
	private static final Pattern EN_KEY = Pattern.compile("\\(= *(.+?)\\)");

	public static final String KATUYOU_DELIM_REGEX = "，"+" *"; // 検索文字列に.splitするときの正規表現
	public static final String KATUYOU_DELIM = "，"; // 区切り文字

	/**
	 * Each tab ends a field, so empty fields are kept: "a\t\tb" gives a, "", b, and with n = 5 two
	 * more "" are appended. Lines with more than n fields are not cut, and an empty line yields n
	 * empty strings.
	 */
	public static ArrayList<String> splitTab (String line, int n) {
		ArrayList<String> lst = new ArrayList<String>();
		int st = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '\t') {
				lst.add(line.substring(st, i));
				st = i+1;
			}
		}
		if (st < line.length())
			lst.add(line.substring(st));
		while (lst.size() < n) lst.add("");
		return lst;
	}

	public static String dropDot (String key) {
		return key.replace("･", ""); // 半角
	}

	// (= ...) の中身と、[..] を取り除いた見出しを、表記のKey にする
	public static String makeENKeys (String key) {
		Matcher m = EN_KEY.matcher(key);
		StringBuilder buf = null;
		while (m.find()) {
			if (buf == null) buf = new StringBuilder();
			String word = m.group(1);
			if (word.length() == 0) continue;
			buf.append("<key type=\"表記\">").append(word).append("</key>");
		}

		// Drops bracketed groups of one or two characters, so "alumin[i]um" adds the key
		// "aluminum"; this key is added only when something was removed.
		String alt = key.replaceAll("\\[.{1,2}?\\]", "");
		if (!alt.equals(key)) {
			if (buf == null) buf = new StringBuilder();
			buf.append("<key type=\"表記\">").append(alt).append("</key>");
		}
		if (buf == null) return "";
		return buf.toString();
	}

	public static String makeKeys (String jp, String enWord) {
		// Splits on runs of these separators. A piece containing <SUB> stays whole; any other
		// piece is split again on ・ and parentheses. The enhanced for keeps iterating the first
		// array even though words is reassigned.
		String[] words = jp.split("[，；＝〈〉〔〕（）=]+");

		StringBuilder buf = new StringBuilder();
		for (String key : words) {
			key = key.trim();
			if (key.length() == 0) continue;
			if (key.contains("<SUB>")) {
				appendKey(buf, key, enWord);
			} else {
				words = key.split("[・\\(\\)]+");
				for (String word : words) {
					appendKey(buf, word, enWord);
				}
			}
		}
		return buf.toString();
	}

	public static void appendKey (StringBuilder buf, String key, String mean) {
		appendKey(buf, null, key, mean);
	}

	public static void appendKey (StringBuilder buf, String num, String key, String mean) {
		String sub = null;
		if (ZephyrUtil.isKatakana(key)) {
			buf.append("<key type=\"かな\" title=\"");
			sub = ZephyrUtil.katakana2hiragana(key);
		} else {
			buf.append("<key type=\"表記\" title=\"");
			sub = key;
		}
		// Strips formula markup from the key body, so "CH<SUB>3</SUB>" becomes "CH3", while the
		// title keeps the original key.
		if (sub.contains("<SUB>") && sub.matches("[A-Z0-9</>－\\-\\(\\)]+")) {
			sub = sub.replace("<SUB>", "").replace("</SUB>", "").replaceAll("[\\(\\)\\-－]", "");
		}
		if (num != null) buf.append(num);

		key = key.trim();
		mean = mean.trim();
		sub = sub.trim();
		buf.append(key).append(" - ").append(mean).append("\">").append(sub).append("</key>");
	}

	public static void numbering (StringBuilder buf, String[] words) {
		// A single word is appended untrimmed; otherwise {"a", " b"} gives "1. a，2. b" with each
		// word trimmed.
		if (words.length == 1) {
			buf.append(words[0]);
			return;
		}

		int cnt = 1;
		for (String word : words) {
			word = word.trim();
			if (cnt > 1) buf.append("，");
			buf.append(cnt).append(". ").append(word);
			cnt++;
		}
	}
}
