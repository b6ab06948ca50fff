/*
 * Stand-in for the cmecab-java binding of native MeCab, which no registry serves:
 * it hands the analysis on to Kuromoji's IPADIC tokenizer (the dictionary MeCab uses by default).
 */
package net.moraleboost.mecab.impl;

import java.util.List;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;

public class StandardTagger {
	private static Tokenizer tokenizer = null;

	/** arg: MeCab の起動引数 (使わない) */
	public StandardTagger(String arg) {
		if (tokenizer == null)
			tokenizer = new Tokenizer();
	}

	public String version() {
		return "kuromoji-ipadic stand-in";
	}

	public Lattice createLattice() {
		return new Lattice();
	}

	public boolean parse(Lattice lattice) {
		List<Token> tokens = tokenizer.tokenize(lattice.getSentence());
		Node node = null;
		for (int i = tokens.size() - 1; i >= 0; i--)
			node = new Node(tokens.get(i).getSurface(), tokens.get(i).getAllFeatures(), node);
		lattice.setBosNode(new Node("", "BOS/EOS,*,*,*,*,*,*,*,*", node));
		return true;
	}

	/**
	 * Frees nothing here; the real binding releases the native tagger.
	 */
	public void destroy() {
	}
}
