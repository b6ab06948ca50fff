/*
 * Splits each scanned 300 dpi page image into two 70 mm columns, one on each side of a vertical
 * rule found near the image centre. parse walks the input files 7.bmp to 916.bmp and numbers the
 * pages from 1. For each file, convert locates the rule and calls save twice. save crops, cleans
 * with the shared BMPCleaner, trims and writes "<page>a.bmp" and "<page>b.bmp". getTop and
 * getBottom search for blank rows within fixed millimetre bands.
 */
package zephyr.oxford.ml;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import zephyr.util.BIMUtil;
import zephyr.util.BMPCleaner;

public class MakePages {

	private final int DPI = 300;

	private final int BAR_WIDTH_DOT = BIMUtil.mm2dot(0.2, DPI);
	private final int ONE_MM_DOT = BIMUtil.mm2dot(1.0, DPI);
	private final int HALF_BAR_CHECK_DOT = BIMUtil.mm2dot(10, DPI);
	private final int PART_WIDTH_DOT = BIMUtil.mm2dot(70, DPI);

	private final int TOP_START_DOT = BIMUtil.mm2dot(14, DPI);
	private final int TOP_END_DOT = BIMUtil.mm2dot(20, DPI);
	private final int BOTTOM_START_DOT = BIMUtil.mm2dot(15, DPI);
	private final int BOTTOM_END_DOT = BIMUtil.mm2dot(5, DPI);
	private final BMPCleaner cleaner = new BMPCleaner(DPI, 10, ONE_MM_DOT, 5);

	/**
	 * Returns the first row between 14 mm and 20 mm from the top that has no black dots, or 0 if
	 * every row in that band has some.
	 */
	private int getTop(BufferedImage bim) {
		for (int y = TOP_START_DOT; y < TOP_END_DOT; ++y) {
			final int h = BIMUtil.horizontalBlackNum(bim, y);
			if (h == 0)
				return y;
		}
		return 0;
	}

	/**
	 * Scans upward from 5 mm to 15 mm above the bottom for a row whose black count is at least 1%
	 * of the width. It then returns the first blank row below that row, or the full height if no
	 * such row is blank.
	 */
	private int getBottom(BufferedImage bim) {
		final int MIN_BLACK_DOT = bim.getWidth() / 100;
		int y = bim.getHeight() - BOTTOM_END_DOT;
		while (y >= bim.getHeight() - BOTTOM_START_DOT) {
			final int h = BIMUtil.horizontalBlackNum(bim, y);
			if (h >= MIN_BLACK_DOT)
				break;
			--y;
		}
		for (y = y + 1; y < bim.getHeight(); ++y) {
			final int h = BIMUtil.horizontalBlackNum(bim, y);
			if (h == 0)
				return y;
		}
		return bim.getHeight();
	}

	private void save(BufferedImage bim0, int xOffset, int width, File into, boolean from_right) throws Exception {
		// A negative offset is clamped to 0 and the width is cut to what remains, so the subimage
		// stays inside the page. One millimetre is also dropped at the top and at the bottom.
		final int x = Integer.max(0, xOffset);
		final int w = Integer.min(width, bim0.getWidth() - x);
		final BufferedImage part = bim0.getSubimage(x, ONE_MM_DOT, w, bim0.getHeight() - ONE_MM_DOT * 2);
		ImageIO.write(BIMUtil.trim(cleaner.cleanup(part), 1), "bmp", into);
	}

	private void convert(File src, int pageNo, File destDir) throws Exception {
		final BufferedImage bim = ImageIO.read(src);
		final int left = bim.getWidth() / 2 - HALF_BAR_CHECK_DOT;
		final int right = bim.getWidth() / 2 + HALF_BAR_CHECK_DOT;
		int maxLen = 0, maxX = 0;
		// Keeps the first column with the greatest vlineLen within 10 mm of the centre. If every
		// column gives 0, maxX stays 0 and save clamps the left crop to x = 0.
		for (int x = left; x < right; ++x) {
			final int l = BIMUtil.vlineLen(bim, x);
			if (l > maxLen) {
				maxLen = l;
				maxX = x;
			}
		}

		final int offset = maxX - PART_WIDTH_DOT - BAR_WIDTH_DOT;
		final File outA = new File(destDir, Integer.toString(pageNo) + "a.bmp");
		save(bim, offset, PART_WIDTH_DOT, outA, false);

		final int offset2 = maxX + BAR_WIDTH_DOT;
		final File outB = new File(destDir, Integer.toString(pageNo) + "b.bmp");
		save(bim, offset2, PART_WIDTH_DOT, outB, true);
	}

	private void parse(String bmpDir, final String dstDir) throws Exception {
		final File destDir = new File(dstDir);
		destDir.mkdirs();
		final int firstFileNo = 7;
		final int lastFileNo = 916;
		for (int fileNo = firstFileNo; fileNo <= lastFileNo; ++fileNo) {
			// File 7 becomes page 1. A page that fails is logged, and the loop goes on to the next
			// file.
			final int pageNo = fileNo - 6;
			File src = new File(bmpDir, Integer.toString(fileNo) + ".bmp");
			try {
				convert(src, pageNo, destDir);
			} catch (Exception e) {
				System.err.println(src.getAbsolutePath());
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String bmpDir = args.length > 0 ? args[0] : "bmp0";
		String dstDir = args.length > 1 ? args[1] : "bmp";
		MakePages tgt = new MakePages();
		tgt.parse(bmpDir, dstDir);
	}

}
