/*
 * Renders PDF pages through the PDF2Mono superclass and reworks each page image before passing it
 * to the superclass convert. Each image is cropped by fixed margins, then cleaned and trimmed. The
 * page number is parsed from the output file name. Pages that isDual accepts are split into an "a"
 * image and a "b" image at a column chosen by leftWidth. Non-positive page numbers are renamed
 * with an "h" prefix counted from startIdx, which main derives from its third argument.
 */
package zephyr.omup.grgoi;

import java.awt.image.BufferedImage;
import java.io.File;

import zephyr.util.BIMUtil;
import zephyr.util.PDF2Mono;

public class PDF2BMP extends PDF2Mono {

	private final int startIdx;
	private final int topDot;
	private final int bottomDot;
	private final int sideDot;
	private final int widthDot;

	PDF2BMP(int dpi, int startIdx) {
		super(dpi, ".bmp", "bmp");
		this.startIdx = startIdx;
		// Every page loses 10 mm at the top and bottom and 3 mm on each side; widthDot is the dot
		// width of 160 mm.
		topDot = BIMUtil.mm2dot(10, dpi);
		bottomDot = BIMUtil.mm2dot(10, dpi);
		sideDot = BIMUtil.mm2dot(3, dpi); // 左右両端の文字の一部を削除
		widthDot = BIMUtil.mm2dot(180 - 10 * 2, dpi);
	}

	/**
	 * True only for pages 19–50 and 56–136, both ranges inclusive.
	 */
	static boolean isDual(int page) {
		if (19 <= page && page <= 50)
			return true;
		if (56 <= page && page <= 136)
			return true;
		return false;
	}

	/**
	 * Returns the split column. An image narrower than three quarters of widthDot is treated as a
	 * single page: scanning right to left, the first column that is not near-white below 15 mm
	 * from the top is returned. Otherwise the widest near-white run within 20 mm of the centre is
	 * used; for example, white columns 1200–1259 ending at a dark column 1260 give (1200 + 1260) /
	 * 2 = 1230. A result of -1 means no run was found.
	 */
	private int leftWidth(BufferedImage bim, int pno) {
		final int left = BIMUtil.mm2dot(15, dpi);
		final int bot = bim.getHeight();
		if (bim.getWidth() < widthDot * 0.75) {
			for (int i = bim.getWidth() - 1; i >= 0; --i) {
				if (!BIMUtil.isLikeWhiteVertical(bim, i, 0.01, left, bot))
					return i;
			}
			// 白紙の空きページ
			return bim.getWidth() - 1;
		}

		final int d20mm = BIMUtil.mm2dot(20, dpi);

		// search the widest white gap around the center
		int cen = bim.getWidth() / 2;
		int bgn = 0, len = 0, gapStart = 0, gapEnd = 0;
		boolean in_gap = false;
		for (int i = cen - d20mm; i < cen + d20mm; ++i) {
			if (BIMUtil.isLikeWhiteVertical(bim, i, 0.01, left, bot)) {
				if (!in_gap)
					bgn = i;
				in_gap = true;
			} else {
				if (in_gap) {
					if (len < i - bgn) {
						len = i - bgn;
						gapStart = bgn;
						gapEnd = i;
					}
					in_gap = false;
				}
			}
		}
		// A run still open when the window ends is closed at cen + d20mm.
		if (in_gap) {
			int i = cen + d20mm;
			if (len < i - bgn) {
				gapStart = bgn;
				gapEnd = i;
			}
		}
		if (gapStart > 0) {
			// on these pages split at the start of the gap
			if (pno == 59 || pno == 136)
				return gapStart;
			return (gapStart + gapEnd) / 2;
		}
		return -1;
	}

	@Override
	protected void convert(BufferedImage in, File out) throws Exception {
		final BufferedImage body = in.getSubimage(sideDot, topDot, in.getWidth() - sideDot * 2,
				in.getHeight() - topDot - bottomDot);
		final BufferedImage bim = BIMUtil.trim(cleanup(body));
		// Only digits and minus signs are kept, so "p-3.bmp" parses as -3; a name with no digits
		// makes parseInt throw.
		String fn = out.getName().replaceAll("[^-0-9]+", "");
		final int pno = Integer.parseInt(fn);
		if (isDual(pno)) {
			final int w = leftWidth(bim, pno);
			int lfw, rtn;
			// With no gap, the two halves overlap: a width of 2001 gives lfw = (int) (1.1 * 1000)
			// = 1100 and rtn = 2001 - 1100 = 901.
			if (w < 0) {
				System.err.println("中央分割位置の検出失敗  p." + pno);
				lfw = (int) (1.1 * (bim.getWidth() / 2));
				rtn = bim.getWidth() - lfw;
			} else {
				lfw = rtn = w;
			}
			final BufferedImage l = bim.getSubimage(0, 0, lfw, bim.getHeight());
			final BufferedImage r = bim.getSubimage(rtn, 0, bim.getWidth() - rtn, bim.getHeight());
			out = new File(out.getParentFile(), pno + "a.bmp");
			File out2 = new File(out.getParentFile(), pno + "b.bmp");
			super.convert(l, out);
			super.convert(r, out2);
		} else {
			if (pno <= 0)
				out = new File(out.getParentFile(), "h" + (pno - startIdx + 1) + ".bmp");
			super.convert(bim, out);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java PDF2Mono sample.pdf [dpi] [startPage] [endPage]");
			return;
		}
		final String pdf = args[0];
		final int dpi = args.length > 1 ? Integer.parseInt(args[1]) : 300;
		// A third argument n gives startPage 2 - n; the same value goes to the constructor and to
		// convert.
		final int startPage = args.length > 2 ? -Integer.parseInt(args[2]) + 2 : 1;
		final int endPage = args.length > 3 ? Integer.parseInt(args[3]) : Integer.MAX_VALUE;
		PDF2BMP tgt = new PDF2BMP(dpi, startPage);
		tgt.convert(pdf, "p", "", startPage, dpi, 1, endPage);
	}

}
