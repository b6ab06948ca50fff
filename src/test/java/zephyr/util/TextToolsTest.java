/*
 * Runs each text tool's entry point through ToolRunner in a fresh temporary directory, after
 * writing the input files it needs there. Each test then compares the captured stdout, stderr or
 * exit code with exact expected text. Tests share no state beyond the per-test directory.
 */
package zephyr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class TextToolsTest {
	@TempDir
	Path dir;

	@Test
	void utf8toSjisEscapesNonJisCharactersAndChecksTheMap() throws Exception {
		ToolRunner.write(dir, "in.txt", "é漢①𠮟\n");
		ToolRunner.write(dir, "map.xml", "<gaijiMap unicode=\"#x20B9F\" ebcode=\"A121\"/>\n");
		// Output is encoded as Shift_JIS with no stdin. é is not in JIS, so it becomes a
		// reference. ① comes out as 1. 𠮟 is escaped too, but it is listed in map.xml, so it draws
		// no warning.
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, UTF8toSJIS.class, "in.txt", "check", "map.xml");
		assertEquals("&#xe9;漢1&#x20b9f;\n", r.out);
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts WARN
		// exactly; only é should warn.
		assertEquals(1, r.err.split("WARN", -1).length - 1, r.err);
		assertTrue(r.err.contains("WARN: &#x00E9=é is not in map.xml"), r.err);
	}

	private static final String AMICUS = "<dt id=\"a1\">amicus</dt><dd><p>friend; <b>amicus</b> certus &#xE9;tude</p></dd></dl>\n";

	@Test
	void appendLatinKeysAddsDecodedWordsBeforeDd() throws Exception {
		ToolRunner.write(dir, "a.html", AMICUS);
		// The expected keys are sorted, and the dt word itself is marked with a leading "* ". Each
		// title pairs a word with the headword, and &#xE9; is decoded both in the keys and in the
		// body.
		ToolRunner r = ToolRunner.run(dir, AppendLatinKeys.class, "a.html", "表記");
		assertEquals("<dt id=\"a1\">amicus</dt>"
				+ "<key type=\"表記\" title=\"* amicus - amicus\">amicus</key>"
				+ "<key type=\"表記\" title=\"certus - amicus\">certus</key>"
				+ "<key type=\"表記\" title=\"friend - amicus\">friend</key>"
				+ "<key type=\"表記\" title=\"étude - amicus\">étude</key>"
				+ "<dd><p>friend; <b>amicus</b> certus étude</p></dd></dl>\n", r.out);
	}

	@Test
	void appendJPKeysAddsKanaKeyForKatakanaAndRejectsOtherKeyTypes() throws Exception {
		ToolRunner.write(dir, "j.html", "<dt id=\"j1\">友</dt><dd><p>フレンド 友人</p></dd>\n");
		ToolRunner r = ToolRunner.run(dir, AppendJPKeys.class, "j.html", "条件");
		assertEquals("<dt id=\"j1\">友</dt>"
				+ "<key type=\"条件\" title=\"フレンド - 友\">フレンド</key>"
				+ "<key type=\"条件\" title=\"友人 - 友\">友人</key>"
				+ "<key type=\"かな\" title=\"フレンド - 友\">ふれんど</key>"
				+ "<dd><p>フレンド 友人</p></dd>\n", r.out);
		// かな is produced internally only, so passing it as the key type must exit with code 1.
		r = ToolRunner.run(dir, AppendJPKeys.class, "j.html", "かな");
		assertEquals(1, r.exitCode);
		assertTrue(r.err.contains("invalid keytype: かな, must be 表記 or 条件"), r.err);
	}

	@Test
	void xalanTransformerReadsFileOrStdin() throws Exception {
		ToolRunner.write(dir, "t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/d\"><xsl:apply-templates select=\"w\"/></xsl:template>"
				+ "<xsl:template match=\"w\">[<xsl:value-of select=\".\"/>]</xsl:template></xsl:stylesheet>");
		String xml = "<d><w>a</w><w>b</w></d>";
		ToolRunner.write(dir, "in.xml", xml);
		assertEquals("[a][b]", ToolRunner.run(dir, XalanTransformer.class, "t.xsl", "in.xml").out);
		// The argument - makes the tool read the same XML from the stdin bytes instead of a file.
		assertEquals("[a][b]", ToolRunner.run(dir, xml.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8,
				XalanTransformer.class, "t.xsl", "-").out);
	}

	@Test
	void threadWorkInvokerDividesListsAndRunsEveryWork() throws Exception {
		ToolRunner r = ToolRunner.run(dir, ThreadWorkInvoker.class);
		// Nine items over eight lists wrap round-robin, so item 8 joins item 0.
		assertTrue(r.out.contains("9\n[[0, 8], [1], [2], [3], [4], [5], [6], [7]]\n[[0, 8], [1], [2], [3], [4], [5], [6], [7]]\n"), r.out);

		// Works add from other threads, so the list must tolerate concurrent writes.
		List<String> done = new CopyOnWriteArrayList<String>();
		ThreadWorkInvoker invoker = new ThreadWorkInvoker();
		for (String name : new String[] { "a", "b" }) {
			invoker.addWork(new ThreadWork() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					done.add(name);
				}
			});
		}
		invoker.runJob();
		// Each work sleeps 100 ms, so this count holds only if runJob waits for every work.
		assertEquals(2, done.size());
	}
}
