/*
 * Builds binary and tab-separated dictionary data, writes it into a temporary directory, and runs
 * the version 1 and version 2 HTML converters, checking exit code 0 and the whole output. The
 * bytes, field and list helpers append to one shared buffer and return this, so records chain.
 * save writes the buffer to a file and then empties it, so each file must be saved before the next
 * one is built.
 */
package zephyr.kagakudoujin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class KagakuEigoTest {
	@TempDir
	Path dir;

	/**
	 * Buffer for the file being built; only save empties it.
	 */
	private final ByteArrayOutputStream dat = new ByteArrayOutputStream();

	/**
	 * Each int is written as one byte, keeping only its low 8 bits, as ByteArrayOutputStream.write
	 * does.
	 */
	private KagakuEigoTest bytes(int... bs) {
		for (int b : bs)
			dat.write(b);
		return this;
	}

	/** 2バイトの区切り、長さ1バイト、Windows-31J の文字列 */
	private KagakuEigoTest field(int a, int b, String s) {
		// The length byte counts Shift_JIS bytes, not characters, so the string must stay within
		// 255 bytes; ベンゼン，芳香族 is 8 characters but 16 bytes.
		byte[] t = s.getBytes(ToolRunner.SJIS);
		bytes(a, b, t.length);
		dat.writeBytes(t);
		return this;
	}

	private void save(String name) throws Exception {
		Files.write(dir.resolve(name), dat.toByteArray());
		dat.reset();
	}

	private String run(Class<?> tool, String... args) throws Exception {
		// Passes no input bytes and the SJIS charset, and fails with the captured error text
		// unless the exit code is 0.
		ToolRunner r = ToolRunner.run(dir, null, ToolRunner.SJIS, tool, args);
		assertEquals(0, r.exitCode, r.err);
		return r.out;
	}

	@Test
	void v1EnglishJapaneseWithKeysAndVoice() throws Exception {
		// Each record starts 1, 7, 5. Field 6's id is expected as voice/S0001.WAV, and field 7's
		// b.wav appears nowhere in the output.
		bytes(1, 7, 5).field(3, 6, "benzene").field(4, 6, "ベンゼン，芳香族").field(6, 6, "S0001").field(7, 6, "b.wav");
		// The expected output adds a key acid, with the bracketed [s] dropped.
		bytes(1, 7, 5).field(3, 6, "acid[s]").field(4, 6, "酸").field(6, 6, "S0002").field(7, 6, "a.wav");
		// A record with only its English field gives no entry in the expected output.
		bytes(1, 7, 5).field(3, 6, "none");
		String longJp = "とても長い訳語".repeat(10);
		// longJp is 70 full-width characters, 140 Shift_JIS bytes, so its length goes in as 140
		// followed by three zero bytes rather than field's single length byte.
		bytes(1, 7, 5).field(3, 6, "long").bytes(4, 6, longJp.length() * 2, 0, 0, 0);
		dat.writeBytes(longJp.getBytes(ToolRunner.SJIS));
		save("ej.dat");
		assertEquals("<html><body>\n"
				+ "<dt>benzene</dt><key type=\"かな\" title=\"ベンゼン - benzene\">べんぜん</key>"
				+ "<key type=\"表記\" title=\"芳香族 - benzene\">芳香族</key>"
				+ "<dd><a href=\"voice/S0001.WAV\">発音</a><p>ベンゼン，芳香族</p></dd>\n"
				+ "<dt>acid[s]</dt><key type=\"表記\">acid</key><key type=\"表記\" title=\"酸 - acid[s]\">酸</key>"
				+ "<dd><a href=\"voice/S0002.WAV\">発音</a><p>酸</p></dd>\n"
				+ "<dt>long</dt><key type=\"表記\" title=\"" + longJp + " - long\">" + longJp + "</key><dd><p>" + longJp + "</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo.MakeEJHtml.class, "ej.dat", "jpenkey", "wav"));
	}

	@Test
	void v1JapaneseEnglishWithLabelAndOverlongEnglish() throws Exception {
		bytes(1, 7, 5).field(3, 6, "酸素").field(4, 6, "oxygen").field(5, 6, "化学");
		String longEn = "a very long english explanation ".repeat(5);
		// The phrase is 32 ASCII characters, so 5 repeats give 160 bytes, written as 160, 0, 0, 0.
		bytes(1, 7, 5).field(3, 6, "長い").bytes(4, 6, longEn.length(), 0, 0, 0);
		dat.writeBytes(longEn.getBytes(ToolRunner.SJIS));
		// The label field 物理 comes after the raw bytes and shows as 【物理】 after the headword.
		field(5, 6, "物理").save("je.dat");
		assertEquals("<html><body>\n"
				+ "<dt>酸素【化学】</dt><dd><p>oxygen</p></dd>\n"
				+ "<dt>長い【物理】</dt><dd><p>" + longEn + "</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo.MakeJEHtml.class, "je.dat"));
	}

	/**
	 * Writes a marker byte, 0xFF, the word count and three zeros, then each word as a length byte,
	 * its bytes and a 0. For example, list(6, "oxidize", "oxide") gives 6, 0xFF, 2, 0, 0, 0, then
	 * 7, oxidize, 0, 5, oxide, 0.
	 */
	private KagakuEigoTest list(int a, String... words) {
		bytes(a, 0xFF, words.length, 0, 0, 0);
		for (String w : words) {
			byte[] t = w.getBytes(ToolRunner.SJIS);
			bytes(t.length);
			dat.writeBytes(t);
			bytes(0);
		}
		return this;
	}

	@Test
	void v1KatuyouJoinsValuesListsAndRelatedEntries() throws Exception {
		// Records start 1, 7, 4 and four ASCII digits. Field 8's 還元 is expected as a link to id 1,
		// and lists 6 and 7 as the numbered 英 and 和 lines.
		bytes(1, 7, 4).bytes('0', '0', '1', '2').field(2, 6, "さんか").field(3, 6, "酸化").bytes(0, 0).field(6, 6, "oxidation")
				.list(6, "oxidize", "oxide").list(7, "酸化する", "酸化物").field(8, 6, "還元");
		bytes(1, 7, 4).bytes('0', '0', '3', '4').field(2, 6, "かんげん").field(3, 6, "還元").bytes(0, 0).field(6, 6, "reduction");
		bytes(1, 7, 4).bytes('0', '0', '5', '6').field(3, 6, "水").bytes(0, 0).field(6, 6, "water");
		save("k.dat");
		// k.dat is already saved, so v.dat starts with 0x1200 (4608) zero bytes before its one
		// value record.
		dat.write(new byte[0x1200], 0, 0x1200);
		// The value record's digits 1, 2 match the end of the 0012 record, and the expected output
		// shows the 用法 lines only under 酸化.
		bytes(1, 8, 2, '1', '2', 0, 0, 0, 0, 0, 0);
		// The expected output splits this value at 〔用法〕 into a bold heading and at ／ into one "- "
		// line per sentence.
		byte[] value = "〔用法〕 The iron is oxidized.／Oxidize it.".getBytes(ToolRunner.SJIS);
		bytes(0, value.length);
		dat.writeBytes(value);
		save("v.dat");
		// Line breaks inside dd are expected as the platform separator, so the expectation uses it
		// too.
		String br = System.lineSeparator();
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">*酸化【さんか】</dt><dd>" + br + "<p>* oxidation</p>" + br + "<p><b>〔用法〕</b></p>"
				+ br + "<p>- The iron is oxidized.</p>" + br + "<p>- Oxidize it.</p>"
				+ br + "<p><b>英</b> - 1. oxidize，2. oxide</p>" + br + "<p><b>和</b> - 1. 酸化する，2. 酸化物</p>"
				+ br + "<p><b>関連</b> - <a href=\"#1\">還元</a></p></dd>\n"
				+ "<dt id=\"1\">*還元【かんげん】</dt><dd>" + br + "<p>* reduction</p></dd>\n"
				+ "<dt id=\"2\">*水</dt><dd>" + br + "<p>* water</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo.MakeKatuyouHtml.class, "k.dat", "v.dat"));
	}

	@Test
	void v2EnglishJapaneseReadsEveryEiwaFile() throws Exception {
		// other.txt's row is missing from the output, so only the eiwa_ files are read. The ･ is
		// removed in the title and key, and an empty last column gives no voice link.
		ToolRunner.write(dir, "txt/eiwa_a.txt", "1\tx\tx\tben･zene\tベンゼン\tB01\n", ToolRunner.SJIS);
		ToolRunner.write(dir, "txt/eiwa_b.txt", "2\tx\tx\tacid\t酸\t\n", ToolRunner.SJIS);
		ToolRunner.write(dir, "txt/other.txt", "3\tx\tx\tskip\tとばす\t\n", ToolRunner.SJIS);
		assertEquals("<html><body>\n"
				+ "<dt title=\"benzene\">ben･zene</dt><key type=\"かな\" title=\"ベンゼン - benzene\">べんぜん</key>"
				+ "<dd><a href=\"wav/B01.WAV\">発音</a><p>ベンゼン</p></dd>\n"
				+ "<dt title=\"acid\">acid</dt><key type=\"表記\" title=\"酸 - acid\">酸</key><dd><p>酸</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo2.MakeEJHtml.class, "txt", "jpenkey", "wav"));
	}

	@Test
	void v2JapaneseEnglish() throws Exception {
		ToolRunner.write(dir, "WAEI.txt", "1\tx\t酸素\toxygen\tさんそ\n2\tx\t水素\thydrogen\tすいそ\n", ToolRunner.SJIS);
		assertEquals("<html><body>\n"
				+ "<dt>酸素【さんそ】</dt><key type=\"表記\" title=\"oxygen - 酸素\">oxygen</key><dd><p>oxygen</p></dd>\n"
				+ "<dt>水素【すいそ】</dt><key type=\"表記\" title=\"hydrogen - 水素\">hydrogen</key><dd><p>hydrogen</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo2.MakeJEHtml.class, "WAEI.txt", "enjpkey"));
	}

	@Test
	void v2KatuyouLinksRelatedRows() throws Exception {
		// The fifth column names a related headword, and each row links to the other by its
		// zero-based id, 0 and 1.
		ToolRunner.write(dir, "katuyou_new.txt",
				"1\t酸化\tさんか\t〔用法〕 It is oxidized.\t還元\t\t\t\t\toxidize，oxide\t酸化する，酸化物\n"
				+ "2\t還元\tかんげん\t\t酸化\t\t\t\t\t\t\n", ToolRunner.SJIS);
		String br = System.lineSeparator();
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">*酸化【さんか】</dt><key type=\"表記\" title=\"*oxidize - 酸化する\">oxidize</key>"
				+ "<key type=\"表記\" title=\"*oxide - 酸化物\">oxide</key><dd>"
				+ br + "<p><b>〔用法〕</b></p>" + br + "<p>- It is oxidized.</p>"
				+ br + "<p><b>英</b> - 1. oxidize，2. oxide</p>" + br + "<p><b>和</b> - 1. 酸化する，2. 酸化物</p>"
				+ br + "<p><b>関連</b> - <a href=\"#1\">還元</a></p></dd>\n"
				+ "<dt id=\"1\">*還元【かんげん】</dt><dd>" + br + "<p><b>関連</b> - <a href=\"#0\">酸化</a></p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo2.MakeKatuyouHtml.class, "katuyou_new.txt", "k_enjpkey"));
	}

	@Test
	void v2RyakugoWithImages() throws Exception {
		// DNA's fifth column yields two images numbered mol0 and mol1, and its sixth column one
		// jpg. ATP's dum and empty sixth column give no images.
		ToolRunner.write(dir, "RYAKUGO.txt", "1\tDNA\tデオキシリボ核酸\tdeoxyribonucleic acid\tdna\tdnaimg\n"
				+ "2\tATP\tアデノシン三リン酸\tadenosine triphosphate\tdum\t\n", ToolRunner.SJIS);
		assertEquals("<html><body>\n"
				+ "<dt>*DNA</dt><dd><p>デオキシリボ核酸</p><p><img src=\"jpg/dnaimg.jpg\"/></p>"
				+ "<p><img src=\"moljpg/dna.mol0.jpg\"/> <img src=\"moljpg/dna.mol1.jpg\"/></p></dd>\n"
				+ "<dt>*ATP</dt><dd><p>アデノシン三リン酸</p></dd>\n"
				+ "</body></html>\n", run(zephyr.kagakudoujin.kagakueigo2.MakeRyakugoHtml.class, "RYAKUGO.txt", "gif", "mol"));
	}
}
