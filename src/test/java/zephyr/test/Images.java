/*
 * Test helpers that make images for the tools and measure the images the tools write. They cover
 * A4 PDFs drawn through a per-page callback, binary bitmaps of black boxes, and counts of dark
 * pixels used to judge column splits. Positions are given in millimetres from the top left and
 * turned into PDF points, whose origin is at the bottom left.
 */
package zephyr.test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * テスト用: PDF とビットマップを作り、インクを数える。
 */
public final class Images {
	/**
	 * Called once per page with the 1-based page number and an open stream, which pdf closes right
	 * after the call.
	 */
	public interface Drawer {
		void draw(int pageNo, PDPageContentStream cs) throws Exception;
	}

	/** A4 の PDF を pages ページ作る (pageNo は 1 始まり) */
	public static Path pdf(Path file, int pages, Drawer drawer) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					drawer.draw(i, cs);
				}
			}
			doc.save(file.toFile());
		}
		return file;
	}

	/** mm 単位の矩形 (左上原点) を塗る */
	public static void box(PDPageContentStream cs, double x, double y, double w, double h) throws Exception {
		float k = 72f / 25.4f;
		// y is flipped: the lower edge sits at page height minus (y + h) in points. For example, y
		// 20 and h 0.3 mm give 841.9 - 57.5 = 784.4.
		cs.addRect((float) x * k, PDRectangle.A4.getHeight() - (float) (y + h) * k, (float) w * k, (float) h * k);
		cs.fill();
	}

	/** 白地に黒い矩形 (ピクセル単位) を描いたビットマップ */
	public static BufferedImage page(int w, int h, int[]... boxes) {
		// A new TYPE_BYTE_BINARY image is all black, so every pixel is set white first. Each box
		// is {x, y, width, height} in pixels.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, 0xFFFFFFFF);
		for (int[] b : boxes)
			for (int y = b[1]; y < b[1] + b[3]; y++)
				for (int x = b[0]; x < b[0] + b[2]; x++)
					img.setRGB(x, y, 0xFF000000);
		return img;
	}

	public static BufferedImage read(Path dir, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		if (!f.exists())
			throw new AssertionError(name + " was not written");
		return ImageIO.read(f);
	}

	/** 黒っぽい画素の数 */
	public static int ink(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFF) < 128 && (img.getRGB(x, y) >>> 24) > 128)
					n++;
		return n;
	}

	/** 左右に分けた2枚の画像が、左に1、右に3の割合で描いたインクを持つか */
	public static boolean splitOneToThree(BufferedImage left, BufferedImage right) {
		// Boxes whose areas are in a 1 to 3 ratio give 3. The left count must be positive, because
		// zero would make the ratio infinite or NaN.
		double ratio = (double) ink(right) / ink(left);
		return ink(left) > 0 && 2.5 < ratio && ratio < 3.5;
	}
}
