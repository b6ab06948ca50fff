/*
 * Builds a file holding one index page at a fixed offset and checks the headword dump printed for
 * it.
 */
package zephyr.ms.bookshelf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class DumpHeadwordsTest {
	@TempDir
	Path dir;

	@Test
	void dumpsTheHeadwordsOfTheIndexPage() throws Exception {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		page.write("辞書".getBytes(ToolRunner.SJIS));
		// The bytes after each text's 0 appear in the expected output in reverse order: 2, 0 as
		// 0002 and 0x10 to 0x40 as 40302010.
		page.write(new byte[] { 0, 2, 0, 0x10, 0x20, 0x30, 0x40 });
		page.write("word".getBytes(ToolRunner.SJIS));
		page.write(new byte[] { 0, 10, 0, 1, 0, 0, 0 });
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve("BS98JL.M20").toFile(), "rw")) {
			// The file ends 2048 bytes after the page, so the next page, 0xE27DEB9 + 0x800 =
			// 0xE27E6B9, is printed with no entries.
			f.setLength(0xE27DEB9 + 2048);
			f.seek(0xE27DEB9);
			f.write(page.toByteArray());
		}
		ToolRunner r = ToolRunner.run(dir, DumpHeadwords.class);
		assertEquals("page 0 offset=0xE27DEB9\n0\t辞書\t0002 40302010\n1\tword\t000A 00000001\n"
				+ "page 1 offset=0xE27E6B9\n", r.out, r.err);
	}
}
