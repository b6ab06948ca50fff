/*
 * Reads UTF-8 text line by line from a file or standard input and prints each line with any
 * character that cannot be kept as is replaced, most often by a hexadecimal HTML character
 * reference (&#x...;). A fixed table of replacements is checked first. Characters that survive a
 * round trip through ZephyrUtil.JIS_CODE are kept, and the rest become references. Every code
 * point turned into a reference is collected in a shared set, which can then be checked against a
 * gaiji map XML file. The caches and tables are static, so results build up across calls.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UTF8toSJIS {
	// HTML参照に変換した文字の集合
	private static final TreeSet<Integer> extChSet = new TreeSet<Integer>();
	// 特定の文字に対する置換文字列の表
	private static final HashMap<Integer,String> extFixMap = new HashMap<Integer,String>();
	/**
	 * Any value other than "true" leaves out the circled and parenthesised number replacements
	 * below.
	 */
	public static boolean CHANGE_MARUNUM = "true".equals(System.getProperty("changeMarunum", "true"));
	static {
		if (CHANGE_MARUNUM) {
		addExtFix('\u2776',kuromarunum(1));addExtFix('\u2777',kuromarunum(2));addExtFix('\u2778',kuromarunum(3));
		addExtFix('\u2779',kuromarunum(4));addExtFix('\u277a',kuromarunum(5));addExtFix('\u277b',kuromarunum(6));
		addExtFix('\u277c',kuromarunum(7));addExtFix('\u277d',kuromarunum(8));addExtFix('\u277e',kuromarunum(9));
		addExtFix('\u277f',kuromarunum(10));addExtFix('\u278a',kuromarunum(1));addExtFix('\u278b',kuromarunum(2));
		addExtFix('\u278c',kuromarunum(3));addExtFix('\u278d',kuromarunum(4));addExtFix('\u278e',kuromarunum(5));
		addExtFix('\u278f',kuromarunum(6));addExtFix('\u2790',kuromarunum(7));addExtFix('\u2791',kuromarunum(8));
		addExtFix('\u2792',kuromarunum(9));addExtFix('\u2793',kuromarunum(10));addExtFix('\u24eb',kuromarunum(11));
		addExtFix('\u24ec',kuromarunum(12));addExtFix('\u24ed',kuromarunum(13));addExtFix('\u24ee',kuromarunum(14));
		addExtFix('\u24ef',kuromarunum(15));addExtFix('\u24f0',kuromarunum(16));addExtFix('\u24f1',kuromarunum(17));
		addExtFix('\u24f2',kuromarunum(18));addExtFix('\u24f3',kuromarunum(19));addExtFix('\u24f4',kuromarunum(20));
		addExtFix('\u2460',siromarunum(1));addExtFix('\u2461',siromarunum(2));addExtFix('\u2462',siromarunum(3));
		addExtFix('\u2463',siromarunum(4));addExtFix('\u2464',siromarunum(5));addExtFix('\u2465',siromarunum(6));
		addExtFix('\u2466',siromarunum(7));addExtFix('\u2467',siromarunum(8));
		addExtFix('\u2469',siromarunum(10));addExtFix('\u246a',siromarunum(11));
		addExtFix('\u2471',siromarunum(18));
		addExtFix('\u2474',parnum(1));addExtFix('\u2475',parnum(2));addExtFix('\u2476',parnum(3));
		addExtFix('\u2477',parnum(4));addExtFix('\u2478',parnum(5));addExtFix('\u2479',parnum(6));
		addExtFix('\u247a',parnum(7));
		}
		addExtFixAsHex('\u3016');
		addExtFixAsHex('\u3017');
		addExtFixAsHex('\u25b7');

		// そのまま出力する文字
		String extReplace = "\u3000\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\uff1f\uff01\u309b\u309c\u00b4\uff40\u00a8\uff3e\uffe3\uff3f\u30fd\u30fe\u309d\u309e\u3003\u4edd\u3005\u3006\u3007\u30fc\u2015\u2010\uff0f\uff3c\uff5e\u2225\uff5c\u2026\u2025\u2018\u2019\u201c\u201d\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\uff0b\uff0d\u00b1\u00d7\u3000\u00f7\uff1d\u2260\uff1c\uff1e\u2266\u2267\u221e\u2234\u2642\u2640\u00b0\u2032\u2033\u2103\uffe5\uff04\uffe0\uffe1\uff05\uff03\uff06\uff0a\uff20\u00a7\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u203b\u3012\u2192\u2190\u2191\u2193\u3013\u30fb\u30fb\u30fb\u2208\u220b\u2286\u2287\u2282\u2283\u222a\u2229\u2227\u2228\uffe2\u21d2\u21d4\u2200\u2203\u30fb\u2220\u22a5\u2312\u2202\u2207\u2261\u2252\u226a\u226b\u221a\u223d\u221d\u2235\u222b\u222c\u212b\u2030\u266f\u266d\u266a\u2020\u2021\u00b6\u25ef";
		for (int i = 0; i < extReplace.length(); i++) {// 16bit内code
			addExtFix(extReplace.charAt(i));
		}

		addExtFix('\u2010');// Hyphen
		addExtFix('\u2015');// Horizontal Bar
		addExtFix('\u2501');// Box Drawings Heavy Horizontal
		addExtFixAsHex('\u7006');

		addExtFix('\uff5f', "\u300a");
		addExtFix('\uff60', "\u300b");
	}
	private static void addExtFix(char codePoint, String fix) {
		extFixMap.put((int)codePoint, fix);
	}
	/**
	 * Example: kuromarunum(3) gives "<b>(3)</b>", siromarunum(3) gives "3", and parnum(3) gives
	 * "(3)".
	 */
	private static String kuromarunum(int n) {
		return "<b>(" + Integer.toString(n) + ")</b>";
	}
	private static String siromarunum(int n) {
		return Integer.toString(n);
	}
	private static String parnum(int n) {
		return "(" + n + ")";
	}

	static String code2hex(char chCode) {
		return String.format("&#x%x;", (int)chCode);
	}
	private static void addExtFixAsHex(char codePoint) {
		addExtFix(codePoint, code2hex(codePoint));
	}
	private static void addExtFix(char codePoint) {
		addExtFix(codePoint, Character.toString(codePoint));
	}

	/**
	 * Checks run in a fixed order and the first match wins: the fix table, the full-width and
	 * Greek pass-through, the reference ranges, the wave dash, the cached-ok set, the
	 * cached-reference set, and last the encode/decode round trip. Moving the table check later
	 * would let its entries fall into the range rules.
	 */
	static public String convert(String lineBuf) {
		StringBuffer sb = new StringBuffer(lineBuf.length());
		// Steps by code point, so a surrogate pair counts as one character; its code point is at
		// least 0xe000, so it becomes one reference.
		for (int i = 0; i < lineBuf.length(); i = lineBuf.offsetByCodePoints(i, 1)) {
			int codePoint = lineBuf.codePointAt(i);
			{
				String fix = extFixMap.get(codePoint);
				if (fix != null) {
					sb.append(fix);
					continue;
				}
			}
			// 全角形・ギリシャ文字はそのまま
			if (0xff00 <= codePoint && codePoint <= 0xffff
					|| 0x0391 <= codePoint && codePoint <= 0x03a9
					|| 0x03b1 <= codePoint && codePoint <= 0x03c9 && codePoint != 0x03c2
					) { sb.append(lineBuf.charAt(i)); continue; }
			// 以下の範囲の文字はHTML参照に
			if (0x80 <= codePoint && codePoint < 0x0400 // 拡張ラテン等
				|| 0x0500 <= codePoint && codePoint < 0x3000 // 記号など
				|| 0xe000 <= codePoint // PUA以降
				) {
				// The code point is recorded so checkExtChSet can later look for it in the gaiji
				// map.
				sb.append(String.format("&#x%x;", codePoint));
				extChSet.add(codePoint);
				continue;
			}
			if (codePoint == 0x301c) { sb.append('\uff5e'); continue; } // 波ダッシュを全角チルダに

			// 以降、機種依存文字判定
			char ch = lineBuf.charAt(i);
			// Results of earlier round trips are cached, so each character is encoded at most once
			// per run.
			if (sjisOkSet.contains(ch)) {
				sb.append(ch); continue;
			}
			if (extChSet.contains(codePoint)) {
				sb.append(String.format("&#x%x;", codePoint));
				continue;
			}
			String str = lineBuf.substring(i, i + 1);
			// A character the encoding cannot map comes back altered after decoding, which makes
			// the equality test fail.
			try {
				byte[] bArr = str.getBytes(ZephyrUtil.JIS_CODE);
				str = new String(bArr, ZephyrUtil.JIS_CODE);
				if (lineBuf.substring(i, i + 1).equals(str)) {
					sjisOkSet.add(ch); // 変換可能な文字として登録
					sb.append(ch);
				} else {
					extChSet.add(codePoint);
					sb.append(String.format("&#x%x;", codePoint));
				}
			} catch (UnsupportedEncodingException e) {
				System.err.println(e);
				// An unsupported encoding name ends the process with status 1.
				System.exit(1);
			}
		}
		return sb.toString();
	}
	private static final HashSet<Character> sjisOkSet = new HashSet<Character>();
	private static final Pattern HEX = Pattern.compile("&#(x?)([0-9a-fA-F]+);");
	/**
	 * Reverses the references: "a&#x41;b" gives "aAb" and "&#65;" gives "A", while text outside
	 * any match is copied unchanged.
	 */
	public static String hex2uni(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		Matcher m = HEX.matcher(text);
		int lastEnd = 0;
		while(m.find()) {
			if (lastEnd < m.start()) {
				sb.append(text.substring(lastEnd, m.start()));
			}
			int codePoint;
			if ("x".equals(m.group(1))) {
				codePoint = Integer.parseInt(m.group(2), 16);
			} else {
				codePoint = Integer.parseInt(m.group(2), 10);
			}
			sb.appendCodePoint(codePoint);
			lastEnd = m.end();
		}
		if (lastEnd < text.length()) {
			sb.append(text.substring(lastEnd));
		}
		return sb.toString();
	}

	private void output(String text) {
		System.out.println(text);
	}

	/**
	 * A missing first argument or "-" reads from System.in; each line loses its terminator in
	 * readLine and gets the system one again from println.
	 */
	private void convert(String[] args) throws Exception {
		InputStream in;
		if (args.length > 0 && ! args[0].equals("-")) {
			in = new FileInputStream(new File(args[0]));
		} else {
			in = System.in;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String lineBuf;
		while ((lineBuf = br.readLine()) != null) {
			output(convert(lineBuf));
		}
		br.close();
	}

	/**
	 * Only the first unicode="#x..." match on each line is read as hex; the file is read in the
	 * platform default charset.
	 */
	private void loadGaijiMap(String xml) throws Exception {
		FileInputStream fis = new FileInputStream(new File(xml));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		String lineBuf;
		while ((lineBuf = br.readLine()) != null) {
			Matcher m = unicodePattern.matcher(lineBuf);
			if (m.find()) {
				int codePoint = Integer.parseInt(m.group(1), 16);
				gaijiUniSet.add(codePoint);
			}
		}
		br.close();
	}

	private static final String UNICODE_REGEXP = "unicode=\"#x([^\"]*)\"";
	private static final Pattern unicodePattern = Pattern.compile(UNICODE_REGEXP);
	/**
	 * 変換でHTML参照にした文字がGaijiMapに入っているか確かめる。
	 */
	private void checkExtChSet(String[] args) throws Exception {
		String gaijiMapFile = "../../ebwin/GaijiMap.xml";
		if (args.length >= 3) {
			if (args[2].equals("arabic")) {
				gaijiMapFile = "../../ebwin/ArabicGaijiMap.xml";
			} else if (args[2].equals("sanskrit")) {
				gaijiMapFile = "../../ebwin/SanskritGaijiMap.xml";
			} else {
				gaijiMapFile = args[2];
			}
		}
		loadGaijiMap(gaijiMapFile);
		for (int chCode: extChSet) {
			if (! gaijiUniSet.contains(chCode)) {
				String msg = String.format("&#x%04X=%c is not in %s", chCode, chCode, gaijiMapFile);
				System.err.println("WARN: " + msg);
			}
		}
	}

	private HashSet<Integer> gaijiUniSet = new HashSet<Integer>();

	/**
	 * 「機種依存文字」置換処理を行う
	 */
	public static void main(String[] args) {
		// The check runs only after convert has read all input, because extChSet is filled during
		// conversion; exceptions are printed, not rethrown.
		ZephyrUtil.setShiftJisOutput();
		try {
			UTF8toSJIS me = new UTF8toSJIS();
			me.convert(args);
			if (args.length >= 2 && args[1].equals("check")) {
				me.checkExtChSet(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
