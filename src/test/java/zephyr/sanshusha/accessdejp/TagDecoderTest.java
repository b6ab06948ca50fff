/*
 * Writes a short byte record to a file and checks the text TagDecoder prints for it when run in a
 * child JVM.
 */
package zephyr.sanshusha.accessdejp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class TagDecoderTest {
	@TempDir
	Path dir;

	@Test
	void decodesTagsAndFullWidthRuns() throws Exception {
		int[] in = { 0x41, 0xE1, 0x42, 0x31, 0x42, 0xE1, 0x42, 0x30, 0xE1, 0x46, 0x38, 0x30, 0x88, 0x9F, 0xE1, 0x46,
				0x30, 0x30 };
		// Values above 0x7F do not fit a Java byte literal, so they are kept as ints and narrowed
		// one by one.
		byte[] bytes = new byte[in.length];
		for (int i = 0; i < in.length; i++)
			bytes[i] = (byte) in[i];
		Files.write(dir.resolve("rec.bin"), bytes);
		assertEquals("A<b>B</b>亜\n", ToolRunner.run(dir, TagDecoder.class, "rec.bin").out);
	}
}
