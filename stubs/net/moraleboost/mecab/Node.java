/*
 * Stand-in for the cmecab-java binding of native MeCab, which no registry serves.
 * One morpheme of a Lattice, as Kuromoji's IPADIC tokenizer found it.
 */
package net.moraleboost.mecab;

public class Node {
	private final String surface;
	private final String feature;
	private final Node next;

	public Node(String surface, String feature, Node next) {
		this.surface = surface;
		this.feature = feature;
		this.next = next;
	}

	public String surface() {
		return surface;
	}

	/** IPADIC の素性 (品詞,品詞細分類1,…,発音) */
	public String feature() {
		return feature;
	}

	public Node next() {
		return next;
	}
}
