/*
 * Runs three Latin–Japanese dictionary tools on small text files in a temporary directory. A
 * headword checker applies a fix list and compares against a second body. A Japanese–Latin body
 * converter links into the Latin body, and a morphology page builder links word forms into two
 * dictionary pages.
 */
package zephyr.kenkyusya;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.kenkyusya.lajp.CheckLaJpBody;
import zephyr.kenkyusya.lajp.MakeJpLaBodyHtml;
import zephyr.kenkyusya.lajp.MakeMorphHtml;
import zephyr.test.ToolRunner;

class LajpTest {
	@TempDir
	Path dir;

	@Test
	void checkLaJpBodyAppliesTheFixFile() throws Exception {
		// The reference body spells headwords in capitals. The fix line belum, tab, bellum
		// corrects both the headword and the word in the definition.
		ToolRunner.write(dir, "lajp.txt", "amo\n 愛する\n======\nbelum\n 戦争 belum\n======\n");
		ToolRunner.write(dir, "esbody.txt", "AMO\n 愛する\n======\nBELLUM\n 戦争 BELLUM\n======\n");
		ToolRunner.write(dir, "lajpfix.txt", "belum\tbellum\n");
		ToolRunner r = ToolRunner.run(dir, CheckLaJpBody.class, "lajp.txt", "esbody.txt", "lajpfix.txt");
		assertEquals("amo\n 愛する\n======\nbellum\n 戦争 bellum\n======\n", r.out, r.err);

		// 母音を補う見出し語に、キーで置き換わる文字があれば補正せずに止まる
		ToolRunner.write(dir, "lajp2.txt", "amo．\n 愛する\n======\n");
		// AMOE. is amo． with a vowel added, the case the comment above describes. The run must
		// exit 1 and print no null.
		ToolRunner.write(dir, "esbody2.txt", "AMOE.\n 愛する\n======\n");
		r = ToolRunner.run(dir, CheckLaJpBody.class, "lajp2.txt", "esbody2.txt", "lajpfix.txt");
		assertEquals(1, r.exitCode);
		assertTrue(r.err.contains("ERROR: headword=amo．"), r.err);
		assertFalse(r.out.contains("null"), r.out);
	}

	@Test
	void jpLaBodyLinksJapaneseAndLatinWords() throws Exception {
		// The block between the two markers gives readings, so 愛 becomes 愛【あい】. Latin words link
		// into body-lajp.html by its ids, and ⇒戦争 links to the Japanese entry with id 1.
		ToolRunner.write(dir, "jpla.txt", "見だし開始\n愛\tあい\n戦争\tせんそう\n見だし終了\n"
				+ "愛\n amo ⇒戦争．\n======\n戦争\n bellum\n======\n");
		ToolRunner.write(dir, "body-lajp.html", "<dt id=\"5\">amo</dt><dd></dd>\n<dt id=\"9\">bellum</dt><dd></dd>\n");
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, MakeJpLaBodyHtml.class, "jpla.txt", "body-lajp.html");
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">愛【あい】</dt><dd><p><a href=\"body-lajp.html#5\">amo</a> ⇒<a href=\"#1\">戦争</a>．</p></dd>\n"
				+ "<dt id=\"1\">戦争【せんそう】</dt><dd><p><a href=\"body-lajp.html#9\">bellum</a></p></dd>\n"
				+ "</body></html>\n", r.out, r.err);
	}

	@Test
	void morphHtmlLinksBodyAndDictionary() throws Exception {
		ToolRunner.write(dir, "body-lajp.html", "<dt id=\"5\">amo</dt><dd></dd>\n", ToolRunner.SJIS);
		ToolRunner.write(dir, "whitaker-dict.html", "<dt id=\"77\">amo*</dt><dd></dd>\n");
		// Each line is form, lemma and grammar tags. The tags are expected as Japanese
		// abbreviations, and amo links both to the body (id 5) and to the dictionary entry amo*
		// (id 77).
		ToolRunner.write(dir, "whitaker.morph.txt", "amabam,amo verb impf ind act 1st sg\n");
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, MakeMorphHtml.class, "body-lajp.html",
				"whitaker-dict.html", "whitaker.morph.txt");
		assertEquals("<html><body>\n<dt>amabam</dt><dd><a href=\"body-lajp.html#5\">amo</a> "
				+ "<a href=\"whitaker-dict.html#77\">amo*</a> 動 未完 直 能 １ 単</dd>\n</body></html>\n", r.out, r.err);
	}
}
