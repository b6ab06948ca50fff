/*
 * Runs the Daikanwa tools in child JVMs over small text files that are written fresh before each
 * test into a temporary working folder: a character table, a word list, radical readings, stroke
 * counts, total strokes, a reading index and references. The HTML test appends a third character
 * to the table. The reference test rewrites ref.txt between runs. The SVG test serves glyphs from
 * a local HTTP server whose address the tool gets as a system property.
 */
package zephyr.taishukan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import zephyr.taishukan.daikanwa.GetSVG;
import zephyr.taishukan.daikanwa.KanjiRefCheck;
import zephyr.taishukan.daikanwa.KanjiRefs;
import zephyr.taishukan.daikanwa.MakeDKWHtml;
import zephyr.taishukan.daikanwa.MakeJikunHtml;
import zephyr.taishukan.daikanwa.MakeRefKanji;
import zephyr.taishukan.daikanwa.MergeRef;
import zephyr.test.ToolRunner;

class DaikanwaTest {
	@TempDir
	Path dir;

	/**
	 * The second line's part after # gives a further code and a composition sequence, which the
	 * HTML shows as the IDS line.
	 */
	private static final String DKW2UCS = "D00001.0 DR001 DS00 DP00001 U+04E00\n"
			+ "D00002.0 DR001 DS01 DP00002 U+04E01 # U+04E02 ⿱一丁\n";
	/**
	 * This line makes the second character refer to the first. MergeRef must reproduce it exactly.
	 */
	private static final String REF = "D00002.0 丁 = 1 > 1\n";

	@BeforeEach
	void files() throws Exception {
		ToolRunner.write(dir, "dkw2ucs.txt", DKW2UCS);
		ToolRunner.write(dir, "dkw-words.txt", "DW00002.0.0001.0 DP00002 丁寧\n");
		ToolRunner.write(dir, "bushukana.txt", "1\t一\tいち\n");
		ToolRunner.write(dir, "ucs-strokes.txt", "U+4E00\t1\nU+4E01\t2\n");
		ToolRunner.write(dir, "soukaku.txt", "D00001.0\t1\n");
		ToolRunner.write(dir, "jikun-sakuin.txt", "ひとつ\n1\nひのと\n2\n");
		// These files are written empty so they exist but add no data.
		ToolRunner.write(dir, "jikun-hokan.txt", "");
		ToolRunner.write(dir, "dash-pages.txt", "");
		ToolRunner.write(dir, "ref.txt", REF);
	}

	@Test
	void dkwHtmlHasStrokeIndexRadicalSectionAndJikunIndex() throws Exception {
		// 3巻 (通し 2275 頁から) の親字と熟語が同じ頁: 頁のキーはひとつ
		ToolRunner.write(dir, "dkw2ucs.txt", DKW2UCS + "D04675.0 DR001 DS02 DP02300 U+04E03\n");
		ToolRunner.write(dir, "dkw-words.txt", "DW00002.0.0001.0 DP00002 丁寧\nDW04675.0.0001.0 DP02300 七夕\n");
		String out = ToolRunner.run(dir, MakeDKWHtml.class).out;
		// Page 2300 is in the volume starting at running page 2275, so its key is 3.(2300 - 2275 +
		// 1) = 3.26. Page 2 gives 1.2 below.
		assertTrue(out.contains("<dt id=\"D04675.0\">4675</dt><key>U+04E03</key><key>七</key><key>3.26</key><dd>"), out);
		assertTrue(out.startsWith("<html><body>\n<h1>総画数索引</h1>\n<h2 id=\"SK1\">1画</h2>\n"), out);
		assertTrue(out.contains("<h3 id =\"SK2.1\">2画 　一</h3>\n<p><nobr><a href=\"#D00002.0\">→[画像なし](丁)</a></nobr>"), out);
		assertTrue(out.contains("<h1 id=\"DR1\">一【いち】</h1>\n<key type=\"かな\">いち</key>\n"), out);
		assertTrue(out.contains("<dt id=\"D00002.0\">2</dt><key>U+04E01</key><key>丁</key><key>1.2</key><dd>"
				+ "<p>【<b>[画像なし](丁)</b>】 U+04E01(2画)</p><p>IDS： <img src=\"i/02FF1.bmp\"/>一丁</p>"), out);
		// The = 1 in REF becomes a same-as link to D00001.0.
		assertTrue(out.contains("<p><b>参照</b>：〔に同じ〕<nobr><a href=\"#D00001.0\">→[画像なし](一)</a></nobr>"), out);
		assertTrue(out.contains("<p><b>[1巻、2頁]</b> 　丁寧<key>丁寧</key></p></dd>\n"), out);
		// The reading index comes last. Each reading from jikun-sakuin.txt links to the character
		// its number names: ひとつ to 1 and ひのと to 2.
		assertTrue(out.endsWith("<h1>字訓索引</h1>\n<dt noindex=\"1\" title=\"ひとつ 1\">ひとつ</dt><key type=\"かな\">ひとつ</key>"
				+ "<dd>1<p><nobr><a href=\"#D00001.0\">→[画像なし](一)</a></nobr></p></dd>\n"
				+ "<dt noindex=\"1\" title=\"ひのと 1\">ひのと</dt><key type=\"かな\">ひのと</key>"
				+ "<dd>1<p><nobr><a href=\"#D00002.0\">→[画像なし](丁)</a></nobr></p></dd>\n</body></html>\n"), out);
	}

	@Test
	void refAndJikunListsFromTheSameFiles() throws Exception {
		// Each character id is paired with its page id from dkw2ucs.txt.
		assertEquals("D00001.0 DP00001\nD00002.0 DP00002\n", ToolRunner.run(dir, MakeRefKanji.class).out);
		assertTrue(ToolRunner.run(dir, MakeJikunHtml.class).out.contains("<p>ひとつ　&#x4E00; </p>\n<p>ひのと　&#x4E01; </p>\n"));
		assertEquals("参照数\n1\t1\t丁(2)\n\n被参照数\n0\t1\t丁(2)\n\n参照なしポイント\n1\t1\t丁(2)\n\n被参照なしポイント\n0\t1\t丁(2)\n",
				ToolRunner.run(dir, KanjiRefCheck.class).out);
		// In ref0.txt the second character's line has nothing after >. The merged output keeps
		// ref0's first line and takes the second line as in ref.txt.
		ToolRunner.write(dir, "ref0.txt", "D00001.0 一\nD00002.0 丁 = 1 >\n");
		assertEquals("D00001.0 一\n" + REF, ToolRunner.run(dir, MergeRef.class).out);
		// A token the tool does not know is reported on standard error with the character id.
		ToolRunner.write(dir, "ref.txt", "D00001.0 一 qq 2\n");
		assertTrue(ToolRunner.run(dir, KanjiRefs.class).err.contains("参照タグ異状：D00001.0 qq"));
	}

	@Test
	void getSvgFetchesFromTheConfiguredGlyphServer() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system choose a free port, which getAddress reads back for the property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/glyph/", ex -> {
			// The handler runs on the server's own thread, so requests are recorded in a
			// thread-safe list.
			asked.add(ex.getRequestURI().getPath());
			byte[] svg = ("<svg id=\"" + ex.getRequestURI().getPath() + "\"/>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, svg.length);
			ex.getResponseBody().write(svg);
			ex.close();
		});
		server.start();
		try {
			// The # line is skipped and anything after the id is ignored. The .1 id maps to a name
			// ending in d, as in dkw-00002d.
			ToolRunner.write(dir, "list.txt", "# DKW\nD00001.0 DR001\nD00002.1\n");
			ToolRunner r = ToolRunner.runWith(dir, "-Dglyphwiki.base=http://127.0.0.1:" + server.getAddress().getPort(),
					GetSVG.class, "list.txt", "svg");
			assertEquals("D00001.0\nD00002.1\n", r.out, r.err);
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
		assertEquals(List.of("/glyph/dkw-00001.svg", "/glyph/dkw-00002d.svg"), asked);
		// Each SVG is saved under its character id, with a newline after the served body.
		assertEquals("<svg id=\"/glyph/dkw-00001.svg\"/>\n", ToolRunner.read(dir, "svg/D00001.0.svg"));
	}
}
