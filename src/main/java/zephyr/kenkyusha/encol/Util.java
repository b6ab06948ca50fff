/*
 * Splits a dictionary example line into its English and Japanese halves and strips inline markup
 * from each half.
 */
package zephyr.kenkyusha.encol;

public class Util {
	static String SENTENCE_HEAD = "- ";

	/**
	 * 不要な記号をはずす。
	 * 
	 * @param sentence
	 */
	static String dropHeadMark(String sentence) {
		// The sentence must not be empty, because charAt(0) throws on an empty string.
		char c = sentence.charAt(0);
		if (c == '◆' || c == '·') {
			return sentence.substring(1);
		}
		return sentence;
	}

	private static String splitSentence(String sentence, boolean isEnglish) {
		char c = sentence.charAt(0);
		if (c == '◆' || c == '·') {
			sentence = sentence.substring(1);
		}
		for (int i = 0; i < sentence.length(); i++) {
			c = sentence.charAt(i);
			// Characters below 256 and the curly quotes count as English text, and the first other
			// character starts the Japanese part. For example, "after a youth 放蕩…" gives English
			// "after a youth" and Japanese "放蕩…". If there is no such character, the whole
			// sentence is returned for both sides.
			if (c < 256 || c == '“' || c == '”') {
				continue;
			}
			return isEnglish ? sentence.substring(0, i).trim() : sentence
					.substring(i).trim();
		}
		return sentence;
	}

	private static String dropTags(String sentence) {
		// First removes parenthesised sup and sub readings such as "(<sub>ざんまい</sub>)", then
		// removes any remaining lower-case tags.
		return sentence.replaceAll("\\(<su[pb]>[^<>]+</su[pb]>\\)", "")
				.replaceAll("</?[a-z]+>", "");
	}

	static String getEnglish(String sentence) {
		return dropTags(splitSentence(sentence, true));
	}

	static String getJapanese(String sentence) {
		// Unwraps bracketed text between spaces, turns parentheses into spaces, and replaces ASCII
		// comma and period with their Japanese forms.
		return dropTags(splitSentence(sentence, false))
				.replaceAll("\\[([^\\[\\]]+)\\]", " $1 ")
				.replaceAll("[\\(\\)]", " ").replace(',', '、').replace('.', '。');
	}

	public static void main(String[] args) throws Exception {
		System.out.println(getJapanese("◆after a <i>youth</i> <b>of</b> dissipation 放蕩三昧(<sub>ざんまい</sub>)の青年期を過ぎて"));
	}

}
