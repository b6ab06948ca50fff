/*
 * Per-pixel states for BMPCleaner's speck removal: makeArray maps opaque white to WHITE and every
 * other value to BLACK in an array indexed [x][y], and the fill moves BLACK cells through CHECKING
 * to OK or NG.
 */
package zephyr.util;

import java.awt.image.BufferedImage;

public enum BitType {
	BLACK, WHITE, CHECKING, OK, NG;

	public static BitType[][] makeArray(BufferedImage bim) {
		int w = bim.getWidth();
		int h = bim.getHeight();
		BitType[][] result = new BitType[w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				result[x][y] = (bim.getRGB(x, y) == BIMUtil.WHITE) ? WHITE : BLACK;
			}
		}
		return result;
	}

	public static void dumpArray(BitType[][] types) {
		dumpArray(types, 'O', 'X');
	}

	/**
	 * Prints one line per row to stdout, prefixed by the row number and a tab, using * for BLACK,
	 * . for WHITE and ? for CHECKING; OK and NG use the given characters, O and X by default.
	 */
	public static void dumpArray(BitType[][] types, char ok, char ng) {
		int width = types.length;
		int height = types[0].length;
		for (int y = 0; y < height; y++) {
			StringBuilder line = new StringBuilder();
			line.append("" + y + "\t");
			for (int x = 0; x < width; x++) {
				switch (types[x][y]) {
				case BLACK:
					line.append('*');
					break;
				case WHITE:
					line.append('.');
					break;
				case CHECKING:
					line.append('?');
					break;
				case OK:
					line.append(ok);
					break;
				case NG:
					line.append(ng);
					break;
				}
			}
			System.out.println(line.toString());
		}
	}
}
