/*
 * Corrects a Latin-Japanese body text against a reference file and writes the result to standard
 * output. main loads the tab-separated fix table and the reference entries first, because
 * loadLaJpBody reads both. Each headword in the body is matched by position with the next
 * reference entry, and body lines starting with a space are paired in order with that entry's
 * lines. A line is changed by the fix table or by inserting one extended character, and anything
 * that cannot be reconciled stops the program through invalidEntry.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.UTF8toSJIS;
import zephyr.util.UnescapeChars;
import zephyr.util.ZephyrUtil;

/**
 * 研究社のラテン語和訳本文の誤りチェックおよび修正.
 *
 * 訂正は変換で対応できる範囲にとどめ、
 * 対応できないエントリがあれば強制終了する.
 *
 */
public class CheckLaJpBody {
	/**
	 * Keyed by trimmed headword; a headword's rule also applies to the body lines after it.
	 */
	private final HashMap<String, FixEntry> fixMap = new HashMap<String, FixEntry>();
	/**
	 * Kept in file order: the n-th headword of the body is paired with element n.
	 */
	private final LinkedList<EsEntry> esEntries = new LinkedList<EsEntry>();

	private static final String HEXCODE_REGEXP = "(0[0-9A-F]{3}|762D)";
	private static final Pattern HEXCODE = Pattern.compile(HEXCODE_REGEXP);

	// 語句(大文字・小文字とも)
	private static final String WORD_REGEXP = "([a-zA-ZĀĒĪŌŪ]+)";
	private static final Pattern WORD = Pattern.compile(WORD_REGEXP);

	private int nFixed = 0;

	/**
	 * Maps an upper-case letter missing from a word to the string makeFixedWord inserts for it.
	 */
	private static final HashMap<Character, String> extCharsMap = new HashMap<Character, String>();
	static {
		// 拡張文字
		extCharsMap.put('Y', "ȳ");
		extCharsMap.put('I', "ī˘");
		extCharsMap.put('E', "ē˘");
		extCharsMap.put('O', "ō˘");
		extCharsMap.put('U', "ū˘");
	}

	private static class FixEntry {
		final String before, after;
		FixEntry(String before, String after) {
			this.before = before;
			this.after = after;
		}
	}

	/**
	 * lajpfix.txt の読み込み.
	 */
	private void loadLaJpFix(String fileName) throws Exception {
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

		String line;
		while ((line = reader.readLine()) != null) {
			// Three fields give headword, search text and replacement; two fields make the
			// headword text itself the search text. Other lines are reported and skipped, and a
			// repeated headword keeps the later rule.
			String[] field = line.split("\t");

			if (field.length == 3) {
				// before,after形式
				fixMap.put(field[0], new FixEntry(field[1], field[2]));
			} else if (field.length == 2) {
				// 見出し語そのものを置換対象にする
				fixMap.put(field[0], new FixEntry(field[0], field[1]));
			} else {
				System.err.println("invalid lajpfix line: " + line);
			}
		}

		reader.close();
		System.err.println("loaded " + fixMap.size() + " fix entries");
	}

	/**
	 * 16進コードUnicodeを実際のUnicodeに変換.
	 */
	private String toUnicode(String input) {
		// Text between matches is copied unchanged and each match becomes its character,
		// upper-cased; "X0061Y" gives "XAY".
		StringBuffer sb = new StringBuffer();
		int lastofs = 0;
		Matcher m = HEXCODE.matcher(input);
		while (m.find()) {
			if (lastofs < m.start()) {
				sb.append(input.substring(lastofs, m.start()));
			}
			lastofs = m.end();

			int code = Integer.parseInt(m.group(1), 16);
			char ch = (char) code;
			// 小文字は大文字に正規化
			ch = Character.toUpperCase(ch);
			sb.append(ch);
		}

		if (lastofs < input.length()) {
			sb.append(input.substring(lastofs));
		}

		return sb.toString();
	}

	private static class EsEntry {
		final String dt;
		final LinkedList<String> lines = new LinkedList<String>();

		EsEntry(String dt) {
			this.dt = dt;
		}
	}

	/**
	 * esbody.txt の読み込み.
	 */
	private void loadEsbody(String fileName) throws Exception {
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

		String line;
		EsEntry esEntry = null;
		// True at file start and after each "======", so the next line becomes a new entry's
		// headword and the lines after it become its body lines.
		boolean newEntryFlag = true;

		while ((line = reader.readLine()) != null) {
			if (line.equals("======")) {
				newEntryFlag = true;
			} else {
				line = toUnicode(line);
				if (newEntryFlag) {
					// 主見出し語
					esEntry = new EsEntry(line);
					esEntries.add(esEntry);
					newEntryFlag = false;
				} else {
					// その他の行
					esEntry.lines.add(line);
				}
			}
		}

		reader.close();
		System.err.println("loaded " + esEntries.size() + " entries");
	}

	/**
	 * kenkyusya-lajp.txt と esbody.txt の比較.
	 *
	 * @param kline kenkyusya-lajp.txtの行
	 * @param eline esbody.txtの行
	 * 
	 * @return 一致すればkline、1箇所だけ修正できれば修正したkline、それ以外はnull
	 */
	private String compare(String dt, String kline, String eline) {
		// すべて大文字に変換
		String upper1 = kline.toUpperCase();

		// kline itself, not a copy, is returned so the caller can detect no change by reference.
		if (upper1.equals(eline)) {
			// 一致しているので修正なし
			return kline;
		}

		// 括弧類を無視して単語を抽出
		String remove = "（）［］《》〈〉＋～’「」";
		for (int i = 0; i < remove.length(); i++) {
			upper1 = upper1.replace(remove.substring(i, i + 1), "");
		}

		// アクセント付き文字を英字表記に変換
		String latinLetters[][] = {
				{"Á", "AACUTE"},
				{"Â", "ACIRC"},
				{"Ç", "CCEDIL"},
				{"É", "EACUTE"},
				{"È", "EGRAVE"},
				{"Ë", "EUML"},
				{"Í", "IACUTE"},
				{"Î", "ICIRC"},
				{"Ñ", "NTILDE"},
				{"Ó", "OACUTE"},
				{"Ö", "OUML"},
				{"Ô", "OCIRC"},
				{"Ú", "UACUTE"},
				{"Ü", "UUML"},
		};

		for (int i = 0; i < latinLetters.length; i++) {
			upper1 = upper1.replace(latinLetters[i][0], latinLetters[i][1]);
		}

		Matcher m1 = WORD.matcher(upper1);
		Matcher m2 = WORD.matcher(eline);
		String fixKline = null;
		int nFix = 0;

		// Walks both lines' words in parallel. Any differing pair that makeFixedWord cannot fix
		// ends the program. makeFixedWord always edits the original kline, so only a single
		// difference can be applied.
		while (m1.find()) {
			if (!m2.find()) {
				// esbody.txtの文字列の方が短い
				System.err.println("ERR: dt=" + dt + "\n\tkline=" + kline + "\n\teline=" + eline);
				invalidEntry(dt);
				break;
			} // end if (!m2.find()

			String word1 = m1.group(1);
			String word2 = m2.group(1);
			if (word1.equals(word2)) {
				continue;
			} // end if (word1.

			// 一字ずれている、または表記ゆれの場合のみチェックする
			String fixWord = makeFixedWord(kline, word1, word2);
			if (fixWord == null) {
				System.err.println("WARN: dt=" + dt + "\n\tkline=" + kline + "\n\teline=" + eline);
				invalidEntry(dt);
			} else if (nFix == 0) {
				// 変更は１箇所だけ
				fixKline = fixWord;
			} else {
				// 複数の変更箇所がある
				fixKline = null;
			} // end if (fixWord == null
			nFix++;
		} // end while (m1.find()

		// Two or more differences, or none left after normalizing, yield null and the line is
		// kept.
		return (nFix == 1) ? fixKline : null;
	}

	/**
	 * 主見出し語をEstraierの検索キー形式に変換.
	 */
	private String keyForEstraier(String dt) {
		String keys[][] = {
				{"．", "."},
				{"《", ""},
				{"》", ""},
				{"＊", "*"},
				{"Ï", "IUML"},
				{"［", ""},
				{"］", ""},
		};

		// Upper-cases, maps full-width punctuation and drops brackets so the key is comparable
		// with reference headwords.
		String key = dt.toUpperCase();
		for (int i = 0; i < keys.length; i++) {
			key = key.replace(keys[i][0], keys[i][1]);
		}
		return key;
	}

	/**
	 * 主見出し語のキーがesbody.txtの主見出し語より1文字短い場合、
	 * 欠けている母音1文字を補う.
	 * 
	 * @param key 見出し語のkey
	 * @param esDt esbody.txtの主見出し語
	 * @return 補正した主見出し語(補正なしの場合はそのままkey)
	 */
	private String fixedKeyByEs(String key, String esDt) {
		// Needs key to be exactly one character shorter. The first spot where esDt has Y, I, E, O
		// or U that key lacks is recorded, and key is then read shifted by one. Any other or
		// second mismatch returns key. Example: "AMCUS" vs "AMICUS" mismatches at 2 ('C' vs 'I'),
		// then matches, giving "AMICUS".
		if (key.length() == esDt.length() - 1) {
			// 補正候補
			int erase = 0; // key文字列から削除数
			int insPos = -1;
			char ch = (char)0;

			for (int i = 0; i < key.length(); i++) {
				char k = key.charAt(i - erase);
				char e = esDt.charAt(i);
				if (k != e) {
					switch (e) {
					case 'Y':
					case 'I':
					case 'E':
					case 'O':
					case 'U':
						break;
					default:
						// 補正対象外
						return key;
					} // end switch
					if (insPos < 0) {
						// この文字は拡張文字
						erase = 1;
						insPos = i;
						ch = e;
					} else {
						// 複数個所の補正箇所がある.
						return key;
					} // end if (insPos
				} // end if (k != e)
			} // end for (int i

			// 補正を実施
			if (insPos >= 0) {
				// keyから拡張文字を補正
				return key.substring(0, insPos) + ch + key.substring(insPos);
			} else {
				// 違いが見つからない場合はesDtを返す.
				return esDt;
			}
		} // end if (key.length() ==

		return key;
	}

	/**
	 * 補正した文字列の作成.
	 */
	private String makeFixedWord(String line, String word1, String word2) {
		// 一字ずれている、または表記ゆれの場合のみチェックする
		if (word1.length() != word2.length() - 1) {
			// word2 must be exactly one character longer. ofs becomes the first differing index,
			// or word1's length when only a last character is added.
			return null;
		}

		int ofs = 0;
		while (ofs < word1.length() &&
				word1.charAt(ofs) == word2.charAt(ofs)) {
			ofs++;
		}

		// 拡張文字を調べる
		char ch = word2.charAt(ofs);
		// The extra character needs an entry in extCharsMap; its mapped string, not the character,
		// is inserted.
		String ext = extCharsMap.get(ch);

		if (ext == null) {
			return null;
		}

		// 他の語の中ではなく、語として現れる位置
		Matcher mw = Pattern.compile("(?<![a-zA-ZĀĒĪŌŪ])" + Pattern.quote(word1) + "(?![a-zA-ZĀĒĪŌŪ])").matcher(line.toUpperCase());
		int pos = mw.find() ? mw.start() : -1;
		if (pos >= 0) {
			pos += ofs;

			// 拡張文字に補正
			if (pos < line.length()) {
				return line.substring(0, pos) + ext + line.substring(pos);
			} else {
				return line.substring(0, pos) + ext;
			}
		} else {
			return null;
		}
	}

	/**
	 * 不正なエントリが存在する場合に強制終了.
	 */
	private void invalidEntry(String dt) {
		// Exits with status 1, so callers never continue past it.
		System.err.println();
		System.err.println("*********************");
		String sjis = UTF8toSJIS.convert(dt);
		System.err.println("ERROR: headword=" + dt + "\t" + UnescapeChars.unescapeCode(sjis));
		System.exit(1);
	}

	/**
	 * kenkyusya-lajp.txt の読み込みと修正.
	 */
	private void loadLaJpBody(String fileName) throws Exception {
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

		String line;
		int id = 0; // esEntriesとkenkyusya-lajp.txtの主見出し語の対応をとる
		EsEntry esEntry = null;
		String headword = "";
		FixEntry fixEntry = null;

		System.err.print("fixing Latin-Japanese entries ");

		while ((line = reader.readLine()) != null) {
			if (line.equals("======")) {
				System.out.println(line);
			} else {
				String trimmed = line.trim();

				// Blank lines are dropped from the output.
				if (trimmed.isEmpty()) {
					// 空行は無視
				} else if (trimmed.equals("［↑］") || trimmed.equals("［↓］")) {
					// 矢印の行はそのまま出力
					System.out.println(line);
				} else if (line.charAt(0) == ' ') {
					// スペースで始まる行
					boolean replaced = false;

					if (fixEntry != null) {
						String replacedLine = line.replace(fixEntry.before, fixEntry.after);
						if (!replacedLine.equals(line)) {
							// replaceで修正した行を出力
							System.out.println(replacedLine);
							replaced = true;
						}
					}

					// Polled even when the fix table changed the line, so later lines stay paired
					// with the right reference lines.
					String esLine = esEntry.lines.poll();
					if (!replaced) {
						if (esLine != null) {
							String fixedLine = compare(headword, line, esLine);
							// Compared by reference: compare returns the kline object itself on a
							// match, so only a new string counts as a fix.
							if (fixedLine != null && fixedLine != line) {
								// 実際に修正した場合のみ
								line = fixedLine;
								nFixed++;
							}
						} else {
							System.err.println("ERROR: cannot get esBodyLines for " + esEntry.dt);
							System.err.println("\t" + line);
						}
						System.out.println(line);
					}
				} else { // 主見出し語
					fixEntry = fixMap.get(trimmed);
					boolean replaced = false;
					if (fixEntry != null) {
						String replacedLine = trimmed.replace(fixEntry.before, fixEntry.after);
						if (!replacedLine.equals(trimmed)) {
							// replaceで修正した行を出力
							System.out.println(replacedLine);
							replaced = true;
						}
					}

					headword = trimmed;
					// Advances for every headword, replaced or not, to keep the positional
					// pairing.
					esEntry = esEntries.get(id);

					if (!replaced) {
						// 主見出しも修正する
						String key = keyForEstraier(headword);
						
						// The key must equal the reference headword, or become equal after
						// fixedKeyByEs inserts one vowel; the same insertion is then made in the
						// headword text.
						if (!key.equals(esEntry.dt)) {
							String fixedKey = fixedKeyByEs(key, esEntry.dt);
							if (fixedKey.equals(esEntry.dt)) {
								// 修正後は一致
								String fixedHeadword = makeFixedWord(headword, key, esEntry.dt);
								if (fixedHeadword == null) {
									// 見出し語の中にkeyが見つからず補正できない
									invalidEntry(headword);
								}
								headword = fixedHeadword;
								nFixed++;
							} else {
								invalidEntry(headword);
							} // end if (fixedKey.equals(
						} // end if (!key.equals(esEntry.dt))

						// 主見出し語
						System.out.println(headword);
					}
					id++;
					if (id % 1000 == 0) {
						System.err.print(".");
					}
				}
			}
		}

		reader.close();
		System.err.println();
		System.err.println("done. " + id + " entries. " + nFixed + " fixed.");
	}

	/**
	 * コマンド
	 */
	public static void main(String args[]) {
		// Argument order is body, reference, fix table; any exception exits with status 1.
		if (args.length >= 3) {
			ZephyrUtil.setUTF8Output();
			CheckLaJpBody prog = new CheckLaJpBody();
			try {
				// 参照する情報の読み込み
				prog.loadLaJpFix(args[2]);
				prog.loadEsbody(args[1]);
				// 修正(置換)
				prog.loadLaJpBody(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			System.err.println("Usage: java CheckLaJpBody kenkyusya-lajp.txt esloader.txt lajpfix.txt");
		}
	}
}
