/*
 * Reads a whole binary file into memory and scans it for records. Each record is two zero bytes, a
 * length byte, that many UTF-8 bytes and a two-byte little-endian code, and each code is printed
 * in hex with its string.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class LogophileGaijiLoader {

	private void load(String filename) throws Exception {
		byte[] bytes = new byte[(int)new File(filename).length()];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(filename)));
		int n = bytes.length;
		int p = 0;
		int t;
		while((t = bis.read(bytes, p, n)) > 0) {
			p += t;
			n -= t;
		}
		bis.close();

		byte[] cbuf = new byte[100]; // 外字の UTF-8 表現用バッファ (100 バイトまで)
		int i = 0;
		while(i < bytes.length) {
			// 各項目は [0x00,0x00,length,(UTF-8)...] で始まる
			if(bytes[i] != 0 || bytes[i + 1] != 0) {
				// The scan is not at a record start, so it moves one byte forward.
				i++;
				continue;
			}
			int len = bytes[i + 2]; // UTF-8 表現のバイト数
			if(i + 5 + len > bytes.length) break;
			for(int k = 0; k < len; k++) {
				cbuf[k] = bytes[i + 3 + k];
			}
			String s = new String(cbuf, 0, len, "UTF-8");

			// lower, upper uint16
			int lower = bytes[i + 3 + len] & 0xFF; // lower: uint8
			// The high byte is sign-extended, so bytes 0x21 and 0xA1 give 0xFFFFA121, which the
			// mask cuts to 0xA121.
			int g = (bytes[i + 4 + len] << 8) + lower;
			g &= 0xFFFF; // upper: int8
			System.out.printf("%04X\t%s\n", g, s);

			i = i + 5 + len;
		}
	}
	public static void main(String[] args) throws Exception {
		LogophileGaijiLoader lgl = new LogophileGaijiLoader();
		lgl.load("r3.hgai");
		lgl.load("r3.zgai");
	}
}
