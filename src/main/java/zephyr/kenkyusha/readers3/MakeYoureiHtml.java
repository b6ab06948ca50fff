/*
 * Builds an HTML index of example sentences from a dictionary body file. parse reads the
 * Windows-31J input line by line, groups headwords, example lines and idioms with their Japanese
 * translations, and hands each sentence to putYourei. putYourei stores the sentence in one
 * case-insensitive multimap under English word pairs (lemmatized) and under adjacent Japanese
 * morpheme pairs from MeCab. output then prints each key as a dt/dd block on standard output.
 * mecabInit must run before parse, and mecabFini releases the tagger and lattice afterwards.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.impl.StandardTagger;

import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;

/**
 * 研究社の body.html から英和・和英例文集のリストをつくる.
 *
 */
public class MakeYoureiHtml {
	private StandardTagger tagger = null;
	private Lattice lattice = null;

	// 検索キー→例文のレコード
	private final MultiTreeMap<String, Yourei> youreiMap = new MultiTreeMap<String, Yourei>(
			new IgnoreCaseComp()
	);
	private static final Pattern DT = Pattern.compile("<dt[^>]*>(.+?)</dt>");
	/**
	 * Group 1 is the English up to the first full-width space; group 3 is the optional Japanese
	 * after it, and is null when absent.
	 */
	private static final Pattern YOUREI = Pattern.compile("<p>　- ([^　]+)(　(.+?))?</p>");
	/**
	 * Group 2 tells an English idiom line from its Japanese translation line; group 3 is the text.
	 */
	private static final Pattern IDIOM = Pattern.compile("<p([^>]*)>(<idiom/>|<idiomjp/>)　*(.+?)</p>");
	/**
	 * keySet is cleared for each sentence, so a sentence is stored at most once under any key.
	 */
	private final HashSet<String> keySet = new HashSet<String>();
	private final LinkedList<String> keyList = new LinkedList<String>();
	private final ArrayList<String> jpWordList = new ArrayList<String>();
	private static final int YOUREI_MAX_ENTRY = 300;

	private void mecabInit() {
		mecabFini();
		tagger = new StandardTagger("");
		lattice = tagger.createLattice();
	}

	private void mecabFini() {
		if (lattice != null) {
			lattice.destroy();
			lattice = null;
		}

		if (tagger != null) {
			tagger.destroy();
			tagger = null;
		}
	}

	/**
	 * <>で始まるタグと英数字以外の記号を削除し、連結した空白をつめる.
	 */
	private String dropMarks(String str) {
		StringBuilder buf = new StringBuilder();
		int state = 0;

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (state == 0) {
				if (('a' <= ch && ch <= 'z') ||
						('A' <= ch && ch <= 'Z') ||
						(ch == '-') ||
						(ch == ' ') ||
						(ch == '\'')) {
					buf.append(ch);
				} else if (ch == '<') {
					state = 1;
				} else {
					buf.append(" ");
				}
			} else { // <で始まるタグの処理
				if (state != 0 && ch == '>') {
					state = 0;
				}
			}
		}

		return buf.toString().replaceAll(" +", " ").trim();
	}

	/**
	 * 例文をレコードに追加.
	 */
	private void putYourei(String lemma, String en, String jp) {
		// Each lemma form of a word is paired with each lemma form of the next word, and a
		// following a/an/the is skipped when a word comes after it. The last word is keyed alone.
		// Example: "take a walk" gives the take×walk pairs, then "a walk", then "walk".
		keySet.clear();

		String[] eword = dropMarks(en).split(" +");
		ArrayList<LinkedList<String>> elemmas = new ArrayList<LinkedList<String>>(eword.length);

		for (int i = 0; i < eword.length; i++) {
			elemmas.add(Lemmatizer.lemma(eword[i]));
		}

		Yourei yourei = new Yourei(lemma, en, jp);

		for (int i = 0; i < eword.length; i++) {
			keyList.clear();
			for (String key : elemmas.get(i)) {
				if (i < eword.length - 2 &&
						(eword[i+1].equals("a") ||
						eword[i+1].equals("an") ||
						eword[i+1].equals("the"))	) {
					for (String word : elemmas.get(i+2)) {
						keyList.add(key + " " + word);
					}
				} else if (i < eword.length - 1) {
					for (String word : elemmas.get(i+1)) {
						keyList.add(key + " " + word);
					}
				} else {
					keyList.add(key);
				}
			}

			for (String key : keyList) {
				if (keySet.contains(key)) {
					continue;
				}

				youreiMap.put(key, yourei);
				keySet.add(key);
			}
		}

		// 和文も
		if (jp != null) {
			jpWordList.clear();
			lattice.setSentence(ZephyrUtil.hex2uni(jp));
			tagger.parse(lattice);

			for (Node node = lattice.bosNode(); node != null; node = node.next()) {
				String key = node.surface();

				// Drops empty surfaces, those starting below 0x100 (ASCII and Latin-1), and markup
				// fragments.
				if (key.isEmpty() || key.charAt(0) < 0x100)
					continue;
				if (key.contains("<") || key.contains(">"))
					continue;

				jpWordList.add(key);
			}

			// Each morpheme is joined with its successor, and the last one is keyed alone; keySet
			// is shared with the English keys.
			for (int i = 0; i < jpWordList.size(); i++) {
				String key = jpWordList.get(i);
				if (i < jpWordList.size() - 1) {
					key = key + jpWordList.get(i + 1);
				}

				if (keySet.contains(key)) {
					continue;
				}

				youreiMap.put(key, yourei);
				keySet.add(key);
			}
		}
	}

	private void outputYourei() {
		String prevdt = "<dt title=\"■ ";
		for (String headword : youreiMap.keySet()) {
			LinkedList<Yourei> yourei = youreiMap.getList(headword);

			System.out.println(prevdt + headword + " " + yourei.size() + "\">■ " + headword + "</dt><dd>" + yourei.size());
			int i = 0;

			for (Yourei yy : yourei) {
				// Anchor links are pointed at body.html, since this output is a separate page.
				String en = yy.en.replace("href=\"#", "href=\"body.html#");
				if (yy.jp != null) {
					String jp = yy.jp.replace("href=\"#", "href=\"body.html#");
					System.out.println("<p>[" + yy.lemma + "] " + en + "　" + jp + "</p>");
				} else {
					System.out.println("<p>[" + yy.lemma + "] " + en + "</p>");
				}

				i++;
				// After 300 sentences the rest are replaced by "....", and the key and its full
				// count go to standard error.
				if (i >= YOUREI_MAX_ENTRY) {
					System.out.println("....");
					System.err.println(headword + "\t" + yourei.size());
					break;
				}
			}
			System.out.println("</dd>");
		}
	}

	private void output() {
		System.out.println("<html><body>");
		outputYourei();
		System.out.println("</body></html>");
	}

	/**
	 * body.html のパーズ.
	 */
	private void parse(String fileName) throws Exception {
		// en and jp hold a pending idiom and its translation. They are flushed to putYourei on a
		// new headword, an example line, another idiom, a non-continuation line or end of file.
		// Example lines are indexed at once.
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));

		String line;
		String headword = "";
		String en = null, jp = null;
		int headwords = 0, examples = 0, sentences = 0;

		while ((line = reader.readLine()) != null) {
			Matcher m = DT.matcher(line);

			if (m.find()) {
				// 見出し語
				if (en != null) {
					putYourei(headword, en, jp);
					sentences++;
					en = jp = null;
				}

				headword = ZephyrUtil.dropMarks(ZephyrUtil.hex2uni(m.group(1).replaceAll("&#xb7;", "")));
				headwords++;
			} else if ((m = YOUREI.matcher(line)).find()) {
				// 用例
				if (en != null) {
					putYourei(headword, en, jp);
					sentences++;
					en = jp = null;
				}
				putYourei(headword, m.group(1), m.group(3));
				examples++;
			} else if ((m = IDIOM.matcher(line)).find()) {
				// 成句
				if (m.group(2).equals("<idiom/>")) {
					if (en != null) {
						putYourei(headword, en, jp);
						sentences++;
					}
					en = m.group(3);
					jp = null;
				} else {
					// A Japanese idiom line with no pending English idiom is ignored.
					if (en != null) {
						if (jp == null) {
							jp = m.group(3);
						} else {
							// 複数の日本語訳
							jp += "<br>" + m.group(3);
						}
					}
				}
			} else if (en != null) {
				// idiomに続く複数行の日本語訳
				if (line.startsWith("<p>　") && line.endsWith("</p>")) {
					line = line.substring(3, line.length() - 4);
					if (jp == null) {
						jp = line;
					} else {
						jp += "<br>" + line;
					}
				} else {
					putYourei(headword, en, jp);
					sentences++;
					en = jp = null;
				}
			}
		}
		// 最後の成句を処理して
		if (en != null) {
			putYourei(headword, en, jp);
			sentences++;
			en = jp = null;
		}

		reader.close();
		System.err.println(headwords + " 主見出し");
		System.err.println(examples + " 用例");
		System.err.println(sentences + " 成句");
	}

	/**
	 * コマンド
	 */
	public static void main(String args[]) {
		if (args.length > 0) {
			ZephyrUtil.setUTF8Output();
			MakeYoureiHtml prog = new MakeYoureiHtml();
			try {
				prog.mecabInit();
				prog.parse(args[0]);
				prog.output();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				prog.mecabFini();
			}
		} else {
			System.err.println("Usage: java MakeYoureiHtml body.html");
		}
	}

	static class Yourei {
		final String lemma;
		final String en;
		final String jp;

		// 例文
		Yourei(String lemma, String en, String jp) {
			this.lemma = lemma;
			this.en = en;
			this.jp = jp;
		}
	}

	// 大文字・小文字を区別しない並び替え
	private class IgnoreCaseComp implements Comparator<String> {
		@Override
		public int compare(String s1, String s2) {
			// Ties are broken by exact comparison, so "Run" and "run" stay separate keys, with
			// "Run" first because 'R' sorts before 'r'.
			int r = s1.compareToIgnoreCase(s2);
			if (r != 0)
				return r;
			return s1.compareTo(s2);
		}
	}
}
