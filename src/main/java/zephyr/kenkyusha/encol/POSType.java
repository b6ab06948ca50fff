/*
 * Collapses Penn Treebank tags, as produced by the OpenNLP tagger, into a few coarse word classes.
 * Each class carries an abbreviation, a lower-case copy of it, and an order that Word.compareTo
 * uses as its last tie-breaker. tag2pos maps any tag that is not in the table, including null, to
 * OTHER.
 */
package zephyr.kenkyusha.encol;

import java.util.HashMap;

/**
 * 品詞の種類（単語語用例解析部用簡易版）
 */
public enum POSType {
	/**
	 * The order values decide the sort position among equal spellings; OTHER's 100 always sorts
	 * last.
	 */
	NOUN("N", 1), PRON("P", 2), ADJ("ADJ", 3), ADV("ADV", 4), VERB("V", 5), MD(
			"M", 6), // 助動詞
	PRE("PRE", 7), // 前置詞・接続詞・来歴詞
	WH("W", 8), OTHER("O", 100);

	final String abbr;
	final String abbr2;
	final int order;

	POSType(String abbr, int order) {
		this.abbr = abbr;
		this.abbr2 = abbr.toLowerCase();
		this.order = order;
	}

	/**
	 * Filled in the static block below, after all enum constants exist.
	 */
	private static final HashMap<String, POSType> tag2posMap = new HashMap<String, POSType>();
	static {
		// 名詞
		tag2posMap.put("NN", NOUN);
		tag2posMap.put("NNP", NOUN);
		tag2posMap.put("NNPS", NOUN);
		tag2posMap.put("NNS", NOUN);
		// 代名詞
		tag2posMap.put("PRP", PRON);
		tag2posMap.put("PRP$", PRON);
		// 形容詞
		tag2posMap.put("JJ", ADJ);
		tag2posMap.put("JJR", ADJ);
		tag2posMap.put("JJS", ADJ);
		// 副詞
		tag2posMap.put("RB", ADV);
		tag2posMap.put("RBR", ADV);
		tag2posMap.put("RBS", ADV);
		// 動詞
		tag2posMap.put("VB", VERB);
		tag2posMap.put("VBD", VERB);
		tag2posMap.put("VBG", VERB);
		tag2posMap.put("VBN", VERB);
		tag2posMap.put("VBP", VERB);
		tag2posMap.put("VBZ", VERB);
		// 助動詞
		tag2posMap.put("MD", MD);
		// 前置詞・接続詞・来歴詞
		tag2posMap.put("IN", PRE);
		tag2posMap.put("RP", PRE);
		tag2posMap.put("TO", PRE);
		// WH単語
		tag2posMap.put("WDT", WH);
		tag2posMap.put("WP", WH);
		tag2posMap.put("WP$", WH);
		tag2posMap.put("WRB", WH);
	}

	/**
	 * HashMap accepts a null key, so a null tag also falls through to OTHER.
	 */
	public static POSType tag2pos(String tag) {
		POSType pos = tag2posMap.get(tag);
		if (pos != null) {
			return pos;
		}
		return OTHER;
	}
}
