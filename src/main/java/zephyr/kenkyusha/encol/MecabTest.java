/*
 * Smoke test for the MeCab binding: prints the tagger version, parses one fixed Japanese sentence,
 * and prints the resulting lattice to standard error.
 */
package zephyr.kenkyusha.encol;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.impl.StandardTagger;

public class MecabTest {

	public static void main(String[] args) {
		StandardTagger tagger = new StandardTagger("");
		System.out.println("MeCab version " + tagger.version());
		Lattice lat = tagger.createLattice();
		lat.setSentence("本日は晴天なり");
		tagger.parse(lat);
		System.err.println(lat.toString());
	}
}
