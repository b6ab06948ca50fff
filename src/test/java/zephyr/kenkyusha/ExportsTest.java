/*
 * Runs two body converters on exported text in a temporary directory and compares the HTML they
 * print. One reads exported HTML pages and must exit with status 1, quoting the marker, when a
 * gaiji code is not known. The other turns a plain-text index into linked entries, optionally with
 * page links and page images.
 */
package zephyr.kenkyusha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class ExportsTest {
	@TempDir
	Path dir;

	@Test
	void jpcolloTurnsExportedPagesIntoEntriesAndStopsOnUnknownGaiji() throws Exception {
		// The numeric reference &#x20b9f; is expected as the character itself. With b135 in the
		// hidden span, the span disappears and a bold (21) follows.
		String page = "<html>\n<head><title>x</title></head>\n<body>\n<div class=\"midashi\">あう【会う】</div>\n"
				+ "<div class=\"k\" style=\"margin-left:2.000000em;\"><img src=\"1.png\">友人に会う&#x20b9f;"
				+ "<span style=\"display:none;\">☆☆☆外字：b135</span></div>\n</body>\n";
		ToolRunner.write(dir, "body.txt", page, ToolRunner.SJIS);
		// No file name is passed here, so the tool must find body.txt itself.
		ToolRunner r = ToolRunner.run(dir, zephyr.kenkyusha.jpcollo.MakeBodyHtml.class);
		assertEquals("<html><body>\n<dt>あう【会う】</dt>\n<p>　【例文】友人に会う𠮟<b>(21)</b></p>\n</body></html>\n", r.out);

		// Only the hidden code changes, to b200, which must stop the run.
		ToolRunner.write(dir, "bad.txt", page.replace("b135", "b200"), ToolRunner.SJIS);
		r = ToolRunner.run(dir, zephyr.kenkyusha.jpcollo.MakeBodyHtml.class, "bad.txt");
		assertEquals(1, r.exitCode);
		assertTrue(r.err.contains("☆☆☆外字：b200"), r.err);
	}

	@Test
	void miyawakiLinksReferencesAndPages() throws Exception {
		// A blank line separates entries. SPACE CADET in the reference matches the headword space
		// cadet in another case and becomes a link to id 1.
		ToolRunner.write(dir, "ix.txt", "leap of faith, a\np.12\n信じて飛び込むこと。\n⇒ SPACE CADET (p.40)\n\n"
				+ "space cadet, a\np.40\nぼんやりした人。\n");
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, zephyr.kenkyusha.miyawaki.MakeBodyHtml.class, "ix.txt");
		assertEquals("<html><body>\n<dt id=\"0\">leap of faith, a</dt><dd>　p.12\n<p>信じて飛び込むこと。</p>\n"
				+ "<p>⇒ <a href=\"#1\">SPACE CADET</a> (p.40)</p>\n</dd>\n"
				+ "<dt id=\"1\">space cadet, a</dt><dd>　p.40\n<p>ぼんやりした人。</p>\n</dd>\n</body></html>\n", r.out);
		// With true, page numbers become #pNN links, and page-image entries follow, the last being
		// page 475.
		r = ToolRunner.run(dir, null, ToolRunner.SJIS, zephyr.kenkyusha.miyawaki.MakeBodyHtml.class, "ix.txt", "true");
		assertTrue(r.out.contains("<dd>　<a href=\"#p12\">p.12</a>\n"), r.out);
		assertTrue(r.out.contains("<p>⇒ <a href=\"#1\">SPACE CADET</a> (<a href=\"#p40\">p.40</a>)</p>"), r.out);
		assertTrue(r.out.endsWith("<dt id=\"p475\">475</dt><dd><p><img src=\"p/475.bmp\"/></p></dd>\n</body></html>\n"));
	}
}
