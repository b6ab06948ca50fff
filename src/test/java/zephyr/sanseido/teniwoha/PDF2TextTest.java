/*
 * Draws a two-page A4 PDF with PDFBox and checks what PDF2Text, run in a child JVM, prints for it.
 * The tool prints the text of each band between filled horizontal rules, with a dashed line before
 * each band. Page 2 has no rules, so its character is not printed, and the failed rule detection
 * is reported on standard error for that page only.
 */
package zephyr.sanseido.teniwoha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zephyr.test.Images.box;

import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.test.Images;
import zephyr.test.ToolRunner;

class PDF2TextTest {
	@TempDir
	Path dir;

	private static final double PAGE_MM = 297;
	/**
	 * Rule positions are fractions of the page height. Five rules make four bands.
	 */
	private static final double[] RULES = { 0.048, 0.274, 0.5, 0.724, 0.946 };

	/** x, y (mm, 上から) に1文字 */
	private static void ch(PDPageContentStream cs, double x, double y, String s) throws Exception {
		// 72 / 25.4 converts millimetres to points. PDF y runs upward, so y is measured from the
		// page height.
		float k = 72f / 25.4f;
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 10);
		cs.newLineAtOffset((float) x * k, (float) (PAGE_MM - y) * k);
		cs.showText(s);
		cs.endText();
	}

	@Test
	void printsEachBandInVerticalReadingOrder() throws Exception {
		Images.pdf(dir.resolve("t.pdf"), 2, (p, cs) -> {
			if (p == 2) {
				ch(cs, 100, 100, "Z"); // 横線のないページの文字は区画外
				return;
			}
			for (double r : RULES)
				box(cs, 10, r * PAGE_MM, 190, 0.4);
			double top = RULES[0] * PAGE_MM;
			// 右の行が先、行内は上から。上の横線に接する文字は見出し語
			ch(cs, 100, top + 20, "D");
			ch(cs, 100, top + 26, "E");
			ch(cs, 150, top + 4, "A");
			ch(cs, 150, top + 10, "B");
			ch(cs, 150, top + 16, "C");
			for (int i = 1; i < 4; i++)
				ch(cs, 150, RULES[i] * PAGE_MM + 20, Integer.toString(i + 1));
		});
		ToolRunner r = ToolRunner.run(dir, PDF2Text.class, "t.pdf", "1", "2", "100");
		String band = "-----------------------\n";
		// The first band reads ABC from the right column (x 150) before DE from the left (x 100).
		// The star mark comes first. Page 2 still prints four empty bands.
		assertEquals(band + "\n★　ABCDE\n" + band + "2\n" + band + "3\n" + band + "4\n\n\n\n"
				+ band + "\n" + band + "\n" + band + "\n" + band + "\n\n\n\n", r.out);
		assertTrue(r.err.contains("横線検出失敗：ページ2\t0"), r.err);
		assertTrue(!r.err.contains("横線検出失敗：ページ1"), r.err);
	}
}
