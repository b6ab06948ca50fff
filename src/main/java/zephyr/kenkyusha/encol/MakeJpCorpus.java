/*
 * Builds a phrase index of example sentences from their Japanese side. Each sentence is tokenized
 * by MeCab, adjacent morphemes are merged into phrases, and each phrase collects the sentences it
 * came from in collectedWords. The public output(list) parses every sentence first and then prints
 * one HTML definition-list entry per phrase, in sorted order, to standard output, with progress
 * shown on standard error. A phrase with more than 20 sentences is split into groups keyed by
 * English lemmas that occur in at least 30% of its sentences, and leftover sentences go into a
 * final "*" group.
 */
package zephyr.kenkyusha.encol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import zephyr.util.MultiHashMap;

/**
 * 日本語用例解析部
 */
public class MakeJpCorpus {
	private final OpenNLPUtil nlp;
	private final MecabUtil mecab;
	/**
	 * Maps each phrase to the sentences it came from. It is filled by parse and read by output,
	 * and it is never cleared, so a second call to output(list) also prints the phrases from the
	 * first call.
	 */
	private final MultiHashMap<String, String> collectedWords = new MultiHashMap<String, String>();

	MakeJpCorpus(OpenNLPUtil nlp, MecabUtil mecab) {
		this.nlp = nlp;
		this.mecab = mecab;
	}

	/**
	 * 文章を単語の連なりに分解して抽出する。
	 * 
	 * @param sentence
	 */
	private void parse(String sentence) {
		String japanese = Util.getJapanese(sentence);
		ArrayList<Youso> list = mecab.tag(japanese);
		String words = "";
		for (int i = 0; i < list.size(); i++) {
			Youso youso = list.get(i);
			if (youso.hinshi == Hinshi.PUNC) {
				continue;
			}
			words = youso.txt;
			Hinshi prevHinshi = youso.hinshi;
			// The inner loop advances the same index as the outer loop. A token joins the phrase
			// if it has the previous token's Hinshi, is Hinshi.JOSHI or Hinshi.JYOV, or follows
			// Hinshi.SETTOU.
			for (i++; i < list.size(); i++) {
				youso = list.get(i);
				if (youso.hinshi == prevHinshi
						|| youso.hinshi == Hinshi.JOSHI || youso.hinshi == Hinshi.JYOV
						||  prevHinshi ==Hinshi.SETTOU) {
					words += youso.txt;
					prevHinshi = youso.hinshi;
				} else {
					collectedWords.put(words, sentence);
					words = "";
					// Steps back one token so that the outer loop's i++ lands on the token that
					// ended the phrase, and that token starts the next phrase.
					i--;
					break;
				}
			}
		}
		// A phrase that runs to the end of the token list never reaches the else branch, so it is
		// stored here.
		if (words.length() > 0) {
			System.err.println("\t" + words);
			collectedWords.put(words, sentence);
		}
	}

	/**
	 * 活用形の単語を英和解析部にあわせる。
	 * 
	 * @param word
	 * @param tag
	 */
	private String word2lemma(String word, String tag) {
		POSType postype = POSType.tag2pos(tag);
		// Only NOUN, VERB and MD tags are lemmatized; every other word is returned unchanged.
		switch (postype) {
		case NOUN:
		case VERB:
		case MD:
			return nlp.word2lemma(word, tag);
		default:
			return word;
		}
	}

	/**
	 * Lower-case English function words skipped when grouping sentences by English lemma.
	 */
	private static final HashSet<String> ignoreWords = new HashSet<String>();
	static {
		ignoreWords.add("an");
		ignoreWords.add("the");
		ignoreWords.add("am");
		ignoreWords.add("are");
		ignoreWords.add("is");
		ignoreWords.add("was");
		ignoreWords.add("were");
		ignoreWords.add("my");
		ignoreWords.add("me");
		ignoreWords.add("you");
		ignoreWords.add("your");
		ignoreWords.add("he");
		ignoreWords.add("his");
		ignoreWords.add("him");
		ignoreWords.add("she");
		ignoreWords.add("her");
		ignoreWords.add("it");
		ignoreWords.add("its");
		ignoreWords.add("we");
		ignoreWords.add("our");
		ignoreWords.add("us");
		ignoreWords.add("they");
		ignoreWords.add("their");
		ignoreWords.add("them");
		ignoreWords.add("there");
		ignoreWords.add("of");
		ignoreWords.add("in");
		ignoreWords.add("to");
		ignoreWords.add("and");
		ignoreWords.add("or");
	}

	/**
	 * One English lemma and the sentences that contain it. Sorting puts larger sentence lists
	 * first and breaks ties alphabetically by lemma.
	 */
	private static class WordSentence implements Comparable<WordSentence> {
		final String word;
		final LinkedList<String> list = new LinkedList<String>();

		WordSentence(String word, String sentence) {
			this.word = word;
			list.add(sentence);
		}

		@Override
		public int compareTo(WordSentence other) {
			int diff = other.list.size() - list.size();
			if (diff != 0) {
				return diff;
			}
			return this.word.compareTo(other.word);
		}
	}

	/**
	 * 同じ言葉の日本語用例を検出する。
	 * 
	 * @param headword
	 * @param list
	 */
	private void output(String headword, LinkedList<String> list) {
		// Small sets of 20 or fewer sentences are printed as one block without grouping.
		if (list.size() <= 20) {
			System.out
					.printf("<dt title=\"%s, %d\">%s</dt><dd>, %d\r\n",
							headword, list.size(), headword, list.size());
			for (String sentence : list) {
				System.out.println("<p>" + Util.SENTENCE_HEAD + sentence + "</p>");
			}
			System.out.println("</dd>");
			return;
		}

		HashMap<String, WordSentence> wordSentences = new HashMap<String, WordSentence>();
		for (String sentence : list) {
			String english = Util.getEnglish(sentence).toLowerCase();
			// Splitting on runs of non-letters leaves an empty first element when the text starts
			// with a separator; the length check below drops it.
			String[] words = english.split("[^a-zA-Z]+");
			String[] tags = nlp.tag(words);
			HashSet<String> inSentence = new HashSet<String>();
			for (int i = 0; i < words.length; i++) {
				String word = words[i];
				if (word.length() <= 1 || ignoreWords.contains(word)) {
					continue;
				}
				word = word2lemma(word, tags[i]);
				// Counts each lemma once per sentence, so the list size equals the number of
				// distinct sentences.
				if (!inSentence.add(word)) {
					continue; // 同じ文に2度出た語
				}
				WordSentence ws = wordSentences.get(word);
				if (ws != null) {
					ws.list.add(sentence);
				} else {
					wordSentences.put(word, new WordSentence(word, sentence));
				}
			}
		}
		// LinkedHashSet keeps the leftover sentences in input order and collapses repeated
		// sentences.
		HashSet<String> unmatch = new LinkedHashSet<String>();
		unmatch.addAll(list);
		WordSentence[] wordSentenceArray = wordSentences.values().toArray(
				new WordSentence[0]);
		Arrays.sort(wordSentenceArray);
		// With 50 sentences the boundary is 15. Because the array is sorted by size in descending
		// order, the first lemma found in fewer than 15 sentences ends the loop. A sentence can
		// appear under several lemmas.
		double BOUNDARY = 0.3 * list.size();
		for (int i = 0; i < wordSentenceArray.length; i++) {
			WordSentence ws = wordSentenceArray[i];
			if (ws.list.size() < BOUNDARY) {
				break;
			}
			// For example, 20 of 50 sentences gives 40.0%.
			double per = 100.0 * ws.list.size() / list.size();
			System.out.printf(
					"<dt title=\"%s, %s, %d, %.1f%%\">%s</dt><dd>, %s, %d, %.1f%%\r\n",
					headword, ws.word, ws.list.size(), per, headword, ws.word,
					ws.list.size(), per);
			for (String sentence : ws.list) {
				System.out.println("<p>" + Util.SENTENCE_HEAD + sentence + "</p>");
				unmatch.remove(sentence);
			}
			System.out.println("</dd>");
		}
		// Sentences that were printed under no lemma group.
		if (unmatch.size() > 0) {
			System.out
					.printf("<dt title=\"%s, *, %d\">%s</dt><dd>, *, %d\r\n",
							headword, unmatch.size(), headword, unmatch.size());
			for (String sentence : unmatch) {
				System.out.println("<p>" + Util.SENTENCE_HEAD + sentence + "</p>");
			}
			System.out.println("</dd>");
		}
	}

	public void output(LinkedList<String> list) {
		System.err.println("日本語用例解析");
		int count = 0;
		for (String sentence : list) {
			parse(sentence);
			count++;
			// Prints a dot every 10000 sentences, and the count in hundred-thousands instead of a
			// dot at each multiple of 100000.
			if ((count % 10000) == 0) {
				if ((count % 100000) == 0) {
					System.err.print(count / 100000);
				} else {
					System.err.print(".");
				}
			}
		}
		System.err.println();

		System.err.println("日本語解析結果出力");
		count = 0;
		String[] words = collectedWords.keySet().toArray(new String[0]);
		// Keys are sorted in String natural order, by UTF-16 code unit.
		Arrays.sort(words);
		for (String key : words) {
			output(key, collectedWords.getList(key));
			count++;
			if ((count % 1000) == 0) {
				if ((count % 10000) == 0) {
					System.err.print(count / 10000);
				} else {
					System.err.print(".");
				}
			}
		}
		System.err.println();
	}
}
