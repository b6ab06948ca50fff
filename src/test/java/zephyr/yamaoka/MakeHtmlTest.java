/*
 * Runs MakeHtml with no arguments against yakugo-words.txt. It checks that the words come out
 * sorted, each as a dt paired with a link whose query encodes the space in ad hoc as +.
 */
package zephyr.yamaoka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class MakeHtmlTest {
	@TempDir
	Path dir;

	@Test
	void sortsWordsAndEncodesThemInTheLink() throws Exception {
		ToolRunner.write(dir, "yakugo-words.txt", "zeta\nad hoc\n");
		ToolRunner r = ToolRunner.run(dir, MakeHtml.class);
		assertEquals(0, r.exitCode, r.err);
		assertEquals("<html><body>\n"
				+ "<dt>ad hoc</dt><dd>http://www.wordlist.example/yakugo/?word=ad+hoc</dd>\n"
				+ "<dt>zeta</dt><dd>http://www.wordlist.example/yakugo/?word=zeta</dd>\n"
				+ "</body></html>\n", r.out);
	}
}
