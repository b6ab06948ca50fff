/*
 * Runs four dictionary tools through ToolRunner in a temporary directory, writing their inputs
 * there, mostly as Shift_JIS, and comparing captured standard output and error with the expected
 * HTML. The cases cover a tagged text dump turned into dt/dd entries, two edition bodies merged
 * with change marks, a tool that prints normalised sample headwords, and a generated PDF whose
 * page count decides how it is read.
 */
package zephyr.iwanami;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.iwanami.jukugohoni.PDF2Text;
import zephyr.iwanami.koujien.DicBody;
import zephyr.iwanami.koujien.MakeBodyHtml;
import zephyr.iwanami.koujien.MergeBody;
import zephyr.test.Images;
import zephyr.test.ToolRunner;

class IwanamiToolsTest {
	@TempDir
	Path dir;

	@Test
	void koujienDumpBecomesDtDdWithLinksAndGaiji() throws Exception {
		// The first two lines are headers. Full-width ＡＢＣ is expected as ABC and <A126> as
		// &#xA126;. The ごみ entry after the [3:000] line has no place in the expected output.
		ToolRunner.write(dir, "k.txt", "HEADER\nHEADER2\n"
				+ "[1:000]<1F09><0001>あい【愛】<1F61><1F0A>\n"
				+ "[1:010]<1FE0><0001>love<1FE1>の意。<1F04>ＡＢＣ<1F05><1F42>恋<1F62>[00000002:0000]を見よ。<A126><1F0A>\n"
				+ "[2:000]<1F09><0001>こい【恋】<1F61><1F0A>\n"
				+ "[2:010]思うこと。<1F0A>\n"
				+ "[3:000]<1F03>\n"
				+ "[3:010]<1F09><0001>ごみ<1F61><1F0A>\n", ToolRunner.SJIS);
		ToolRunner r = ToolRunner.run(dir, MakeBodyHtml.class, "k.txt");
		// Only the entry a link points to gets an id: 2000, from the link target [00000002:0000].
		// The unlinked first entry gets none.
		assertEquals("<html><body>\n"
				+ "<dt>あい【愛】</dt><dd><p><i>love</i>の意。ABC<a href=\"#2000\">恋</a>を見よ。&#xA126;</p></dd>\n"
				+ "<dt id=\"2000\">こい【恋】</dt><dd><p>思うこと。</p></dd>\n"
				+ "</body></html>\n", r.out);
	}

	/**
	 * Builds one entry line in the body layout that both edition files use.
	 */
	private static String entry(String dt, String dd) {
		return "<dt>" + dt + "</dt><dd><p>" + dd + "</p></dd>\n";
	}

	@Test
	void mergeBodyMarksChangedDeletedAndAddedEntries() throws Exception {
		// Against the fifth edition, the sixth changes いぬ, drops うし, changes only a gaiji code in
		// えび, removes one link from おに, and adds かき and わに. The expected output marks changed
		// entries with *1 and bold {5 …}{6 …} spans, and marks deleted and added ones with a title
		// and a bold note.
		ToolRunner.write(dir, "koujien5.html", entry("あい【愛】", "いつくしむこと。")
				+ entry("いぬ【犬】", "動物の名。") + entry("うし【牛】", "家畜。")
				+ entry("えび【海老】", "&#xA121;の類。") + entry("おに【鬼】", "<a href=\"#1\">猫</a>、<a href=\"#3\">狐</a>の類。")
				+ entry("くり【栗】", "木の実。"), ToolRunner.SJIS);
		ToolRunner.write(dir, "koujien6.html", entry("あい【愛】", "いつくしむこと。")
				+ entry("いぬ【犬】", "哺乳類の名。") + entry("えび【海老】", "&#xA122;の類。")
				+ entry("おに【鬼】", "<a href=\"#3\">狐</a>の類。")
				+ entry("かき【柿】", "秋の果物。") + entry("くり【栗】", "木の実。") + entry("わに【鰐】", "爬虫類。"), ToolRunner.SJIS);
		// Both gaiji codes map to the same code point, so えび counts as unchanged and shows only
		// the sixth edition's code.
		ToolRunner.write(dir, "KOJIEN-gaiji.txt", "hA121\tu6D77\nhA122\tu6D77\n");
		ToolRunner r = ToolRunner.run(dir, MergeBody.class);
		assertEquals("<html><body>\n"
				+ "<dt>あい【愛】</dt><dd><p>いつくしむこと。</p></dd>\n"
				+ "<dt>いぬ【犬】 *1</dt><dd><p><b>{</b>5 動物<b>}</b><b>{</b>6 哺乳類<b>}</b>の名。</p></dd>\n"
				+ "<dt title=\"うし【牛】 ▼6版削除\">うし【牛】</dt><dd><p><b>6版削除</b></p><p>家畜。</p></dd>\n"
				+ "<dt>えび【海老】</dt><dd><p>&#xA122;の類。</p></dd>\n"
				+ "<dt>おに【鬼】 *1</dt><dd><p><b>{</b>6- <a href=\"#1\">猫</a>、<b>}</b><a href=\"#3\">狐</a>の類。</p></dd>\n"
				+ "<dt title=\"かき【柿】 ★6版追加\">かき【柿】</dt><dd><p><b>6版追加</b></p><p>秋の果物。</p></dd>\n"
				+ "<dt>くり【栗】</dt><dd><p>木の実。</p></dd>\n"
				+ "<dt title=\"わに【鰐】 ★6版追加\">わに【鰐】</dt><dd><p><b>6版追加</b></p><p>爬虫類。</p></dd>\n"
				+ "</body></html>\n", r.out);
		// 5 matches the entries present in both editions (あい, いぬ, えび, おに, くり), and 2 matches the
		// two marked *1.
		assertTrue(r.err.contains("ndd=5, nddchanged=2"), r.err);
	}

	@Test
	void dicBodyNormalisesItsSampleHeadwords() throws Exception {
		// No input file is written for DicBody. Its whole output is compared, including the
		// repeated アートマン line.
		assertEquals("アーク‐とう【アーク灯】\nアーサーおう‐ものがたり【アーサーおう王物語】\n"
				+ "アートマン【&#xA126;tman 梵】\nアートマン【&#xA126;tman 梵】\n"
				+ "アヴァン‐ギャルド【avant-garde フランス】\nあか‐クローバー【赤クローバー】\n",
				ToolRunner.run(dir, DicBody.class).out);
	}

	@Test
	void jukugohoniReadsTheThirdPrintingOnly() throws Exception {
		// The callback draws text only on the page it is given as 27 of 2014. The expected output
		// makes the 8-point line the headword and the 7-point line below it the definition.
		Images.pdf(dir.resolve("j.pdf"), 2014, (p, cs) -> {
			if (p != 27)
				return;
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 8);
			cs.newLineAtOffset(60, 700);
			cs.showText("apple");
			cs.setFont(PDType1Font.HELVETICA, 7);
			cs.newLineAtOffset(0, -12);
			cs.showText("a fruit");
			cs.endText();
		});
		ToolRunner r = ToolRunner.run(dir, PDF2Text.class, "j.pdf");
		String tail = "<h1>著作権</h1>\n<p>(C) 甲野一郎，乙川二郎，Hanako Example 2016</p>\n</body></html>\n";
		assertEquals("<html><body>\n</p>\n\n<dt>apple</dt><dd><p>a fruit</p></dd>\n" + tail, r.out);
		assertTrue(r.err.contains("新版第３刷として処理します"), r.err);

		Images.pdf(dir.resolve("other.pdf"), 3, (p, cs) -> {});
		r = ToolRunner.run(dir, PDF2Text.class, "other.pdf");
		assertEquals("<html><body>\n" + tail, r.out);
		assertTrue(r.err.contains("未知のページ数です"), r.err);
	}
}
