/*
 * Loads an OpenNLP maximum-entropy POS tagger model and a dictionary lemmatizer from the "opennlp"
 * directory, relative to the working directory. It then offers tagging of a token array and
 * lemmatization of single words. The constructor throws if either file cannot be read.
 */
package zephyr.kenkyusha.encol;

import java.io.File;
import java.io.FileInputStream;

import opennlp.tools.lemmatizer.DictionaryLemmatizer;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

public class OpenNLPUtil {
	private final static String OPENNLP_DIR = "opennlp";
	private final POSTaggerME tagger;
	private final DictionaryLemmatizer lemmatizer;

	OpenNLPUtil() throws Exception {
		{
			POSModel model = new POSModel(new File(OPENNLP_DIR,
					"en-pos-maxent.bin"));
			tagger = new POSTaggerME(model);
		}
		{
			// try-with-resources closes the dictionary stream once the lemmatizer has read it.
			try (FileInputStream dict = new FileInputStream(new File(
					OPENNLP_DIR, "en-lemmatizer.txt"))) {
				lemmatizer = new DictionaryLemmatizer(dict);
			}
		}
	}

	public String[] tag(String[] words) {
		return tagger.tag(words);
	}

	/**
	 * Lemmaを検出する。見つからなければ元の単語を返す。
	 * 
	 * @param word
	 * @param tag
	 */
	public String word2lemma(String word, String tag) {
		String[] lemmas = lemmatizer.lemmatize(new String[] { word },
				new String[] { tag });
		// DictionaryLemmatizer returns "O" when the word and tag pair is not in the dictionary; in
		// that case the word is returned unchanged.
		if (lemmas[0].equals("O")) {
			return word;
		}
		return lemmas[0];
	}

}
