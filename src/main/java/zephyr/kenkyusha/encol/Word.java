/*
 * A lower-cased word with its coarse POSType, the sentences it occurs in, a count num, and a
 * lazily created NextWords holding the words that follow it. key() joins the spelling and the POS
 * name, so the same spelling in different classes stays separate.
 */
package zephyr.kenkyusha.encol;

import java.util.LinkedList;

/**
 * 個別の単語管理部
 */
public class Word implements Comparable<Word> {
	final String word;
	final String tag;
	final POSType pos;
	final LinkedList<String> list = new LinkedList<String>();
	NextWords nexts = null;
	int num = 1;

	Word(String word) {
		this(word, null, false);
	}

	Word(String word, String tag) {
		this(word, tag, false);
	}

	Word(String word, String tag, boolean keepTag) {
		this.word = word.toLowerCase();
		this.tag = keepTag ? tag : null;
		// "sb" is always PRON regardless of tag, and the tag itself is kept only when keepTag is
		// true.
		if (word.equals("sb")) {
			pos = POSType.PRON;
		} else {
			pos = POSType.tag2pos(tag);
		}
	}

	Word(POSType pos) {
		// The placeholder takes the class abbreviation as its text, so VERB gives "V" and the key
		// "VVERB".
		this.word = pos.abbr;
		this.tag = null;
		this.pos = pos;
	}

	String key() {
		return word + pos.name();
	}

	void addSentence(String sentence) {
		list.add(sentence);
	}

	Word addNextWord(String word, String tag) {
		if (nexts == null) {
			nexts = new NextWords();
		}
		Word w = new Word(word, tag);
		// OTHER words return null and are not stored, although nexts has already been created.
		if (w.pos != POSType.OTHER) {
			return nexts.addWord(w);
		}
		return null;
	}

	Word addNextWordForm(String word, String tag) {
		Word w = new Word(word, tag);
		if (w.pos != POSType.OTHER) {
			if (nexts == null) {
				nexts = new NextWords();
			}
			return nexts.addWordForm(w);
		}
		return null;
	}

	@Override
	public int compareTo(Word other) {
		// Orders by the size of the sentence list in descending order, not by num, then by
		// spelling, then by POSType order.
		int diff = other.list.size() - this.list.size();
		if (diff != 0) {
			return diff;
		}
		diff = this.word.compareTo(other.word);
		if (diff != 0) {
			return diff;
		}
		return this.pos.order - other.pos.order;
	}
}
