/*
 * Replaces decimal and hexadecimal numeric character references with the characters they denote;
 * other text passes through unchanged.
 */
package zephyr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数値文字参照 (&#xE9; &#233;) を文字に戻す。
 */
public class UnescapeChars {
	private static final Pattern CODE = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

	public static String unescapeCode(String str) {
		Matcher m = CODE.matcher(str);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			String c = m.group(1);
			// A leading "x" means hex: "x41" → 65 → "A". Overlong digits make parseInt throw, and
			// values above 0x10FFFF make toChars throw.
			int cp = c.startsWith("x") ? Integer.parseInt(c.substring(1), 16) : Integer.parseInt(c);
			// quoteReplacement keeps "$" or "\" in the result literal.
			m.appendReplacement(buf, Matcher.quoteReplacement(new String(Character.toChars(cp))));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	public static String unescape(String str) {
		// Delegates to unescapeCode.
		return unescapeCode(str);
	}
}
