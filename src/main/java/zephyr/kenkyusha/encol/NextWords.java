/*
 * Counts the words that follow a given word. addWord merges repeats by key, bumping num, and folds
 * the listed object pronouns into one "sb" entry and the listed be forms into one "BE" entry.
 * addWordForm keeps PRE words by spelling but collapses each other POSType into one placeholder
 * entry. getAll returns the entries sorted by Word.compareTo.
 */
package zephyr.kenkyusha.encol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 次の単語格納部
 */
public class NextWords {
	/**
	 * Stays null until the first add, so getAll returns an empty array before then.
	 */
	private HashMap<String, Word> wordsMap = null;
	private Word pron = null; // 代名詞
	private Word be = null; // be動詞
	
	private static final HashSet<String> pronActs = new HashSet<String>();
	private static final HashSet<String> beVerbs = new HashSet<String>();
	static {
		pronActs.add("me");
		pronActs.add("you");
		pronActs.add("him");
		pronActs.add("her");
		pronActs.add("us");
		pronActs.add("them");
		pronActs.add("sb");
		beVerbs.add("am");
		beVerbs.add("are");
		beVerbs.add("is");
		beVerbs.add("was");
		beVerbs.add("were");

	}

	Word addWord(Word word) {
		if (wordsMap == null) {
			wordsMap = new HashMap<String, Word>();
		}
		// The first matching pronoun creates the shared "sb" entry with num 1 and discards the
		// passed-in word; later matches only increment the entry.
		if (word.pos == POSType.PRON && pronActs.contains(word.word)) {
			if (pron != null) {
				pron.num++;
				return pron;
			} else {
				pron = new Word("sb", "PRP");
				wordsMap.put(pron.key(), pron);
				return pron;
			}
		}
		if (word.pos == POSType.VERB && beVerbs.contains(word.word)) {
			if (be != null) {
				be.num++;
				return be;
			} else {
				be = new Word("BE", "VB");
				wordsMap.put(be.key(), be);
				return be;
			}
		}
		Word findword = wordsMap.get(word.key());
		if (findword != null) {
			findword.num++;
			return findword;
		}
		wordsMap.put(word.key(), word);
		return word;
	}

	Word addWordForm(Word word) {
		if (wordsMap == null) {
			wordsMap = new HashMap<String, Word>();
		}
		if (word.pos == POSType.PRE) {
			Word findword = wordsMap.get(word.key());
			if (findword != null) {
				findword.num++;
				return findword;
			}
			wordsMap.put(word.key(), word);
			return word;
		}
		// For example, a JJ word becomes Word(ADJ) with text "ADJ" and key "ADJADJ", so all
		// adjectives share one count.
		Word anyword = new Word(word.pos);
		Word findword = wordsMap.get(anyword.key());
		if (findword != null) {
			findword.num++;
			return findword;
		}
		wordsMap.put(anyword.key(), anyword);
		return anyword;
	}

	private static final Word[] EMPTY_WORDS = new Word[0];

	Word[] getAll() {
		if (wordsMap == null) {
			return EMPTY_WORDS;
		}
		Word[] words = wordsMap.values().toArray(new Word[0]);
		Arrays.sort(words);
		return words;
	}
}
