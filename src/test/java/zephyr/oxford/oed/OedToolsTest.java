/*
 * Builds a small two-file dump under d before each test and runs each OED tool on it in a child
 * JVM through ToolRunner, then checks its standard output. In the dump, each entry starts with a
 * title line and ends at a line of equals signs or at end of file. The first three tests read the
 * same three entries. The last test also writes its own data/run folders, one for each row of the
 * tool's run table.
 */
package zephyr.oxford.oed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.ToolRunner;

class OedToolsTest {
	@TempDir
	Path dir;

	@BeforeEach
	void makeDump() throws Exception {
		// The second entry's first line is not its title: the expected outputs take the abacus
		// line as the title and keep the line before it as body text.
		ToolRunner.write(dir, "d/oed-0.txt", "zebra, n.\n\n1. A striped animal.\n======\n"
				+ "Draft entry Dec. 2020\n\nabacus Obs.\n\n1. A counting frame.\n======\n");
		// This file has no closing separator, so the last entry is only ended by end of file.
		ToolRunner.write(dir, "d/oed-1.txt", "mouse, n.\n\n1. A small rodent.\n");
	}

	@Test
	void lemmaListIsSortedWithEntrySizes() throws Exception {
		ToolRunner r = ToolRunner.run(dir, MakeLemmaList.class, "d");
		// Each row is the title, then the lemma (the title cut at its comma or label), then a
		// size. Rows are sorted by lemma, so abacus from the first file comes before mouse from
		// the second.
		assertEquals("abacus Obs.\tabacus\t52\nmouse, n.\tmouse\t27\nzebra, n.\tzebra\t29\n", r.out);
		assertTrue(r.err.contains("3 lemmas"), r.err);
	}

	@Test
	void sortedBodyPutsEntriesInLemmaOrder() throws Exception {
		String out = ToolRunner.run(dir, MakeSortedBody.class, "d").out;
		// The line before the abacus title becomes a paragraph followed by two breaks, and only
		// then does the definition follow.
		assertTrue(out.startsWith("<html><body>\n<dt>abacus Obs.</dt><dd>\n<p>Draft entry Dec. 2020</p>\n<br><br>\n"
				+ "<p>1. A counting frame.</p>\n</dd>\n<dt>mouse, n.</dt>"), out);
		assertTrue(out.endsWith("<dt>zebra, n.</dt><dd>\n<p>1. A striped animal.</p>\n</dd>\n</body></html>\n"), out);
	}

	@Test
	void bodyHtmlSplitsTitleAtCommaOrShippedPostfixLabel() throws Exception {
		// The path is relative to the test's own working directory, the project root. The copy
		// puts the list into dir, the child's working folder.
		Files.copy(Path.of("settings/oxford/oed/postfix.txt"), dir.resolve("postfix.txt"));
		String out = ToolRunner.run(dir, MakeBodyHtml.class, "d").out;
		// The comma goes into the italic part. The abacus title has no comma, so its split at the
		// space relies on the label from postfix.txt.
		assertTrue(out.contains("<dt title=\"zebra, n.\">zebra</dt><dd><i>, n.</i>\n<p><b>1. </b>A striped animal.</p>\n</dd>\n"), out);
		assertTrue(out.contains("<dt title=\"abacus Obs.\">abacus</dt><dd><i> Obs.</i>\n<p>Draft entry Dec. 2020</p>\n"), out);
		assertTrue(out.contains("<dt title=\"mouse, n.\">mouse</dt>"), out);
	}

	@Test
	void sortLemmaPrintsRunsOfTheListedSizeAndTheLemmaTheyShareOnce() throws Exception {
		// LIST is private, so it is read through reflection. The test writes one folder per row,
		// with an entry titled by the row's first element.
		Field f = SortLemma.class.getDeclaredField("LIST");
		f.setAccessible(true);
		String[][] list = (String[][]) f.get(null);
		for (int i = 0; i < list.length; i++) {
			String lemmas = list[i][0] + "\n\ntext\n======\n";
			if (list[i][0].equals("F")) // F の 3121 件は次の並びの先頭 field, n. で終わる
				lemmas += "fa\n======\n".repeat(3119) + "field, n.\n======\n";
			if (list[i][0].equals("field, n."))
				lemmas += "fieldfare, n.\n\ntext\n======\n";
			ToolRunner.write(dir, "data/run" + i + "/oed-0.txt", lemmas);
		}
		ToolRunner r = ToolRunner.run(dir, SortLemma.class);
		// Only the F and field rows appear. The other rows, with one entry each, add no lines.
		// r.err is shown if the check fails.
		assertEquals("f\tF\n" + "fa\tfa\n".repeat(3119) + "field\tfield, n.\nfieldfare\tfieldfare, n.\n", r.out, r.err);
	}
}
