/*
 * Removes small specks from a page image by flood-filling each 8-connected group of non-white
 * pixels and deciding whether to keep it. cleanup converts the image to a BitType grid, marks each
 * group found as CHECKING, then rewrites the group as OK or NG, and array2bim draws OK cells black
 * and NG cells white into a new binary image. A group with at least ignoreDot pixels is kept and
 * one with at most forceEraseDot is erased. Any other group is kept only if the checkRange square
 * around its bounding-box centre holds at least ignoreDot dark cells.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

public class BMPCleaner {
	private final int ignoreDot;
	private final int checkRange;
	private final int halfRange;
	private final int forceEraseDot;

	/**
	 * ignoreDot is clamped to at least 1, and halfRange truncates, so a checkRange of 7 starts the
	 * window at cx-3.
	 */
	public BMPCleaner(int dpi, int ignoreDot, int checkRange, int forceEraseDot) {
		this.ignoreDot = Integer.max(ignoreDot, 1);
		this.checkRange = checkRange;
		this.halfRange = checkRange / 2;
		this.forceEraseDot = forceEraseDot;
	}

	public BMPCleaner(int dpi, int ignoreDot, int checkRange) {
		this(dpi, ignoreDot, checkRange, Integer.max(1, dpi / 100));
	}

	/**
	 * At 300 dpi with divisor 10, groups of 30 or more pixels are kept, groups of 3 or fewer are
	 * erased, and the 1 mm window is 11 dots wide. The stderr line reports sqrt(30), truncated to
	 * 5 dots, as about 0.42 mm.
	 */
	private static BMPCleaner getInstance(int dpi, double rangeMm, int ignoreDivisor) {
		int fakeSize = dpi / ignoreDivisor;
		int rangeDot = BIMUtil.mm2dot(rangeMm, dpi);
		double speckMm = BIMUtil.dot2mm((int) Math.sqrt(fakeSize), dpi);
		int forceEraseDot = Integer.max(1, dpi / 100);

		System.err.printf("cleanup: ignore %d dots(%.2f[mm] square) in %.1fx%.1f[mm](%dx%d dot) square, force erase %d dots",
				fakeSize, speckMm, rangeMm, rangeMm, rangeDot, rangeDot, forceEraseDot);
		System.err.println();
		return new BMPCleaner(dpi, fakeSize, rangeDot, forceEraseDot);
	}

	public static BMPCleaner getInstance(int dpi) {
		return getInstance(dpi, 1.0d, 10);
	}

	public static BMPCleaner getHardInstance(int dpi) {
		return getInstance(dpi, 0.5d, 10);
	}

	private BufferedImage array2bim(BitType[][] types) {
		int w = types.length;
		int h = types[0].length;

		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				switch (types[x][y]) {
				case BLACK:
				case OK:
					result.setRGB(x, y, BIMUtil.BLACK);
					break;
				default:
					result.setRGB(x, y, BIMUtil.WHITE);
				}
			}
		}
		return result;
	}

	public BufferedImage cleanup(BufferedImage src) {
		int w = src.getWidth();
		int h = src.getHeight();

		BitType[][] types = BitType.makeArray(src);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Only cells still BLACK start a fill, so each group is handled once; its cells
				// leave BLACK for CHECKING and then OK or NG.
				if (types[x][y] == BitType.BLACK) {
					cleanup(types, x, y);
				}
			}
		}
		return array2bim(types);
	}

	/**
	 * Marks the cell CHECKING as soon as it is queued, so a cell reached from several neighbours
	 * enters the queue only once.
	 */
	private void addBlacks(BitType[][] types, int x, int y, LinkedList<int[]> list) {
		int w = types.length;
		int h = types[0].length;
		if (0 <= x && x < w && 0 <= y && y < h) {
			if (types[x][y] == BitType.BLACK) {
				list.add(new int[] { x, y });
				types[x][y] = BitType.CHECKING;
			}
		}
	}

	/**
	 * Returns the group's inclusive bounding box as {left, right, top, bottom}.
	 */
	private int[] checkRange(LinkedList<int[]> fakeArray) {
		int left = Integer.MAX_VALUE;
		int right = -1;
		int top = Integer.MAX_VALUE;
		int bottom = -1;
		for (int[] p : fakeArray) {
			if (p[0] < left)
				left = p[0];
			if (p[0] > right)
				right = p[0];
			if (p[1] < top)
				top = p[1];
			if (p[1] > bottom)
				bottom = p[1];
		}
		return new int[] { left, right, top, bottom };
	}

	/**
	 * With checkRange 0, only the centre cell is tested. Otherwise the window is clipped at the
	 * image edges: near the left or top it keeps full size starting at 0, and near the right or
	 * bottom it is cut short. The current group's cells are still CHECKING here and count, as do
	 * unvisited BLACK and kept OK cells, while NG cells do not.
	 */
	private boolean isBlackEnough(BitType[][] types, int cx, int cy) {
		if (this.checkRange == 0) {
			switch (types[cx][cy]) {
			case BLACK:
			case CHECKING:
			case OK:
				return true;
			default:
				return false;
			}
		}
		int w = types.length;
		int h = types[0].length;
		int left = Integer.max(0, cx - halfRange);
		int right = Integer.min(w, left + checkRange);
		int top = Integer.max(0, cy - halfRange);
		int bottom = Integer.min(h, top + checkRange);
		int cnt_black = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				switch (types[x][y]) {
				case BLACK:
				case OK:
				case CHECKING:

					cnt_black++;
					break;
				default:
					break;
				}
			}
		}
		return cnt_black >= ignoreDot;
	}

	private void changeArray(BitType[][] types, LinkedList<int[]> list, BitType filter) {
		for (int[] p : list) {
			types[p[0]][p[1]] = filter;
		}
	}

	/**
	 * Runs a breadth-first fill over the eight neighbours of (x, y), collecting the group in tmp.
	 * With the 300 dpi defaults, a 2-pixel dot is erased, a 40-pixel stroke is kept, and a
	 * 10-pixel fragment survives only if the 11x11 square around its centre holds 30 dark cells.
	 */
	private void cleanup(BitType[][] types, int x, int y) {
		LinkedList<int[]> todo = new LinkedList<int[]>();
		LinkedList<int[]> tmp = new LinkedList<int[]>();

		addBlacks(types, x, y, todo);
		while (todo.size() > 0) {
			int[] p = todo.removeFirst();
			tmp.add(p);
			int px = p[0];
			int py = p[1];

			addBlacks(types, px - 1, py - 1, todo);
			addBlacks(types, px - 1, py, todo);
			addBlacks(types, px - 1, py + 1, todo);

			addBlacks(types, px, py - 1, todo);
			addBlacks(types, px, py + 1, todo);

			addBlacks(types, px + 1, py - 1, todo);
			addBlacks(types, px + 1, py, todo);
			addBlacks(types, px + 1, py + 1, todo);
		}

		if (tmp.size() >= ignoreDot) {
			changeArray(types, tmp, BitType.OK);
		} else if (tmp.size() <= forceEraseDot) {
			changeArray(types, tmp, BitType.NG);
		} else {
			int[] range = checkRange(tmp);
			int cx = (range[0] + range[1]) / 2;
			int cy = (range[2] + range[3]) / 2;
			// Groups already set to NG no longer count, so the outcome can depend on the
			// column-by-column scan order in cleanup.
			if (isBlackEnough(types, cx, cy)) {
				changeArray(types, tmp, BitType.OK);
			} else {
				changeArray(types, tmp, BitType.NG);
			}

		}

	}
}
