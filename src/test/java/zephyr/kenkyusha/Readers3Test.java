/*
 * Runs the tools of one dictionary conversion in a temporary directory: a gaiji table printer, the
 * body converter, an example-sentence index built from body HTML, a binary gaiji file reader, and
 * two sample programs. One tool's output is reused as another's input, since the printed gaiji
 * table is written back as GaijiMap.xml before the body converter runs.
 */
package zephyr.kenkyusha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.kenkyusha.readers3.Lemmatizer;
import zephyr.kenkyusha.readers3.LogophileGaijiLoader;
import zephyr.kenkyusha.readers3.MakeBodyHtml;
import zephyr.kenkyusha.readers3.MakeYoureiHtml;
import zephyr.kenkyusha.readers3.MeCabTest;
import zephyr.kenkyusha.readers3.R3Gaiji;
import zephyr.test.ToolRunner;

class Readers3Test {
	@TempDir
	Path dir;

	@Test
	void r3GaijiPrintsItsTableAsGaijiMap() throws Exception {
		String out = ToolRunner.run(dir, R3Gaiji.class).out;
		// A121 is expected at U+E000 and A128 at U+007E.
		assertTrue(out.startsWith("<gaijiMap unicode=\"#xE000\" ebcode=\"A121\" alt=\"\" />\n"), out);
		assertTrue(out.contains("<gaijiMap unicode=\"#x007E\" ebcode=\"A128\" alt=\"\" />\n"), out);
		// The output ends in one newline, so split leaves no empty last piece and 1500 pieces mean
		// 1500 map lines.
		assertEquals(1500, out.split("\n").length);
	}

	@Test
	void bodyHtmlWithLinksExamplesIdiomsExtraKeysAndBlankSpecials() throws Exception {
		// Gaiji.xml gives A121 an empty fontData.
		ToolRunner.write(dir, "GaijiMap.xml", ToolRunner.run(dir, R3Gaiji.class).out, ToolRunner.SJIS);
		ToolRunner.write(dir, "Gaiji.xml", "<fontData ebcode=\"A121\">\n\n</fontData>\n", ToolRunner.SJIS);
		// The # line adds no key. kind, ness, kindness adds the key kindness to kind, shown in its
		// title as kindness ＜kind＞.
		ToolRunner.write(dir, "extrakeys.txt", "# extra\nkind\tness\tkindness\n");
		ToolRunner.write(dir, "r3.txt", "HEAD\nHEAD\n"
				+ "[1:000]<1F09><0001><1F41><0160>kind<1F61>\n"
				+ "[1:010]<1F09><0104>親切な<B926>\n"
				+ "[1:020]<1F09><0008>a kind man<1F09><0009>親切な人\n"
				+ "[1:030]<1F09><0101>-ness\n"
				+ "[1:040]<1F09><0106>kind of<1F09><0107>いくぶん\n"
				+ "[1:050]<1F09><0104><1F42>→nice<1F62>[00000002:0000]\n"
				+ "[2:000]<1F09><0001><1F41><0160>nice<1F61>\n"
				+ "[2:010]<1F09><0104>すてきな\n", ToolRunner.SJIS);
		// The link target [00000002:0000] is expected as #2000, and only nice, the linked entry,
		// gets an id.
		ToolRunner r = ToolRunner.run(dir, MakeBodyHtml.class, "r3.txt");
		String br = System.lineSeparator();
		assertEquals("<html><body>\n"
				+ "<dt>kind</dt><key title=\"kindness ＜kind＞\">kindness</key><dd>" + br + "<p>親切な</p>" + br
				+ "<p>　- <exmp/>a kind man　<exmpjp/>親切な人</p>" + br + "<p><subkey/>-ness</p>" + br
				+ "<p><idiom/>kind of</p>" + br + "<p>　<idiomjp/>いくぶん</p>" + br
				+ "<p><a href=\"#2000\">→nice</a></p></dd>\n"
				+ "<dt id=\"2000\">nice</dt><dd>" + br + "<p>すてきな</p></dd>\n</body></html>\n", r.out, r.err);

		// 1000 字を超える項目の ► 小見出しの id はその項目の位置から
		String pad = "x".repeat(1000);
		// go's entry [1:000] gives 1000 and run's [2:000] gives 2000. After 1000 padding
		// characters, the second ► subheading of each is expected as .2 after that number.
		ToolRunner.write(dir, "r3.txt", "HEAD\nHEAD\n"
				+ "[1:000]<1F09><0001><1F41><0160>go<1F61>\n"
				+ "[1:010]<1F09><0104>" + pad + "<B939><B924>go on<B925>続ける<B939><B924>go out<B925>出る\n"
				+ "[2:000]<1F09><0001><1F41><0160>run<1F61>\n"
				+ "[2:010]<1F09><0104>" + pad + "<B939><B924>run on<B925>続く<B939><B924>run out<B925>尽きる\n", ToolRunner.SJIS);
		r = ToolRunner.run(dir, MakeBodyHtml.class, "r3.txt");
		assertTrue(r.out.contains("<p id=\"1000.2\">►<i>go out</i>") && r.out.contains("<p id=\"2000.2\">►<i>run out</i>"), r.out);
	}

	@Test
	void youreiIndexGroupsExamplesByEnglishAndJapaneseWordPairs() throws Exception {
		// The first two examples share both kind man and 親切な, so each pair heading lists both
		// examples with count 2.
		ToolRunner.write(dir, "body.html", "<dt id=\"1\">kind</dt><dd>\n<p>　- a <a href=\"#2\">kind</a> man　親切な人</p>\n</dd>\n"
				+ "<dt id=\"2\">nice</dt><dd>\n<p>　- the kind man here　親切な人です</p>\n</dd>\n"
				+ "<dt id=\"3\">shop</dt><dd>\n<p>　- she pled and was in a small shop</p>\n</dd>\n", ToolRunner.SJIS);
		ToolRunner r = ToolRunner.run(dir, MakeYoureiHtml.class, "body.html");
		// Links in examples are expected to be rewritten into body.html, and each example is
		// prefixed by its entry's headword in brackets.
		String both = "<p>[kind] a <a href=\"body.html#2\">kind</a> man　親切な人</p>\n<p>[nice] the kind man here　親切な人です</p>\n</dd>\n";
		assertTrue(r.out.contains("<dt title=\"■ kind man 2\">■ kind man</dt><dd>2\n" + both), r.out);
		assertTrue(r.out.contains("<dt title=\"■ 親切な 2\">■ 親切な</dt><dd>2\n" + both), r.out);
		// here occurs only in nice's sentence, which gives count 1.
		assertTrue(r.out.contains("<dt title=\"■ here 1\">■ here</dt><dd>1\n<p>[nice]"), r.out);
		// 不規則動詞表の原形は注記なし、(a) は省いた形と入れた形、注記やタグは変化形にならない
		assertTrue(r.out.contains("<dt title=\"■ she plead 1\">") && r.out.contains("<dt title=\"■ and be 1\">")
				&& r.out.contains("<dt title=\"■ a small 1\">") && !r.out.contains("plead small"), r.out);
	}

	@Test
	void logophileGaijiLoaderPrintsEveryRecordOfBothFiles() throws Exception {
		// The second file is written from the same buffer after more bytes are appended, so it
		// holds the first file's record plus one more. The first record is therefore printed
		// twice.
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.writeBytes(new byte[] { 0, 0, 2, (byte) 0xC3, (byte) 0xA9, 0x21, (byte) 0xA1 });
		Files.write(dir.resolve("r3.hgai"), h.toByteArray());
		h.writeBytes(new byte[] { 0, 0, 3, (byte) 0xE2, (byte) 0x80, (byte) 0xA0, 0x22, (byte) 0xB1 });
		Files.write(dir.resolve("r3.zgai"), h.toByteArray());
		assertEquals("A121\té\nA121\té\nB122\t†\n", ToolRunner.run(dir, LogophileGaijiLoader.class).out);
	}

	@Test
	void lemmatizerAndMeCabTestPrintTheirSamples() throws Exception {
		// better reaches good through the exception list. gone is expected to give go even though
		// neither file lists go.
		ToolRunner.write(dir, "wordnet-lemma.txt", "cat\nwalk\nfast\n");
		ToolRunner.write(dir, "wordnet-exc.txt", "better good\n");
		String out = ToolRunner.run(dir, Lemmatizer.class).out;
		assertTrue(out.contains("walking\t[walk]\n") && out.contains("Cats\t[cat]\n") && out.contains("gone\t[go]\n")
				&& out.contains("better\t[good]\n") && out.contains("faster\t[fast]\n"), out);
		out = ToolRunner.run(dir, MeCabTest.class).out;
		assertTrue(out.startsWith("MeCab version kuromoji-ipadic stand-in\n本日\t名詞,副詞可能"), out);
		assertTrue(out.contains("EOS\n\n\"\"\tBOS/EOS,*,*,*,*,*,*,*,*\n\"本日\"\t名詞") && out.endsWith("\"。\"\t記号,句点,*,*,*,*,。,。,。\n"), out);
	}
}
