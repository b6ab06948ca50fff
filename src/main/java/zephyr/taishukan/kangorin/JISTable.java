/*
 * Prints JIS X 0208 row and cell numbers for sample characters, then a character grid for rows 16
 * through 83 decoded from ISO-2022-JP bytes.
 */
package zephyr.taishukan.kangorin;

import java.nio.charset.Charset;

public class JISTable {
	private static int byte2int(byte b) {
		return (b & 0xFF);
	}

	private static void dumpJIS(String moji) throws Exception {
		if (!Charset.forName("ISO-2022-JP").newEncoder().canEncode(moji)) {
			System.out.println(moji + "\tnot in JIS X 0208");
			return;
		}
		byte[] buf = moji.getBytes("ISO-2022-JP");
		// Expects eight bytes for one character, two code bytes framed by three-byte mode
		// switches; subtracting 32 from each code byte gives its row and cell.
		System.out.printf("%s\t%x.%x.%x.(%d:%d).%x.%x.%x\n", moji, buf[0],
				buf[1], buf[2], byte2int(buf[3]) - 32, byte2int(buf[4]) - 32,
				buf[5], buf[6], buf[7]);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(Charset.availableCharsets().keySet());
		dumpJIS("俱");
		dumpJIS("𠀋");
		dumpJIS("㐂");
		dumpJIS("丨");
		dumpJIS("𠂉");
		dumpJIS("丂");
		dumpJIS("丏");

		System.out.print("\t");
		byte[] d = { 0x1B, 0x24, 0x42, 0, 0, 0x1B, 0x28, 0x42 };
		for (byte i = 1; i <= 94; i++) {
			System.out.printf("%02d ", i);
			if ((i % 16) == 0) {
				System.out.println();
				System.out.print("\t");
			}
		}
		System.out.println();
		// d keeps that eight-byte shape; each pass fills the two code bytes, y giving rows 16 to
		// 83 and x cells 1 to 94.
		for (byte y = 0x10; y <= 0x53; y++) {
			d[3] = (byte) (y + 0x20);
			System.out.print(y + "\t");
			for (byte x = 1; x <= 94; x++) {
				d[4] = (byte) (x + 0x20);
				String s = new String(d, "ISO2022JP");
				System.out.print(s + " ");
				if ((x % 16) == 0) {
					System.out.println();
					System.out.print("\t");
				}
			}
			System.out.println();
		}
	}
}
