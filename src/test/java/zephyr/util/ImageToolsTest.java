/*
 * Checks the image tools by running each in a child JVM over inputs made with Images: PDFs with
 * filled boxes, or bitmaps with black rectangles. Most tests compare sorted file names in an
 * output folder, image sizes or ink counts. A split into two columns is judged by splitOneToThree,
 * so each input puts one unit of ink before the dividing line and three after it. Each test starts
 * from its own empty temporary folder.
 */
package zephyr.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zephyr.test.Images.box;
import static zephyr.test.Images.ink;
import static zephyr.test.Images.read;
import static zephyr.test.Images.splitOneToThree;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zephyr.obunsha.petitroyal.PrefacePDF2Jpeg;
import zephyr.omup.grgoi.PDF2BMP;
import zephyr.taishukan.daikanwa.FontCheck;
import zephyr.taishukan.daikanwa.MakeBMPPageIndex;
import zephyr.taishukan.daikanwa.MakeCharImages;
import zephyr.taishukan.daikanwa.PDF2BMPPage;
import zephyr.taishukan.daikanwa.SVG2BMP;
import zephyr.taishukan.kangorin.MakeGaiji;
import zephyr.taishukan.kangorin.MakeImages;
import zephyr.test.Images;
import zephyr.test.ToolRunner;

class ImageToolsTest {
	@TempDir
	Path dir;

	/**
	 * File.list returns names in no fixed order, so they are sorted before comparison. For a
	 * missing folder it returns null, and sorting then throws.
	 */
	private static String[] list(Path d) {
		String[] names = d.toFile().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	void pdf2MonoGifWritesOneBitImagePerPageNamedByIndex() throws Exception {
		Images.pdf(dir.resolve("a.pdf"), 3, (p, cs) -> box(cs, 20, 20, 50, 50));
		// At 50 dpi an A4 page is 210 / 25.4 * 50 = 413.4 pixels wide, hence 413. The file has
		// three pages, and two images are written, named with prefix p and numbered from 0.
		ToolRunner r = ToolRunner.run(dir, PDF2MonoGIF.class, "a.pdf", "out", "50", "2", "9", "p", "0");
		assertEquals(0, r.exitCode, r.err);
		assertArrayEquals(new String[] { "p0.gif", "p1.gif" }, list(dir.resolve("out")));
		BufferedImage gif = read(dir, "out/p0.gif");
		assertEquals(1, gif.getColorModel().getPixelSize());
		assertEquals(413, gif.getWidth());
		// A 50 mm box at 50 dpi is about 98 pixels square, so more than 90 x 90 dark pixels means
		// it survived.
		assertTrue(ink(gif) > 90 * 90, "the box is kept");
	}

	@Test
	void pdf2MonoBmpDualSplitsAtTheCentreRule() throws Exception {
		Images.pdf(dir.resolve("a.pdf"), 1, (p, cs) -> {
			// A rule across the top and a vertical rule at 105 mm, the page centre. The right box
			// is 40 x 60 mm against 40 x 20 mm on the left, three times the area.
			box(cs, 10, 20, 190, 0.3);
			box(cs, 105, 20, 0.3, 260);
			box(cs, 30, 60, 40, 20);
			box(cs, 130, 60, 40, 60);
		});
		ToolRunner.run(dir, PDF2MonoBMPDual.class, "a.pdf", "out", "100", "1", "1", "x");
		// The single page gives two halves, with suffixes a and b.
		assertArrayEquals(new String[] { "x1a.bmp", "x1b.bmp" }, list(dir.resolve("out")));
		assertTrue(splitOneToThree(read(dir, "out/x1a.bmp"), read(dir, "out/x1b.bmp")));

		// line.centerOdd (mm) is found at the page's own dpi
		Images.pdf(dir.resolve("c.pdf"), 1, (p, cs) -> {
			box(cs, 10, 20, 190, 0.3);
			// The vertical rule moves to 60 mm and the boxes keep the 1 to 3 ratio around it, so a
			// split at the page centre would fail the check.
			box(cs, 60, 20, 0.3, 260);
			box(cs, 15, 60, 30, 20);
			box(cs, 100, 60, 30, 60);
		});
		ToolRunner r = ToolRunner.runWith(dir, "-Dline.centerOdd=60", PDF2MonoBMPDual.class, "c.pdf", "c", "100", "1", "1", "y");
		assertTrue(splitOneToThree(read(dir, "c/y1a.bmp"), read(dir, "c/y1b.bmp")), r.err);
	}

	@Test
	void grgoiPdf2BmpSplitsBodyPagesAtTheGutterAndNamesFrontPages() throws Exception {
		// The gap between the two boxes lies from 95 to 115 mm, and the right box has three times
		// the height.
		Images.pdf(dir.resolve("g.pdf"), 20, (p, cs) -> {
			box(cs, 20, 30, 75, 20);
			box(cs, 115, 30, 75, 60);
		});
		ToolRunner r = ToolRunner.run(dir, PDF2BMP.class, "g.pdf", "60", "2", "20");
		assertEquals(0, r.exitCode, r.err);
		Path p = dir.resolve("p");
		// The first pages get an h prefix, page 18 is written whole by number, and page 19 is
		// split into a and b halves.
		assertTrue(Files.exists(p.resolve("h1.bmp")), Arrays.toString(list(p)));
		assertTrue(Files.exists(p.resolve("18.bmp")));
		assertTrue(splitOneToThree(read(p, "19a.bmp"), read(p, "19b.bmp")));
	}

	@Test
	void prefacePdf2JpegSplitsDoublePagesIntoTheirNames() throws Exception {
		Images.pdf(dir.resolve("pre.pdf"), 4, (p, cs) -> {
			box(cs, 20, 30, 60, 60);
			box(cs, 130, 30, 60, 60);
		});
		ToolRunner r = ToolRunner.run(dir, PrefacePDF2Jpeg.class, "pre.pdf", "jpg", "40", "1", "preface-");
		assertEquals(0, r.exitCode, r.err);
		assertArrayEquals(new String[] { "preface-1.jpg", "preface-2.jpg", "usage-1.jpg", "usage-2.jpg",
				"usage-3.jpg", "usage-4.jpg" }, list(dir.resolve("jpg")));
		// usage-1 must be less than half as wide as preface-1, which holds only if the usage
		// images are split halves.
		assertTrue(read(dir, "jpg/usage-1.jpg").getWidth() < read(dir, "jpg/preface-1.jpg").getWidth() / 2);
	}

	@Test
	void pdf2BmpPageNamesPagesInDecimalForThePageIndex() throws Exception {
		Images.pdf(dir.resolve("v.pdf"), 11, (p, cs) -> box(cs, 20, 20, 10, 10));
		ToolRunner.run(dir, PDF2BMPPage.class, "v.pdf", "p/2", "0", "10", "20");
		// Eleven images appear and one is 0010.bmp, so names are zero-padded decimal.
		assertEquals(11, list(dir.resolve("p/2")).length);
		assertTrue(Files.exists(dir.resolve("p/2/0010.bmp")));
		ToolRunner r = ToolRunner.run(dir, MakeBMPPageIndex.class, "p", "1", "2");
		assertEquals(0, r.exitCode, r.err);
		assertTrue(r.out.startsWith("<html><body>\n<h1>第2巻</h1>\n"), r.out);
		// Page 10 of volume 2 also carries its running number 1092 as a second key.
		assertTrue(r.out.contains("<dt noindex=\"1\">2.10 (=1092)</dt><key>2.10</key><key>1092</key>"
				+ "<dd><p><img src=\"p/2/0010.bmp\"/></p></dd>\n"), r.out);
	}

	/** 2段組のページ: 中央の縦線、左に 1、右に 3 のインク */
	private static BufferedImage twoColumnPage() {
		// The 3-pixel rule spans x 890 to 892. The left box is 300 x 100 and the right box 300 x
		// 300.
		return Images.page(1800, 1200, new int[] { 890, 50, 3, 1100 }, new int[] { 300, 300, 300, 100 },
				new int[] { 1200, 300, 300, 300 });
	}

	@Test
	void oxfordMakePagesSplitsColumnsAtTheRule() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		ImageIO.write(twoColumnPage(), "bmp", dir.resolve("in/7.bmp").toFile());
		ToolRunner.run(dir, zephyr.oxford.ml.MakePages.class, "in", "out");
		// The input here is 7.bmp and in the next test 0001.bmp, yet both tools must name their
		// halves 1a and 1b.
		assertTrue(splitOneToThree(read(dir, "out/1a.bmp"), read(dir, "out/1b.bmp")));
	}

	@Test
	void baillyMakePagesSplitsColumnsAtTheRule() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		ImageIO.write(twoColumnPage(), "bmp", dir.resolve("in/0001.bmp").toFile());
		ToolRunner.run(dir, zephyr.hachette.bailly.abr.MakePages.class, "in", "out");
		assertTrue(splitOneToThree(read(dir, "out/1a.bmp"), read(dir, "out/1b.bmp")));
	}

	@Test
	void trimBmpCutsTheWhiteBorderAndRotateBmpTurnsTheImage() throws Exception {
		ImageIO.write(Images.page(300, 200, new int[] { 100, 50, 40, 30 }), "bmp", dir.resolve("t.bmp").toFile());
		ToolRunner.run(dir, TrimBMP.class, ".");
		BufferedImage t = read(dir, "t.bmp");
		// The 40 x 30 box keeps a 20-pixel white margin on each side, giving 80 x 70. The ink
		// count shows the box itself was not cut.
		assertEquals(40 + 2 * 20, t.getWidth());
		assertEquals(30 + 2 * 20, t.getHeight());
		assertEquals(40 * 30, ink(t));

		ImageIO.write(Images.page(30, 20, new int[] { 0, 0, 5, 5 }), "bmp", dir.resolve("r7.bmp").toFile());
		// The 30 x 20 image becomes 20 x 30, and the black corner at (0, 0) moves to (19, 0), a
		// clockwise quarter turn.
		ToolRunner.run(dir, RotateBMP.class, "r", "7", "7");
		BufferedImage rot = read(dir, "r7.bmp");
		assertEquals(20, rot.getWidth());
		assertEquals(30, rot.getHeight());
		assertEquals(0xFF000000, rot.getRGB(19, 0), "top-left corner turns to the top-right");
	}

	@Test
	void svg2BmpRendersAtTheGivenSize() throws Exception {
		// The view box is 200 units with its left half black. Rendered 32 pixels wide and high,
		// half the pixels, 16 x 32, are dark.
		ToolRunner.write(dir, "svg/D00001.0.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 200\">"
				+ "<rect x=\"0\" y=\"0\" width=\"100\" height=\"200\" fill=\"black\"/></svg>");
		ToolRunner.run(dir, SVG2BMP.class, "svg", "s", "32");
		assertArrayEquals(new String[] { "D00001.0.bmp" }, list(dir.resolve("s")));
		BufferedImage bmp = read(dir, "s/D00001.0.bmp");
		assertEquals(32, bmp.getWidth());
		assertEquals(16 * 32, ink(bmp));
	}

	@Test
	void makeCharImagesDrawsEachCharacterWithTheFont() throws Exception {
		ToolRunner.write(dir, "dkw2ucs.txt", "D00001.0 DR001 DS00 DP00001 U+04E00\nD00002.0 DR001 DS01 DP00002 U+04E01\n");
		// The font named here must be available to the child JVM. Each U+ code in the table gives
		// a five-hex-digit file name.
		ToolRunner.run(dir, MakeCharImages.class, "IPA明朝", "40", "i");
		assertArrayEquals(new String[] { "04E00.bmp", "04E01.bmp" }, list(dir.resolve("i")));
		BufferedImage one = read(dir, "i/04E00.bmp");
		assertTrue(one.getWidth() >= 40 && ink(one) > 0);

		ToolRunner r = ToolRunner.run(dir, FontCheck.class);
		assertTrue(r.out.contains("IPA P明朝\n20000"), r.out);
		// Counts the places where a line after the first begins with 2, expecting 5 x 16 = 80.
		assertEquals(5 * 16, r.out.split("\n2").length - 1);
	}

	@Test
	void makeImagesCopiesOrScalesTheEmbeddedBitmap() throws Exception {
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(Images.page(40, 20, new int[] { 0, 0, 20, 20 }), "bmp", bmp);
		ByteArrayOutputStream honmon = new ByteArrayOutputStream();
		honmon.write(new byte[16]);
		honmon.write("data".getBytes());
		int n = bmp.size();
		// The bitmap length is stored little-endian in four bytes, with the top byte written as
		// zero.
		honmon.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), 0 });
		bmp.writeTo(honmon);
		Files.write(dir.resolve("HONMON"), honmon.toByteArray());
		ToolRunner.write(dir, "kangorin.txt", "図<1F4D><0000><0000><x=0,y=0><w=0,h=0>[1:10]図1<1F6D>\n", ToolRunner.SJIS);
		ToolRunner.run(dir, MakeImages.class, "kangorin.txt", "HONMON", "g", "100");
		// At 100 the embedded bitmap is copied byte for byte. At 50 it is scaled down, 40 x 20 to
		// 20 x 10.
		assertArrayEquals(bmp.toByteArray(), Files.readAllBytes(dir.resolve("g/00000010.bmp")));
		ToolRunner.run(dir, MakeImages.class, "kangorin.txt", "HONMON", "h", "50");
		assertArrayEquals(new String[] { "00000010.bmp" }, list(dir.resolve("h")));
		BufferedImage half = read(dir, "h/00000010.bmp");
		assertEquals(20, half.getWidth());
		assertEquals(10, half.getHeight());
	}

	@Test
	void makeGaijiTurnsTransparentPngsIntoGaijiXml() throws Exception {
		// TYPE_INT_ARGB starts fully transparent, so only the top half becomes black.
		BufferedImage png = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 32; x++)
				png.setRGB(x, y, 0xFF000000);
		Files.createDirectories(dir.resolve("gaiji"));
		ImageIO.write(png, "png", dir.resolve("gaiji/A12C.png").toFile());
		ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("gaiji/A12D.png").toFile());
		ToolRunner.run(dir, MakeGaiji.class, "gaiji");
		String xml = ToolRunner.read(dir, "Gaiji.xml");
		String full = "################\n", empty = "                \n";
		// The 32 x 32 image comes out as 16 rows of 16 characters: # for the 8 rows of the black
		// half, spaces for the 8 clear rows.
		assertTrue(xml.contains("<fontData ebcode=\"A12C\" unicode=\"E000\">\n" + full.repeat(8) + empty.repeat(8)
				+ "</fontData>"), xml);
		// The 32 x 16 image is not square and must not appear in the XML.
		assertTrue(!xml.contains("A12D"), "a non-square image is skipped");
		// The kept image gets U+E000, the first private-use code, in both Gaiji.xml and
		// GaijiMap.xml.
		assertTrue(ToolRunner.read(dir, "GaijiMap.xml").contains("<gaijiMap unicode=\"#xE000\" ebcode=\"A12C\"/>"));
	}
}
