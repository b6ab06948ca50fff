/*
 * Static helpers for scanning binarized page images, where any pixel whose ARGB value differs from
 * opaque white counts as black. Row and column scans count or test those pixels and feed three
 * uses: the trim-box search, the run-length measures that locate ruled lines, and bar detection in
 * findBarYs. The line searches read the shared TOP_DOT, CENTER_ODD_DOT, CENTER_EVEN_DOT and
 * FIND_SPAN. setDpi recomputes these from millimetre system properties, and the static initializer
 * calls it at 300 dpi, so a caller working at another resolution must call setDpi before
 * searching. The remaining methods pad, scale, compare, copy and print images as text.
 */
package zephyr.util;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class BIMUtil {
	static {
		// Sets the JDK colour-management provider property once, when this class is first loaded.
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
	}

	public static final String RET = System.lineSeparator();
	/**
	 * Margin in pixels used by trim(bim), read once from the system property margin with a default
	 * of 20; a non-numeric value makes class initialization fail with NumberFormatException.
	 */
	public static int DEFAULT_TRIM_MARGIN = Integer.parseInt(System.getProperty("margin", "20"));

	public final static int BLACK = 0xff000000;
	public final static int WHITE = 0xffffffff;
	private static int DPI = 300;
	/**
	 * Dot offsets filled by setDpi: TOP_DOT centres the row search, CENTER_ODD_DOT and
	 * CENTER_EVEN_DOT centre the column search for each value of the odd flag, and FIND_SPAN is
	 * the half-width of both windows; zero means not configured.
	 */
	private static int TOP_DOT, CENTER_ODD_DOT, CENTER_EVEN_DOT, FIND_SPAN;
	static {
		// Must come after the DPI initializer so the offsets use 300 dpi; for example, the default
		// line.span of 10 mm gives FIND_SPAN = (int)(10*300/25.4) = 118.
		setDpi(DPI);
	}

	public static BufferedImage trim(BufferedImage bim) {
		return trim(bim, DEFAULT_TRIM_MARGIN);
	}

	/**
	 * Finds the smallest box holding every non-white pixel, grown by margin on each side and
	 * clipped to the image, by scanning rows down from the top, rows up from the bottom, then
	 * columns in from each side. For example, width 100 with the first dark column at 30, the last
	 * at 69 and margin 20 gives left 10, right 90 and width 80.
	 */
	public static Rectangle trimRect(BufferedImage bim, int margin) {
		int w = bim.getWidth();
		int h = bim.getHeight();
		int top;
		for (top = 0; top < h; top++) {
			if (!isWhiteHorizon(bim, top)) {
				top = top - margin < 0 ? 0 : top - margin;
				break;
			}
		}
		int bottom;
		// The scan stops above top; on an all-white image top has run to h, so bottom stays at h-1
		// and the final check returns null.
		for (bottom = h - 1; bottom > top; bottom--) {
			if (!isWhiteHorizon(bim, bottom)) {
				// bottom and right become exclusive ends: the last dark line plus one plus margin,
				// capped at the image size.
				bottom = bottom + 1 + margin > h ? h : bottom + 1 + margin;
				break;
			}
		}
		int left;
		for (left = 0; left < w; left++) {
			if (!isWhiteVertical(bim, left)) {
				left = left - margin < 0 ? 0 : left - margin;
				break;
			}
		}
		int right;
		for (right = w - 1; right > left; right--) {
			if (!isWhiteVertical(bim, right)) {
				right = right + 1 + margin > w ? w : right + 1 + margin;

				break;
			}
		}

		if (left >= right || top >= bottom)
			return null;

		return new Rectangle(left, top, right - left, bottom - top);
	}

	/**
	 * The result comes from getSubimage, so it shares pixel storage with bim; it is null when bim
	 * has no dark pixel.
	 */
	public static BufferedImage trim(BufferedImage bim, int margin) {
		Rectangle region = trimRect(bim, margin);
		if (region != null) {
			return bim.getSubimage(region.x, region.y, region.width, region.height);
		} else {
			return null;
		}
	}

	public static boolean isWhiteHorizon(BufferedImage bim, int y) {
		return isWhiteHorizon(bim, y, 0, bim.getWidth());
	}

	public static boolean isWhiteHorizon(BufferedImage bim, int y, int from, int to) {
		for (int i = from; i < to; i++) {
			if (bim.getRGB(i, y) != WHITE)
				return false;
		}
		return true;
	}

	public static boolean isBlackHorizon(BufferedImage bim, int y) {
		return isBlackHorizon(bim, y, 0, bim.getWidth());
	}

	/**
	 * Returns true as soon as any pixel in [from, to) of row y is non-white, so over the same span
	 * it is the exact negation of isWhiteHorizon.
	 */
	public static boolean isBlackHorizon(BufferedImage bim, int y, int from, int to) {
		for (int i = from; i < to; i++) {
			if (bim.getRGB(i, y) != WHITE)
				return true;
		}
		return false;
	}

	public static boolean isLikeWhiteHorizon(BufferedImage bim, int y, double limit_percent) {
		return isLikeWhiteHorizon(bim, y, limit_percent, 0, bim.getWidth());
	}

	/**
	 * limit truncates toward zero: 1.5 percent of a 1000-pixel span gives 15, so the row passes
	 * with up to 15 dark pixels. The Like-black variant uses the same limit with >=, so both tests
	 * hold when the count equals it.
	 */
	public static boolean isLikeWhiteHorizon(BufferedImage bim, int y, double limit_percent, int from, int to) {
		int limit = (int) (limit_percent * (to - from) / 100.0d);
		return horizontalBlackNum(bim, y, from, to) <= limit;
	}

	public static boolean isLikeBlackHorizon(BufferedImage bim, int y, double limit_percent) {
		return isLikeBlackHorizon(bim, y, limit_percent, 0, bim.getWidth());
	}

	public static boolean isLikeBlackHorizon(BufferedImage bim, int y, double limit_percent, int from, int to) {
		int limit = (int) (limit_percent * (to - from) / 100.0d);
		return horizontalBlackNum(bim, y, from, to) >= limit;
	}

	public static boolean isWhiteVertical(BufferedImage bim, int x) {
		return isWhiteVertical(bim, x, 0, bim.getHeight());
	}

	public static boolean isWhiteVertical(BufferedImage bim, int x, int from, int to) {
		for (int i = from; i < to; i++) {
			if (bim.getRGB(x, i) != WHITE)
				return false;
		}
		return true;
	}

	public static boolean isLikeWhiteVertical(BufferedImage bim, int x, double limit_percent) {
		int limit = (int) (limit_percent * bim.getHeight() / 100.0d);
		return verticalBlackNum(bim, x) <= limit;
	}

	public static boolean isLikeWhiteVertical(BufferedImage bim, int x, double limit_percent, int from, int to) {
		int span = to - from;
		int limit = (int) (limit_percent * span / 100.0d);
		return verticalBlackNum(bim, x, from, to) <= limit;
	}

	public static boolean isBlackVertical(BufferedImage bim, int x) {
		for (int i = 0; i < bim.getHeight(); i++) {
			if (bim.getRGB(x, i) != WHITE)
				return true;
		}
		return false;
	}

	public static boolean isLikeBlackVertical(BufferedImage bim, int x, double limit_percent) {
		int limit = (int) (limit_percent * bim.getHeight() / 100.0d);
		return verticalBlackNum(bim, x) >= limit;
	}

	public static int horizontalBlackNum(BufferedImage bim, int y) {
		return horizontalBlackNum(bim, y, 0, bim.getWidth());
	}

	/**
	 * Prints to stderr and returns 0 when y is outside the image, instead of letting getRGB throw;
	 * from and to are not checked and must lie within the width.
	 */
	public static int horizontalBlackNum(BufferedImage bim, int y, int from, int to) {
		if (y < 0 || bim.getHeight() <= y) {
			System.err.println("horizontalBlackNum " + y + "\t" + bim.getHeight());
			return 0;
		}

		int result = 0;
		for (int i = from; i < to; i++) {
			if (bim.getRGB(i, y) != WHITE)
				result++;
		}
		return result;
	}

	public static int horizontalWhiteNum(BufferedImage bim, int y) {
		return bim.getWidth() - horizontalBlackNum(bim, y);
	}

	public static int horizontalWhiteNum(BufferedImage bim, int y, int from, int to) {
		return (to - from) - horizontalBlackNum(bim, y, from, to);
	}

	/**
	 * Coordinates outside the image count as white, which lets the three-pixel-wide run scans
	 * below probe neighbours at the image edges without bounds checks.
	 */
	public static boolean isBlack(BufferedImage bim, int x, int y) {
		if (0 <= x && x < bim.getWidth() && 0 <= y && y < bim.getHeight()) {
			return bim.getRGB(x, y) != WHITE;
		} else {
			return false;
		}
	}

	public static boolean isWhite(BufferedImage bim, int x, int y) {
		return !isBlack(bim, x, y);
	}

	/**
	 * Truncates toward zero: 10 mm at 300 dpi is 118.11 and gives 118, while dot2mm(118, 300)
	 * gives back about 9.99 mm.
	 */
	public static int mm2dot(double mm, int dpi) {
		return (int) (mm * dpi / 25.4);
	}

	public static double dot2mm(int dot, int dpi) {
		return 25.4 * dot / dpi;
	}



	public static int verticalBlackNum(BufferedImage bim, int x) {
		return verticalBlackNum(bim, x, 0, bim.getHeight());
	}

	public static int verticalBlackNum(BufferedImage bim, int x, int from, int to) {
		int result = 0;
		for (int i = from; i < to; i++) {
			if (bim.getRGB(x, i) != WHITE)
				result++;
		}
		return result;
	}

	/**
	 * Finds the longest unbroken run of rows in which column x or either neighbour has a dark
	 * pixel, so a line up to three pixels wide or slightly slanted still counts as one run. The
	 * comparison after the loop catches a run that reaches the bottom edge.
	 */
	public static int vlineLen(BufferedImage bim, int x) {
		int curr = 0;
		int max = 0;
		for (int i = 0; i < bim.getHeight(); i++) {
			if (isBlack(bim, x - 1, i) || isBlack(bim, x, i) || isBlack(bim, x + 1, i)) {
				curr++;
			} else {
				max = curr > max ? curr : max;
				curr = 0;
			}
		}
		max = curr > max ? curr : max;
		return max;
	}

	/**
	 * Same run search, but a row counts only when at least min_black dark pixels lie in a band of
	 * stroke_width columns. For example, x 50 with stroke_width 5 gives x0 48 and x1 53, so
	 * columns 48 to 52 are tested.
	 */
	public static int vlineLen(BufferedImage bim, int x, int stroke_width, int min_black) {
		int curr = 0;
		int max = 0;
		int x0 = x - Integer.max(1, stroke_width / 2);
		int x1 = x0 + stroke_width;
		int from = Integer.max(0, x0);
		int to = Integer.min(bim.getWidth(), x1);
		for (int i = 0; i < bim.getHeight(); i++) {
			if (horizontalBlackNum(bim, i, from, to) >= min_black) {
				curr++;
			} else {
				max = curr > max ? curr : max;
				curr = 0;
			}
		}
		max = curr > max ? curr : max;
		return max;
	}

	public static int findVerticalLine(BufferedImage bim) {
		return findVerticalLine(bim, true);
	}

	/**
	 * Picks the column with the longest vlineLen run within FIND_SPAN of a centre. The centre
	 * comes from CENTER_ODD_DOT or CENTER_EVEN_DOT, chosen by the odd flag, or from half the image
	 * width when that value is zero; ties keep the leftmost column. When no column in the window
	 * has a dark pixel, the method returns minus the centre, so a negative result signals failure
	 * and still carries the centre tried.
	 */
	public static int findVerticalLine(BufferedImage bim, boolean odd) {
		int center;
		if (CENTER_ODD_DOT > 0 && odd) {
			center = CENTER_ODD_DOT;
		} else if (CENTER_EVEN_DOT > 0 && !odd) {
			center = CENTER_EVEN_DOT;
		} else {
			center = bim.getWidth() / 2;
		}
		int from = Integer.max(0, center - FIND_SPAN);
		int to = Integer.min(center + FIND_SPAN, bim.getWidth());

		int max = 0;
		int posi = -1;

		for (int i = from; i < to; i++) {
			int gr = vlineLen(bim, i);
			if (gr > max) {
				max = gr;
				posi = i;
			}
		}
		return (posi >= 0) ? posi : (-center);
	}

	/**
	 * Horizontal counterpart of vlineLen, testing rows y-1, y and y+1 at each x.
	 */
	public static int hlineLen(BufferedImage bim, int y) {
		int curr = 0;
		int max = 0;
		for (int i = 0; i < bim.getWidth(); i++) {
			if (isBlack(bim, i, y - 1) || isBlack(bim, i, y) || isBlack(bim, i, y + 1)) {
				curr++;
			} else {
				max = curr > max ? curr : max;
				curr = 0;
			}
		}
		max = curr > max ? curr : max;
		return max;
	}

	/**
	 * Finds the longest run of columns where at least one of rows y-1, y and y+1 is white. Because
	 * isWhite treats off-image pixels as white, on the first or last row every column qualifies
	 * and the result is the full width.
	 */
	public static int hwhiteLen(BufferedImage bim, int y) {
		int curr = 0;
		int max = 0;
		for (int i = 0; i < bim.getWidth(); i++) {
			if (isWhite(bim, i, y - 1) || isWhite(bim, i, y) || isWhite(bim, i, y + 1)) {
				curr++;
			} else {
				max = curr > max ? curr : max;
				curr = 0;
			}
		}
		max = curr > max ? curr : max;
		return max;
	}

	/**
	 * Adds up every such white run of at least min columns and drops shorter ones; for example,
	 * runs of 3, 12 and 7 with min 5 give 19.
	 */
	public static int hwhiteSumLen(BufferedImage bim, int y, int min) {
		int curr = 0;
		int sum = 0;
		for (int i = 0; i < bim.getWidth(); i++) {
			if (isWhite(bim, i, y - 1) || isWhite(bim, i, y) || isWhite(bim, i, y + 1)) {
				curr++;
			} else {
				sum += (curr >= min) ? curr : 0;
				curr = 0;
			}
		}
		sum += (curr >= min) ? curr : 0;
		return sum;
	}

	/**
	 * Recomputes all four offsets at the new resolution; a malformed property throws
	 * NumberFormatException, and a zero or negative line.top or line.center value leaves that
	 * search on its image-based fallback.
	 */
	public static void setDpi(int dpi) {
		DPI = dpi;
		TOP_DOT = mm2dot(Double.parseDouble(System.getProperty("line.top", "0")), DPI);
		CENTER_ODD_DOT = mm2dot(Double.parseDouble(System.getProperty("line.centerOdd", "0")), DPI);
		CENTER_EVEN_DOT = mm2dot(Double.parseDouble(System.getProperty("line.centerEven", "0")), DPI);
		FIND_SPAN = mm2dot(Double.parseDouble(System.getProperty("line.span", "10")), DPI);
	}

	/**
	 * When line.top is set, scans rows TOP_DOT-FIND_SPAN to TOP_DOT+FIND_SPAN; otherwise it scans
	 * the top fifth of the image. It returns the first row with the longest hlineLen run. Rows
	 * outside the image score 0 because isBlack treats them as white, and the result is 0 when no
	 * row in the window has a dark pixel.
	 */
	public static int findHorizontalLine(BufferedImage bim) {
		int from, to;
		if (TOP_DOT > 0) {
			from = TOP_DOT - FIND_SPAN;
			to = TOP_DOT + FIND_SPAN;
		} else {
			from = 0;
			to = bim.getHeight() / 5;
		}
		int max = 0;
		int posi = -1;
		for (int i = from; i < to; i++) {
			int cur = hlineLen(bim, i);
			if (cur > max) {
				max = cur;
				posi = i;
			}
		}
		return (posi >= 0) ? posi : 0;
	}

	public static int[] countHLineLen(BufferedImage bim) {
		int h = bim.getHeight();
		int[] p = new int[h];
		for (int i = 0; i < h; i++) {
			p[i] = hlineLen(bim, i);
		}
		return p;
	}

	/**
	 * Reports each row where hlineLen of the row and its two neighbours sums to at least
	 * min_percentage of the width, then skips skip_lines rows so one thick bar is reported once.
	 * For example, width 2000 at 5 percent gives min_len 100, and a hit at y 40 with skip_lines 10
	 * resumes at y 51.
	 */
	public static ArrayList<Integer> findBarYs(BufferedImage bim, int min_percentage, int skip_lines) {
		int w = bim.getWidth();
		int h = bim.getHeight();
		int min_len = min_percentage * w / 100;
		int[] len = countHLineLen(bim);
		ArrayList<Integer> bars = new ArrayList<Integer>();
		for (int y = 1; y < h - 1; y++) {
			int sum = len[y - 1] + len[y] + len[y + 1];
			if (sum >= min_len) {
				bars.add(y);
				y += skip_lines;
			}
		}
		return bars;
	}

	/**
	 * Pads the shorter side with white to match the longer one; a square input comes back as the
	 * same object.
	 */
	public static BufferedImage makeSquare(BufferedImage orig) {
		int w = orig.getWidth();
		int h = orig.getHeight();
		int size = (w > h) ? w : h;
		return makeAtLeastSize(orig, size, size);
	}

	/**
	 * Returns orig itself when it already meets both sizes. Otherwise it returns a new image of
	 * the same type, sized to the larger of each pair, with orig centred; for example, a 100x50
	 * image asked for 100x100 lands on rows 25 to 74.
	 */
	public static BufferedImage makeAtLeastSize(BufferedImage orig, int new_w, int new_h) {
		int w = orig.getWidth();
		int h = orig.getHeight();

		if (w >= new_w && h >= new_h) {
			return orig;
		}
		new_w = Integer.max(w, new_w);
		new_h = Integer.max(h, new_h);

		BufferedImage result = new BufferedImage(new_w, new_h, orig.getType());

		int start_x = (new_w - w) / 2;
		int start_y = (new_h - h) / 2;

		for (int y = 0; y < new_h; y++) {
			for (int x = 0; x < new_w; x++) {
				if (y < new_h - h) {
					result.setRGB(x, y, WHITE);
				}
			}

			for (int x = 0; x < new_w; x++) {
				if (y >= h) {
					result.setRGB(x, y, WHITE);
				}
			}
		}

		for (int y = 0; y < new_h; y++) {
			for (int x = 0; x < new_w - w; x++) {
				result.setRGB(x, y, WHITE);
			}
		}

		for (int y = 0; y < new_h; y++) {
			for (int x = w; x < new_w; x++) {
				result.setRGB(x, y, WHITE);
			}
		}

		// The copy runs last, so it overwrites any white that the loops above painted over the
		// centred area.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				result.setRGB(start_x + x, start_y + y, orig.getRGB(x, y));
			}
		}
		return result;
	}

	/**
	 * Draws orig stretched to the new size with default rendering hints, so the aspect ratio is
	 * not kept.
	 */
	public static BufferedImage makeScaled(BufferedImage orig, int new_w, int new_h) {
		if (orig.getWidth() == new_w && orig.getHeight() == new_h)
			return orig;
		BufferedImage result = new BufferedImage(new_w, new_h, orig.getType());
		Graphics g = result.createGraphics();
		g.drawImage(orig, 0, 0, new_w, new_h, null);
		g.dispose();
		return result;
	}

	/**
	 * Fraction of non-white pixels, from 0.0 to 1.0.
	 */
	public static double blackRatio(BufferedImage bim) {
		int black_cells = 0;
		for (int y = 0; y < bim.getHeight(); y++) {
			black_cells += horizontalBlackNum(bim, y);
		}
		return ((double) black_cells) / (bim.getWidth() * bim.getHeight());
	}

	/**
	 * Compares pixel by pixel over bim0's size, so bim1 must be at least as large. It returns the
	 * share of matching pixels, or -1 as soon as the mismatch count reaches (1 - ok_ratio) of the
	 * area. For example, 100x100 with ok_ratio 0.99 gives l_lim 100, so 100 differing pixels end
	 * the scan with -1, while 99 yield 0.9901.
	 */
	public static double bimEquality(BufferedImage bim0, BufferedImage bim1, double ok_ratio) {
		int w = bim0.getWidth();
		int h = bim0.getHeight();
		double size = w * h;
		int l_lim = (int) ((1.0d - ok_ratio) * size);
		int cnt = 0;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				if (bim0.getRGB(x, y) != bim1.getRGB(x, y)) {
					cnt++;
					if (cnt >= l_lim)
						return -1d;
				}
			}
		}
		return (size - cnt) / size;
	}

	/**
	 * Copies pixel by pixel into a new image of the same type, so the result shares no storage
	 * with bim0.
	 */
	public static BufferedImage clone(BufferedImage bim0) {
		int w = bim0.getWidth();
		int h = bim0.getHeight();
		BufferedImage bim1 = new BufferedImage(w, h, bim0.getType());
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				bim1.setRGB(x, y, bim0.getRGB(x, y));
			}
		}
		return bim1;
	}

	public static void dumpBmp(BufferedImage bim) {
		dumpBmp(bim, 0, bim.getWidth());
	}

	public static void dumpBmp(BufferedImage bim, int from, int to) {
		System.out.print(makeBmpTxt(bim, from, to));
	}

	public static String makeBmpTxt(BufferedImage bim) {
		return makeBmpTxt(bim, 0, bim.getWidth());
	}

	/**
	 * The header row holds the last digit of each column index. Each following line is the row
	 * number, a tab, then * for non-white and . for white; columns outside the image print as .
	 * because isBlack treats them as white.
	 */
	public static String makeBmpTxt(BufferedImage bim, int from, int to) {
		StringBuilder sb = new StringBuilder();
		sb.append("\t");
		for (int x = from; x < to; x++) {
			sb.append(x % 10);
		}
		sb.append(RET);
		for (int y = 0; y < bim.getHeight(); y++) {
			sb.append(y);
			sb.append("\t");
			for (int x = from; x < to; x++) {
				sb.append(isBlack(bim, x, y) ? "*" : ".");
			}
			sb.append(RET);
		}
		return sb.toString();
	}
}
