/*
 * For each font face named in main, prints a 16-column grid over code points U+20000..U+200FF, one
 * row per 16 code points, marking with O each code point the font reports it can display and with
 * a dot the rest.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Font;

/**
 * ある Fontがどの文字を表示できるかチェックする
 *
 */
public class FontCheck {

	private static void check(String face) {
		System.out.println(face);
		Font font = new Font(face, Font.PLAIN, 20);
		for (int cp = 0x020000; cp <= 0x0200ff; cp += 16) {
			System.out.printf("%05X", cp);
			for (int j = 0; j < 16; j ++) {
				if (font.canDisplay(cp + j)) {
					System.out.print(" O");
				} else {
					System.out.print(" .");
				}
			}
			System.out.println();
		}
	}

	public static void main(String[] args) {
		check("花園明朝A Regular");
		check("花園明朝B Regular");
		check("NotoSansCJKjp-Light");
		check("MS Sans Serif");
		check("IPA P明朝");
	}
}
