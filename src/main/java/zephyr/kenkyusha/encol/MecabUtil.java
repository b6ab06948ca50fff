/*
 * Wraps a MeCab tagger. tag() parses a sentence into a lattice, scans the lattice's text form with
 * a regex, and returns one Youso per morpheme in sentence order, holding the surface text and the
 * part of speech mapped through Hinshi.txt2hinshi.
 */
package zephyr.kenkyusha.encol;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.impl.StandardTagger;

public class MecabUtil {
	private final StandardTagger tagger = new StandardTagger("");
	/**
	 * Group 1 is the surface text before the tab, and group 2 is the first comma-separated field
	 * after it. A line without a tab followed by a comma yields no Youso.
	 */
	private final static Pattern YOUSO_LINE = Pattern
			.compile("([^\t\r\n]+)\t([^,]+),");

	public MecabUtil() {
	}

	public ArrayList<Youso> tag(String sentence) {
		Lattice lat = tagger.createLattice();
		lat.setSentence(sentence);
		tagger.parse(lat);
		Matcher matcher = YOUSO_LINE.matcher(lat.toString());
		ArrayList<Youso> list = new ArrayList<Youso>();
		while (matcher.find()) {
			list.add(new Youso(matcher.group(1), Hinshi.txt2hinshi(matcher
					.group(2))));
		}
		return list;
	}
}
