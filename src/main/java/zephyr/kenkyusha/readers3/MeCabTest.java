/*
 * Tags one fixed sentence with MeCab, prints the lattice, then walks the nodes from the BOS node
 * printing each surface and feature, and destroys the lattice before the tagger.
 */
package zephyr.kenkyusha.readers3;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.impl.StandardTagger;

/**
 * MeCabテスト.
 *
 */
public class MeCabTest {
	public static void main(String args[]) throws Exception {
		StandardTagger tagger = new StandardTagger("");
		System.out.println("MeCab version " + tagger.version());
		Lattice lattice = tagger.createLattice();

		lattice.setSentence("本日は晴天なり。");

		// 形態素解析する。
		tagger.parse(lattice);
		System.out.println(lattice.toString());

		// ノードを順にたどる。
		for (Node node = lattice.bosNode(); node != null; node = node.next()) {
			// ノードから形態素表層と形態素素性を得る。
			String morph = node.surface();
			String feature = node.feature();

			// 出力する。
	        System.out.println("\"" + morph + "\"\t" + feature);
		}

		lattice.destroy();
		tagger.destroy();
	}

}
