/*
 * Stand-in for the cmecab-java binding of native MeCab, which no registry serves.
 * Holds a sentence and the nodes that StandardTagger.parse found in it.
 */
package net.moraleboost.mecab;

public class Lattice {
	private String sentence = "";
	private Node bos = null;

	public void setSentence(String sentence) {
		this.sentence = sentence;
		bos = null;
	}

	public String getSentence() {
		return sentence;
	}

	/** 解析結果の先頭 (表層が空の BOS ノード) を置く */
	public void setBosNode(Node bos) {
		this.bos = bos;
	}

	public Node bosNode() {
		return bos;
	}

	/** MeCab の出力形式: 表層形\t素性 の行、最後に EOS */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Node n = bos == null ? null : bos.next(); n != null; n = n.next())
			sb.append(n.surface()).append('\t').append(n.feature()).append('\n');
		return sb.append("EOS\n").toString();
	}

	public void destroy() {
		bos = null;
	}
}
