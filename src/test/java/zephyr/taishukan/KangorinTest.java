/*
 * Checks the Kangorin tools, each run in a child JVM from a temporary folder. Covered are body
 * HTML built from the main text with its headword and kana indexes and a gaiji map, the two JIS
 * tables, the finder that combines them, and the JIS grid printer. Several inputs are written in
 * Windows-31J through ToolRunner.SJIS.
 */
package zephyr.taishukan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.taishukan.kangorin.GaijiFinder;
import zephyr.taishukan.kangorin.JISTable;
import zephyr.taishukan.kangorin.MakeBodyHtml;
import zephyr.taishukan.kangorin.MakeHojoTable;
import zephyr.taishukan.kangorin.MakeJISXTable;
import zephyr.test.ToolRunner;

class KangorinTest {
	@TempDir
	Path dir;

	@Test
	void bodyHtmlWithIndexKeysLinkAndMappedGaiji() throws Exception {
		ToolRunner.write(dir, "kangorin.txt", "1\nCOPYRIGHT\n"
				+ "[1:000]<1F09><0002><1F41><0160>【亜】<1F61><1F0A>\n"
				+ "[1:010]<1F09><0063>つぐ。<C121><1F42>→井<1F62>[00000002:0000]\n"
				+ "[2:000]<1F09><0002><1F41><0160>【井】<1F61><1F0A>\n"
				+ "[2:010]<1F09><0063>いど。\n", ToolRunner.SJIS);
		ToolRunner.write(dir, "hyoki.txt", "亜[1]\t[00000001:000]\n井[1]\t[00000002:000]\n", ToolRunner.SJIS);
		ToolRunner.write(dir, "kana.txt", "C0:ア[1]\t[00000001:000]\n", ToolRunner.SJIS);
		// Maps gaiji C121 to U+4E02, which appears as 丂 in the expected body.
		ToolRunner.write(dir, "NKGORIN2.map", "zC121\tu4E02\n");
		// The other gaiji files must exist but add no mappings.
		for (String empty : new String[] { "GaijiMap.xml", "gaiji2unicode.txt", "gaiji2unicode.html" })
			ToolRunner.write(dir, empty, "");
		ToolRunner r = ToolRunner.run(dir, MakeBodyHtml.class, "kangorin.txt", "hyoki.txt", "kana.txt");
		// The dd line ends with the platform line separator, unlike the other lines, so the
		// expectation takes it from the running system.
		String br = System.lineSeparator();
		// Ids come from the bracketed positions: [1:000] gives 1000, and the link [00000002:0000]
		// resolves to #2000. Only 亜 gets a kana key, because kana.txt lists only its position.
		assertEquals("<html><body>\n"
				+ "<dt id=\"1000\" noindex=\"1\">【亜】</dt><key type=\"表記\">亜</key><key type=\"かな\">ア</key><dd>" + br
				+ "<p>つぐ。丂<a href=\"#2000\">→井</a></p></dd>\n"
				+ "<dt id=\"2000\" noindex=\"1\">【井】</dt><key type=\"表記\">井</key><dd>" + br + "<p>いど。</p></dd>\n"
				+ "</body></html>\n", r.out, r.err);
	}

	@Test
	void gaijiTablesAndTheGaijiFinder() throws Exception {
		ToolRunner.write(dir, "x.html", "<tr><td>丂</td><td>1-14-01</td><td>0x2E22</td><td>U+4E02</td></tr>\n");
		String jisx = ToolRunner.run(dir, MakeJISXTable.class, "x.html").out;
		// The table keeps the character, the plane-row-cell text, the JIS code without 0x and the
		// Unicode value without U+.
		assertEquals("丂\t1-14-01\t2E22\t4E02\n", jisx);
		ToolRunner.write(dir, "hojo.txt", "16\t01\t3021\tB0A1\t4E02\t丂\n");
		// Row 16 and cell 01 join into 1601, and the fourth input column is dropped.
		assertEquals("丂\t1601\t3021\t4E02\n", ToolRunner.run(dir, MakeHojoTable.class, "hojo.txt").out);

		ToolRunner.write(dir, "jisxtable.txt", jisx);
		ToolRunner.write(dir, "hojotable.txt", "");
		ToolRunner.write(dir, "kangorin.txt", "1\n<1F09><0002><1F41><0160>【<C121>】<1F61><1F0A>\n"
				+ "<1F09><0024>１－１４０１｜―｜―<1F0A>\n", ToolRunner.SJIS);
		// The finder prints the gaiji code and the entry's full-width code text in half-width
		// form, then the character and Unicode value matched from jisxtable.txt.
		assertEquals("C121\t1-1401|―|―\t丂\t4E02\n", ToolRunner.run(dir, GaijiFinder.class).out);
	}

	@Test
	void jisTablePrintsItsGrid() throws Exception {
		String out = ToolRunner.run(dir, JISTable.class).out;
		// Row 16 is the first kanji row of JIS X 0208. A character outside that set is reported on
		// its own line.
		assertTrue(out.contains("\n16\t亜 唖 娃 阿 哀 愛 挨 姶 逢 葵 茜 穐 悪 握 渥 旭 \n"), out);
		assertTrue(out.contains("\n俱\tnot in JIS X 0208\n"), out);
	}
}
