package zephyr.sanshusha.accessdejp;

public class Util {
	/**
	 * 符号あり8ビット整数を符号なし整数に変換する
	 *
	 * @param b
	 * @return
	 */
	static int sbyte2int(byte b) {
		// Example: (byte) 0xE1 is -31, which becomes 225.
		return b >= 0 ? (int) b : b + 256;
	}
	
	/**
	 * 符号なし8ビット整数を符号あり整数に変換する
	 * @param i
	 * @return
	 */
	static byte int2sbyte(int i) {
		// Inverse of sbyte2int: 0xE1 becomes -31.
		return (byte) (i < 0x80 ? i : i - 0x100);
	}
	
	/**
	 * バイト配列を32ビット符号なし整数に変換する
	 * @param bytes 4バイト (NG: -1)
	 * @return
	 */
	static int bytes2int(byte[] bytes) {
		int val = 0;
		if (bytes.length == 4) {
			for (int shift = 0; shift < 4; shift ++) {
				// The first byte is least significant, so {1, 0, 0, 0} gives 1. Bytes FF FF FF FF
				// also give -1, the same value as the error result.
				val += sbyte2int(bytes[shift]) << (8 * shift);
			}
		} else {
			val = -1;
		}
		return val;
	}

	/**
	 * Shift_JISの2バイト文字か判断する
	 * @param sb0
	 * @param sb1
	 * @return
	 */
	static boolean isShiftJIS(byte sb0, byte sb1) {
		return isShiftJIS(Util.sbyte2int(sb0), Util.sbyte2int(sb1));
	}
	static boolean isShiftJIS(int b0, int b1) {
		// Lead byte 81–9F or E0–FC; trail byte 40–7E or 80–FC.
		return (0x81 <= b0 && b0 <= 0x9f || 0xe0 <= b0 && b0 <= 0xfc)
				&&  (0x40 <= b1 && b1 <= 0x7e || 0x80 <= b1 && b1 <= 0xfc);
	}

}
