/*
 * Tests converters for two French–Japanese dictionaries: body and conjugation HTML from an SQLite
 * database, filters that rewrite body lines read from standard input, and an XML builder over a
 * folder of item pages. Before each test, the XSL and DTD files are copied from settings/obunsha
 * into the temporary directory and pdfindex.txt is written, so each run has them beside its
 * inputs.
 */
package zephyr.obunsha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class ObunshaToolsTest {
	@TempDir
	Path dir;

	@BeforeEach
	void settings() throws Exception {
		// Path.of resolves against the working directory, so the tests must run from the project
		// root. Files.copy would fail on an existing target, but @TempDir gives every test a fresh
		// directory.
		for (String f : new String[] { "items2html.xsl", "dtd/Dummy.dtd", "dtd/ISOCommon.dtd" }) {
			Files.createDirectories(dir.resolve(f).getParent());
			Files.copy(Path.of("settings/obunsha", f), dir.resolve(f));
		}
		// *appendice- opens a section titled 付録, and 動詞活用表 spans pages 10-11, expected as the
		// jpgref ids appendice-10 and appendice-11.
		ToolRunner.write(dir, "pdfindex.txt", "*appendice-\t付録\n動詞活用表\t10-11\n");
	}

	/**
	 * Creates one table in petit.sql and inserts each row with every column bound as a string.
	 * SQLite's INTEGER affinity stores a string such as "1" as an integer.
	 */
	private void db(String create, String insert, String[]... rows) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("petit.sql"))) {
			c.createStatement().execute(create);
			PreparedStatement ps = c.prepareStatement(insert);
			for (String[] row : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setString(i + 1, row[i]);
				ps.execute();
			}
		}
	}

	@Test
	void petitBodyFromTheDefaultDatabase() throws Exception {
		// Ranks 20 and 10 are expected as *** and ** before the headword. The header aller, allé
		// gives two keys, showCTable('V012') gives a conju element, and searchItem('1') gives a #1
		// link.
		db("create table items(id INTEGER, header TEXT, html TEXT)", "insert into items values(?,?,?)",
				new String[] { "1", "<td class='midasi' name='top'><span class='mid' id='1'>aller, allé</span>"
						+ "<input type='button' id='conjuBtn' value='活用表' onClick=\"showCTable('V012')\" />",
						"<tr><td><span class='mid' rank='20'>aller</span><span class='ykg'>行く</span>"
								+ "<span class='sny'>→動詞活用表</span></td></tr>" },
				new String[] { "2", "<td class='midasi' name='top'><span class='mid' id='2'>bon</span>",
						"<tr><td><span class='mid' rank='10'>bon</span><span class='ykg'>よい</span>"
								+ "<a onClick=\"searchItem('1')\">aller</a></td></tr>" });
		// No database argument is passed, so petit.sql must be the default. The tool also writes
		// jpgindex.utf8.html, which is read back below.
		ToolRunner r = ToolRunner.run(dir, zephyr.obunsha.petitroyal.MakeBodyHtml.class);
		assertEquals("<html><body>\n"
				+ "<dt id=\"1\"><b>*** aller</b></dt><key type=\"表記\">aller</key><key type=\"表記\">allé</key>"
				+ "<dd><conju>V012</conju><tr><td><span class='mid' rank='20'></span><span class='ykg'>行く</span>"
				+ "<span class='sny'>→動詞活用表</span>　<jpgref id=\"appendice-10\"/>　<jpgref id=\"appendice-11\"/></td></tr></dd>\n"
				+ "<dt id=\"2\"><b>** bon</b></dt><dd><tr><td><span class='mid' rank='10'></span><span class='ykg'>よい</span>"
				+ "<a href=\"#1\">aller</a></td></tr></dd>\n"
				+ "</body></html>\n", r.out, r.err);
		assertEquals("<html><body>\n<h1>付録</h1>\n<h2>動詞活用表</h2>\n"
				+ "<dt id=\"appendice-10\">appendice-10</dt><dd><p>●付録 動詞活用表</p>\n<p><img src=\"jpg/appendice-10.jpg\"/></p></dd>\n"
				+ "<dt id=\"appendice-11\">appendice-11</dt><dd><p>●付録 動詞活用表</p>\n<p><img src=\"jpg/appendice-11.jpg\"/></p></dd>\n"
				+ "</body></html>\n", ToolRunner.read(dir, "jpgindex.utf8.html"));
	}

	@Test
	void petitConjugationTables() throws Exception {
		db("create table conju_items(conju_id TEXT, midasi TEXT, html TEXT)", "insert into conju_items values(?,?,?)",
				new String[] { "V012", "aller", "<table id='tbl1'><caption>直説法</caption>"
						+ "<tr class=\"title_bar\"><td class=\"title\">現在</td> <td class=\"title\">半過去</td> </tr>"
						+ "<tr class=\"data\"><td>je vais<br>tu vas<br></td> <td>j'allais</td> </tr></table>" });
		// Cells split at <br> are joined with " / ", and the caption, each title and each data row
		// get their own indent level.
		assertEquals("<html><body>\n<dt id=\"V012\">aller #</dt><dd><p> </p><indent val=\"1\"><p><b>== 直説法 ==</b></p>"
				+ "<indent val=\"1\"><p>-- 現在 --</p><indent val=\"2\"><p>je vais / tu vas</p>"
				+ "<indent val=\"1\"><p>-- 半過去 --</p><indent val=\"2\"><p>j'allais</p></dd>\n</body></html>\n",
				ToolRunner.run(dir, zephyr.obunsha.petitroyal.MakeConjuHtml.class, "petit.sql").out);
	}

	@Test
	void petitSedAddsJapaneseKeysAndDropsYkg() throws Exception {
		String in = "<dt id=\"1\"><b>*** aller</b></dt><dd><p><ykg><b>行く</b>，赴く</ykg></p></dd>\n";
		// The body line is fed as UTF-8 bytes, and the argument 条件 becomes the key type. The bold
		// part of ykg becomes the key, its title gets a *, and the ykg tags are dropped.
		ToolRunner r = ToolRunner.run(dir, in.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8,
				zephyr.obunsha.petitroyal.SedBodyHtml.class, "条件");
		assertEquals("<dt id=\"1\"><b>*** aller</b></dt><key type=\"条件\" title=\"* 行く - aller\">行く</key>"
				+ "<dd><p><b>行く</b>，赴く</p></dd>\n", r.out);
	}

	/**
	 * Wraps a body in a minimal page and writes it under itempages/a in Shift_JIS.
	 */
	private void item(String name, String body) throws Exception {
		ToolRunner.write(dir, "itempages/a/" + name, "<html><head><title>t</title></head>\n" + body + "\n</body>\n</html>\n",
				ToolRunner.SJIS);
	}

	@Test
	void royalItemPagesBecomeRoyalXmlAndBadItemsGoAside() throws Exception {
		// The _head file's openVerbTable id becomes conju A0001, # in the phonetic spans is
		// expected as ɛ, and p.10 gets a jpgref to appendice-10 from pdfindex.txt.
		item("a-00001.htm", "<body onLoad=\"init('A-00001')\">\n<table><tr><td><span class=\"midasi\">abb&eacute;</span><span class=\"phonetic_inLine\">b#</span>\n"
				+ "<span class=\"hatuon\">a-b#</span> <span class=\"yaku\">修道院長 &eacute;</span>\n"
				+ "<span class=\"jump\" onClick=\"openPDF('x.pdf','APPENDIX')\">p.10 活用表</span></td></tr></table>");
		ToolRunner.write(dir, "itempages/a/a-00001_head.htm", "<input type=\"button\" value=\"活用表\" onClick=\"openVerbTable('A0001')\">\n",
				ToolRunner.SJIS);
		// This item has an unclosed <b>. It is left out of the XML, with an empty line in its
		// place, and written to erritems.txt.
		item("a-00002.htm", "<body onLoad=\"init('A-00002')\">\n<span class=\"midasi\">ab&icirc;me</span><b>broken");
		item("a-00003.htm", "<body onLoad=\"init('A-00003')\">\n<span class=\"midasi\">abord</span>");
		ToolRunner r = ToolRunner.run(dir, zephyr.obunsha.royalfrjp.MakeBodyHtml.class, "itempages/a");
		assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [\n"
				+ "<!ENTITY % ISOCommon PUBLIC \"-//ISO//ISO Common//EN\" \"dtd/ISOCommon.dtd\" >\n%ISOCommon;\n]>\n<royal>\n"
				+ "<dt id=\"A-00001\">abb&eacute;</dt><conju>A0001</conju><body onLoad=\"init('A-00001')\">"
				+ "<table><tr><td><span class=\"midasi\">abb&eacute;</span><span class=\"phonetic_inLine\">bɛ</span><span class=\"hatuon\">a-bɛ</span> "
				+ "<span class=\"yaku\">修道院長 &eacute;</span><span class=\"jump\" onClick=\"openPDF('x.pdf','APPENDIX')\">"
				+ "p.10 活用表 <jpgref id=\"appendice-10\"/></span></td></tr></table></body>\n"
				+ "\n"
				+ "<dt id=\"A-00003\">abord</dt><body onLoad=\"init('A-00003')\"><span class=\"midasi\">abord</span></body>\n"
				+ "</royal>\n", r.out, r.err);
		assertTrue(ToolRunner.read(dir, "erritems.txt").contains("<dt id=\"A-00002\">ab&icirc;me</dt>\n"
				+ "<body onLoad=\"init('A-00002')\"><span class=\"midasi\">ab&icirc;me</span><b>broken</body>"));
	}

	@Test
	void royalSedLinksJumpsAndKeysYakugo() throws Exception {
		// ((古)) is expected as 《古》. The yakugo text becomes a key and loses its tag, and
		// jump('D-2','') becomes a #D-2 link.
		String in = "<dt id=\"A-1\">abbé</dt><dd><p>((古)) <yakugo>修道院長</yakugo> "
				+ "<jump onClick=\"jump('D-2','')\">def</jump></p></dd>\n";
		ToolRunner r = ToolRunner.run(dir, in.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8,
				zephyr.obunsha.royalfrjp.SedBodyHtml.class);
		assertEquals("<dt id=\"A-1\">abbé</dt><key type=\"表記\" title=\"修道院長 - abbé\">修道院長</key>"
				+ "<dd><p>《古》 修道院長 <a href=\"#D-2\">def</a></p></dd>\n", r.out);
	}
}
