package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

/**
 * Maps EBCODE strings (four uppercase hex digits, such as "A371") to the Unicode text that
 * replaces each gaiji. Keys are compared case-sensitively, so "a371" never matches "A371".
 */
public class R3Gaiji {

	/**
	 * Values may be a single character, a base letter followed by combining marks, markup such as
	 * "<i>", or an empty string for codes that should produce no output.
	 */
	private final TreeMap<String, String> gaijiMap = new TreeMap<>();
	/**
	 * Black right-pointing pointer, used as the sub-reference marker.
	 */
	public static final String SUBREF = "\u25BA";

	/**
	 * Regular expression to parse lines like: &lt;gaijiMap unicode="#xE651"
	 * ebcode="A371" /&gt;
	 */
	private static final Pattern GAIJIMAP = Pattern
			.compile("<gaijiMap unicode=\"#x([0-9A-F]+)\" ebcode=\"([0-9A-F]+)\"");
	/** Regular expressions to parse fontData entries from Gaiji.xml */
	private static final Pattern GAIJI_START = Pattern
			.compile("<fontData ebcode=\"([0-9A-F]+)\">");
	/**
	 * This must be the whole line: an indented or trailing-space end tag does not match, so the
	 * fontData block stays open.
	 */
	private static final String GAIJI_END = "</fontData>";

	/**
	 * Beginning of Unicode private use area. Used as start for automatically
	 * generated Unicode codepoints for unmapped gaiji.
	 */
	private int exUnicode = 0xE000;

	/**
	 * Given an ebcode, returns the given Unicode string from {@link #gaijiMap}
	 * or the input string wrapped inside brackets if not contained in the map
	 *
	 * @param ebcode
	 *            EBCODE passed in from caller
	 * @return Unicode string or wrapped input string if not contained in map
	 */
	public String gaiji(String ebcode) {
		// A null ebcode throws NullPointerException, because a TreeMap with natural ordering
		// rejects null keys.
		String result = gaijiMap.get(ebcode);
		// An empty-string entry is a real mapping and is returned as is, so the code disappears
		// from the output instead of being shown in braces.
		if (result != null) {
			return result;
		}
		// For example, an unmapped "B999" comes back as "{B999}", so unknown codes stay visible in
		// the text.
		return "{" + ebcode + "}";
	}

	/**
	 * Populates {@link #gaijiMap}
	 *
	 * @param filename
	 *            Location of the gaiji map file
	 * @throws Exception if a file cannot be read
	 */
	R3Gaiji(String filename) throws Exception {
		// Every step after this depends on the map file loading; a missing or unreadable file
		// makes the constructor throw before Gaiji.xml is read.
		FileInputStream fis = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));
		String s;
		Matcher m;
		while ((s = br.readLine()) != null) {
			m = GAIJIMAP.matcher(s);
			// Only the first match on a line is used, and only uppercase hex digits match, so
			// lines written with lowercase hex are skipped.
			if (m.find()) {
				// The cast to char keeps only the low 16 bits, so a unicode value above FFFF would
				// map to a different character. If an ebcode appears twice, the later line wins.
				int unicode = Integer.parseInt(m.group(1), 16);
				gaijiMap.put(m.group(2), Character.toString((char)unicode));
			}
		}
		// Gaiji.xml is read only after this, so its blank-glyph entries overwrite any mapping for
		// the same ebcode loaded above.
		br.close();

		// Now add the font definitions from Gaiji.xml
		fis = new FileInputStream(new File("Gaiji.xml"));
		// Gaiji.xml is opened by a relative name, so it is looked up in the process working
		// directory and not next to the map file.
		br = new BufferedReader(new InputStreamReader(fis, "Windows-31J"));

		String ebcode = "";
		boolean inFontData = false, hasGlyph = false;
		while ((s = br.readLine()) != null) {
			// This is a two-state scan: outside a block it looks only for a fontData start tag,
			// and inside a block it looks only for the end tag or glyph lines. Nested start tags
			// are not recognised.
			if (!inFontData) {
				m = GAIJI_START.matcher(s);
				if (m.find()) {
					hasGlyph = false;
					ebcode = m.group(1);
					inFontData = true;
				}
			} else {
				// A fontData block that has no non-blank lines before its end tag maps its ebcode
				// to "". A block that has glyph lines leaves any earlier mapping unchanged.
				if (s.equals(GAIJI_END)) {
					// Store blank Unicode strings for undefined glyphs
					if (!hasGlyph) {
						gaijiMap.put(ebcode, "");
					}
					inFontData = false;
				} else {
					// Lines containing only whitespace do not count as glyph data.
					if (!s.trim().isEmpty()) {
						hasGlyph = true;
					}
				}
			}
		}
		// These puts come after both files have been read, so they always override whatever either
		// file gave for B924 to B938.
		br.close();
		// Actual fonts specials
		gaijiMap.put("B924", "<i>");
		gaijiMap.put("B925", "</i>");
		// Formatting u with "B%X" gives "B926" for 0x926 up to "B938" for 0x938, so 19 codes map
		// to "". This range includes B930.
		for (int u = 0x926; u <= 0x938; u++) {
			gaijiMap.put(String.format("B%X", u), "");
		}
	}

	/**
	 * Built-in table used when no files are given. Every entry is a fixed put, so when a key is
	 * repeated, the last put for it is the one kept.
	 */
	R3Gaiji() {
		gaijiMap.put("A128", "~");
		gaijiMap.put("A12C", "\u02A4");
		gaijiMap.put("A12D", "-"); // superscript -
		gaijiMap.put("A132", "\u0304"); // superscript ¯
		gaijiMap.put("A135", "*");
		gaijiMap.put("A138", "\u00C1"); // Á
		gaijiMap.put("A139", "\u00C9"); // É
		gaijiMap.put("A13A", "\u00CD"); // Í
		gaijiMap.put("A13B", "\u00D3"); // Ó
		gaijiMap.put("A13C", "\u00DA"); // Ú
		gaijiMap.put("A13D", "\u00DD"); // Ý
		gaijiMap.put("A13E", "\u00E1"); // á
		gaijiMap.put("A13F", "\u00E9"); // é
		gaijiMap.put("A140", "\u00ED"); // í
		gaijiMap.put("A141", "\u00F3"); // ó
		gaijiMap.put("A142", "\u00FA"); // ú
		gaijiMap.put("A143", "\u00FD"); // ý
		gaijiMap.put("A144", "\u00C1"); // Á
		gaijiMap.put("A145", "\u00C9"); // É
		gaijiMap.put("A146", "\u00CD"); // Í
		gaijiMap.put("A147", "\u00D3"); // Ó
		gaijiMap.put("A148", "\u00DA"); // Ú
		gaijiMap.put("A14A", "\u00E1"); // á
		gaijiMap.put("A14B", "\u00E9"); // é
		gaijiMap.put("A14C", "\u00ED"); // í
		gaijiMap.put("A14D", "\u00F3"); // ó
		gaijiMap.put("A14E", "\u00FA"); // ú
		gaijiMap.put("A14F", "\u00FD"); // ý
		gaijiMap.put("A161", "\u00C0"); // À
		gaijiMap.put("A162", "\u00C8"); // È
		gaijiMap.put("A167", "\u00E0"); // à
		gaijiMap.put("A168", "\u00E8"); // è
		gaijiMap.put("A169", "\u00EC"); // ì
		gaijiMap.put("A16A", "\u00F2"); // ò
		gaijiMap.put("A16B", "\u00F9"); // ù
		gaijiMap.put("A16E", "\u00C0"); // À
		gaijiMap.put("A16F", "\u00C8"); // È
		gaijiMap.put("A170", "\u00CC"); // Ì
		gaijiMap.put("A171", "\u00D2"); // Ò
		gaijiMap.put("A172", "\u00D9"); // Ù
		gaijiMap.put("A174", "\u00E0"); // à
		gaijiMap.put("A175", "\u00E8"); // è
		gaijiMap.put("A176", "\u00EC"); // ì
		gaijiMap.put("A177", "\u00F2"); // ò
		gaijiMap.put("A178", "\u00F9"); // ù
		gaijiMap.put("A17C", "\u00C4"); // Ä
		gaijiMap.put("A221", "\u00D6"); // Ö
		gaijiMap.put("A222", "\u00DC"); // Ü
		gaijiMap.put("A224", "\u00E4"); // ä
		gaijiMap.put("A225", "\u00EB"); // ë
		gaijiMap.put("A226", "\u00EF"); // ï
		gaijiMap.put("A227", "\u00F6"); // ö
		gaijiMap.put("A228", "\u00FC"); // ü
		gaijiMap.put("A229", "\u00FF"); // ÿ
		gaijiMap.put("A22B", "\u00C2"); // Â
		gaijiMap.put("A22C", "\u00CA"); // Ê
		gaijiMap.put("A22D", "\u00CE"); // Î
		gaijiMap.put("A230", "\u00E2"); // â
		gaijiMap.put("A231", "\u00EA"); // ê
		gaijiMap.put("A232", "\u00EE"); // î
		gaijiMap.put("A233", "\u00F4"); // ô
		gaijiMap.put("A234", "\u00FB"); // û
		gaijiMap.put("A235", "\u0101"); // ā
		gaijiMap.put("A236", "\u0113"); // ē
		gaijiMap.put("A237", "\u012B"); // ī
		gaijiMap.put("A238", "\u014D"); // ō
		gaijiMap.put("A239", "\u016B"); // ū
		gaijiMap.put("A23B", "\u0327"); // combining cedilla
		gaijiMap.put("A23C", "\u00C7"); // Ç
		gaijiMap.put("A23D", "\u00E7"); // ç
		gaijiMap.put("A259", "\u0303"); // combining tilde
		gaijiMap.put("A25E", "\u00E3"); // ã
		gaijiMap.put("A26D", "\u028C"); // turned v
		gaijiMap.put("A26E", "\u00F8"); // ø
		gaijiMap.put("A26F", "\u0259"); // schwa
		gaijiMap.put("A270", "\u025A"); // schwa with hook
		gaijiMap.put("A271", "\u025B"); // open e
		gaijiMap.put("A272", "\u026A"); // small capital I
		gaijiMap.put("A273", "\u0254"); // open o
		gaijiMap.put("A274", "\u028A"); // upsilon
		gaijiMap.put("A275", "\u03B8"); // lowercase theta
		gaijiMap.put("A276", "\u00F0"); // edh, eth
		gaijiMap.put("A277", "\u222B"); // integral
		gaijiMap.put("A278", "\u0292"); // ezh
		gaijiMap.put("A27A", "\u02D0"); // length mark
		gaijiMap.put("A27B", "\u0251"); // Latin small alpha
		gaijiMap.put("A27C", "\u03C6"); // lowercase phi
		gaijiMap.put("A27E", "\u2199"); // SW arrow
		gaijiMap.put("A321", "\u0306"); // combining breve
		gaijiMap.put("A322", "\\");
		gaijiMap.put("A328", "\u02D8"); // breve
		gaijiMap.put("A32D", "\u01D3"); // U with caron
		gaijiMap.put("A32F", "\u0103"); // a with breve
		gaijiMap.put("A334", "\u016D"); // u with breve
		gaijiMap.put("A336", "\u030C"); // caron
		gaijiMap.put("A338", "\u010C"); // C with caron
		gaijiMap.put("A33C", "\u0160"); // Š
		gaijiMap.put("A33D", "\u017D"); // Ž
		gaijiMap.put("A33E", "\u01CE"); // a with caron
		gaijiMap.put("A33F", "\u010D"); // c with caron
		gaijiMap.put("A340", "\u011B"); // e with caron
		gaijiMap.put("A341", "\u013E"); // l with caron
		gaijiMap.put("A342", "\u0148"); // n with caron
		gaijiMap.put("A343", "\u0159"); // r with caron
		gaijiMap.put("A344", "\u0161"); // š
		gaijiMap.put("A345", "\u017E"); // ž

		gaijiMap.put("A348", "\u0328"); // combining ogonek
		gaijiMap.put("A34C", "\u0105"); // a with a tail
		gaijiMap.put("A34D", "\u0119"); // e with a tail
		gaijiMap.put("A353", "\u015F"); // ş
		gaijiMap.put("A354", "\u0163"); // ţ

		gaijiMap.put("A35D", "\u0106"); // C with acute accent
		gaijiMap.put("A35E", "\u015A"); // S with acute accent
		gaijiMap.put("A35F", "\u0107"); // c with acute accent
		gaijiMap.put("A361", "\u015B"); // s with acute accent
		gaijiMap.put("A362", "\u017A"); // z with acute accent

		gaijiMap.put("A447", "\u028F"); // small capital Y
		gaijiMap.put("A448", "\u0265"); // turned h
		gaijiMap.put("A44C", "\u0111"); // d with line on vertical stem
		gaijiMap.put("A44E", "\u00B9"); // superscript 1
		gaijiMap.put("A44F", "\u0141"); // L with stroke
		gaijiMap.put("A450", "\u0272"); // n with left hook
		gaijiMap.put("A452", "\u00BF"); // inverted question mark
		gaijiMap.put("A453", "i");
		gaijiMap.put("A454", "\u0142"); // l with stroke
		gaijiMap.put("A457", "\u00F5"); // õ
		gaijiMap.put("A45A", "\u0151"); // o with double acute

		gaijiMap.put("A45B", "\u00C5"); // Å
		gaijiMap.put("A45C", "\u00E5"); // å
		gaijiMap.put("A471", "\u02D9"); // dot above

		gaijiMap.put("A524", "\u0127"); // h with line through
		gaijiMap.put("A526", "\u0192"); // cursive f (fhook)
		gaijiMap.put("A527", "\u028A"); // upsilon
		gaijiMap.put("A528", "\u028E"); // turned y
		gaijiMap.put("A52A", "\u00FE"); // thorn
		gaijiMap.put("A52B", "\u01BF"); // wynn

		gaijiMap.put("A547", "\u0112"); // Ē

		gaijiMap.put("A549", "\u012A"); // Ī

		gaijiMap.put("A54E", "\u016A"); // Ū

		gaijiMap.put("A55B", "\u03C2"); // final sigma
		gaijiMap.put("A56C", "S");

		gaijiMap.put("A574", "\u01D4"); // u with caron

		// CJK ideographs
		gaijiMap.put("B25B", "\u60f2");
		gaijiMap.put("B25C", "\u7a1e");
		gaijiMap.put("B25E", "\u55c9");
		gaijiMap.put("B25F", "\u5676");
		gaijiMap.put("B260", "\u5660");
		gaijiMap.put("B261", "\u5733");
		gaijiMap.put("B262", "\u62fc");
		gaijiMap.put("B264", "\u6d31");
		gaijiMap.put("B265", "\u7064");
		gaijiMap.put("B266", "\u7085");
		gaijiMap.put("B267", "\u70e4");
		gaijiMap.put("B268", "\u728d");
		gaijiMap.put("B269", "\u73a2");
		gaijiMap.put("B26A", "\u7664");
		gaijiMap.put("B26B", "\u76b6");
		gaijiMap.put("B26C", "\u78e0");
		gaijiMap.put("B26D", "\u7a03");
		gaijiMap.put("B26F", "\u82be");
		gaijiMap.put("B270", "\u8386");
		gaijiMap.put("B272", "\u8604");
		gaijiMap.put("B273", "\u8e70");
		gaijiMap.put("B276", "\u9592");
		gaijiMap.put("B27A", "\u4f97");
		gaijiMap.put("B27B", "\u5088");
		gaijiMap.put("B27C", "\u50f3");
		gaijiMap.put("B27D", "\u50a3");
		gaijiMap.put("B27E", "\u4f64");
		gaijiMap.put("B321", "\u503b");
		gaijiMap.put("B322", "\u4f8a");
		gaijiMap.put("B324", "\u510b");
		gaijiMap.put("B325", "\u52f0");
		gaijiMap.put("B326", "\u5157");
		gaijiMap.put("B327", "\u51f4");
		gaijiMap.put("B328", "\u52d0");
		gaijiMap.put("B329", "\u5361");
		gaijiMap.put("B32A", "\u53b4");
		gaijiMap.put("B32B", "\u5535");
		gaijiMap.put("B32C", "\u560e");
		gaijiMap.put("B32D", "\u5688");
		gaijiMap.put("B32F", "\u57f5");
		gaijiMap.put("B330", "\u5729");
		gaijiMap.put("B331", "\u577b");
		gaijiMap.put("B333", "\u588a");
		gaijiMap.put("B334", "\u579c");
		gaijiMap.put("B335", "\u58e2");
		gaijiMap.put("B336", "\u58e9");
		gaijiMap.put("B337", "\u596d");
		gaijiMap.put("B339", "\u5aa7");
		gaijiMap.put("B33D", "\u5d97");
		gaijiMap.put("B33E", "\u5d4a");
		gaijiMap.put("B33F", "\u5ca2");
		gaijiMap.put("B340", "\u5db4");
		gaijiMap.put("B341", "\u5d0d");
		gaijiMap.put("B343", "\u5d46");
		gaijiMap.put("B344", "\u79ed");
		gaijiMap.put("B346", "\u5e15");
		gaijiMap.put("B347", "\u62d6");
		gaijiMap.put("B348", "\u5ebe");
		gaijiMap.put("B349", "\u609d");
		gaijiMap.put("B34A", "\u6137");
		gaijiMap.put("B34F", "\u6615");
		gaijiMap.put("B351", "\u66fa");
		gaijiMap.put("B352", "\u6677");
		gaijiMap.put("B354", "\u6793");
		gaijiMap.put("B355", "\u67c4");
		gaijiMap.put("B357", "\u68f0");
		gaijiMap.put("B358", "\u68f1");
		gaijiMap.put("B359", "\u6963");
		gaijiMap.put("B35B", "\u90f4");
		gaijiMap.put("B35D", "\u6972");
		gaijiMap.put("B362", "\u6a45");
		gaijiMap.put("B363", "\u6a89");
		gaijiMap.put("B364", "\u6b46");
		gaijiMap.put("B365", "\u6c10");
		gaijiMap.put("B366", "\u6c85");
		gaijiMap.put("B367", "\u6c76");
		gaijiMap.put("B368", "\u6d2e");
		gaijiMap.put("B369", "\u6d87");
		gaijiMap.put("B36A", "\u6f2f");
		gaijiMap.put("B36B", "\u6daa");
		gaijiMap.put("B36C", "\u6ece");
		gaijiMap.put("B36D", "\u6dc4");
		gaijiMap.put("B36E", "\u6dbf");
		gaijiMap.put("B36F", "\u6e44");
		gaijiMap.put("B370", "\u6ff0");
		gaijiMap.put("B372", "\u6ec7");
		gaijiMap.put("B374", "\u6fb6");
		gaijiMap.put("B375", "\u6dd6");
		gaijiMap.put("B376", "\u6ef9");
		gaijiMap.put("B377", "\u6f35");
		gaijiMap.put("B378", "\u6f33");
		gaijiMap.put("B379", "\u6ea7");
		gaijiMap.put("B37A", "\u6ec1");
		gaijiMap.put("B37B", "\u6f5e");
		gaijiMap.put("B37C", "\u6d79");
		gaijiMap.put("B37D", "\u6cad");
		gaijiMap.put("B421", "\u6dae");
		gaijiMap.put("B422", "\u6f62");
		gaijiMap.put("B423", "\u6c94");
		gaijiMap.put("B424", "\u6f7d");
		gaijiMap.put("B425", "\u6fa0");
		gaijiMap.put("B426", "\u6fc9");
		gaijiMap.put("B427", "\u6fa7");
		gaijiMap.put("B428", "\u6f2a");
		gaijiMap.put("B429", "\u6fde");
		gaijiMap.put("B42B", "\u7095");
		gaijiMap.put("B42C", "\u70bb");
		gaijiMap.put("B42D", "\u7146");
		gaijiMap.put("B42E", "\u71c1");
		gaijiMap.put("B430", "\u71fe");
		gaijiMap.put("B431", "\u729b");
		gaijiMap.put("B432", "\u72b0");
		gaijiMap.put("B433", "\u72f3");
		gaijiMap.put("B435", "\u742b");
		gaijiMap.put("B436", "\u73d9");
		gaijiMap.put("B437", "\u73c5");
		gaijiMap.put("B439", "\u741b");
		gaijiMap.put("B43B", "\u756c");
		gaijiMap.put("B43C", "\u7619");
		gaijiMap.put("B43D", "\u75e4");
		gaijiMap.put("B43E", "\u766d");
		gaijiMap.put("B43F", "\u762d");
		gaijiMap.put("B440", "\u7719");
		gaijiMap.put("B442", "\u7762");
		gaijiMap.put("B443", "\u78ad");
		gaijiMap.put("B444", "\u7931");
		gaijiMap.put("B445", "\u795c");
		gaijiMap.put("B446", "\u799b");
		gaijiMap.put("B447", "\u7aa3");
		gaijiMap.put("B448", "\u7aa0");
		gaijiMap.put("B449", "\u8d1b");
		gaijiMap.put("B44A", "\u7b2f");
		gaijiMap.put("B44B", "\u7b60");
		gaijiMap.put("B44E", "\u7dd9");
		gaijiMap.put("B44F", "\u7d47");
		gaijiMap.put("B450", "\u7da6");
		gaijiMap.put("B451", "\u7fdf");
		gaijiMap.put("B453", "\u7fee");
		gaijiMap.put("B454", "\u7ffa");
		gaijiMap.put("B455", "\u80ca");
		gaijiMap.put("B458", "\u8222");
		gaijiMap.put("B459", "\u82b7");
		gaijiMap.put("B45A", "\u82ae");
		gaijiMap.put("B45B", "\u8354");
		gaijiMap.put("B45C", "\u8392");
		gaijiMap.put("B45D", "\u8398");
		gaijiMap.put("B45E", "\u83c7");
		gaijiMap.put("B460", "\u83c9");
		gaijiMap.put("B461", "\u84b4");
		gaijiMap.put("B462", "\u8497");
		gaijiMap.put("B464", "\u83cf");
		gaijiMap.put("B465", "\u8559");
		gaijiMap.put("B467", "\u830c");
		gaijiMap.put("B469", "\u8662");
		gaijiMap.put("B46A", "\u8611");
		gaijiMap.put("B46B", "\u8357");
		gaijiMap.put("B46C", "\u95a9");
		gaijiMap.put("B46F", "\u8772");
		gaijiMap.put("B472", "\u8932");
		gaijiMap.put("B473", "\u8940");
		gaijiMap.put("B474", "\u8a22");
		gaijiMap.put("B476", "\u8dd1");
		gaijiMap.put("B478", "\u8dd7");
		gaijiMap.put("B479", "\u8dc6");
		gaijiMap.put("B47B", "\u909b");
		gaijiMap.put("B47C", "\u90a2");
		gaijiMap.put("B47D", "\u90dd");
		gaijiMap.put("B47E", "\u90df");
		gaijiMap.put("B521", "\u90ef");
		gaijiMap.put("B522", "\u911e");
		gaijiMap.put("B523", "\u9097");
		gaijiMap.put("B524", "\u9131");
		gaijiMap.put("B526", "\u9127");
		gaijiMap.put("B527", "\u9104");
		gaijiMap.put("B528", "\u9095");
		gaijiMap.put("B529", "\u90a1");
		gaijiMap.put("B52A", "\u90b3");
		gaijiMap.put("B52B", "\u90eb");
		gaijiMap.put("B52C", "\u90fe");
		gaijiMap.put("B52D", "\u9148");
		gaijiMap.put("B52E", "\u9106");
		gaijiMap.put("B52F", "\u9116");
		gaijiMap.put("B530", "\u9122");
		gaijiMap.put("B531", "\u912f");
		gaijiMap.put("B532", "\u9278");
		gaijiMap.put("B533", "\u9315");
		gaijiMap.put("B535", "\u931f");
		gaijiMap.put("B537", "\u9239");
		gaijiMap.put("B538", "\u9416");
		gaijiMap.put("B539", "\u9472");
		gaijiMap.put("B53A", "\u95ac");
		gaijiMap.put("B53C", "\u9658");
		gaijiMap.put("B53D", "\u9857");
		gaijiMap.put("B53E", "\u9865");
		gaijiMap.put("B53F", "\u982b");
		gaijiMap.put("B541", "\u9a4a");
		gaijiMap.put("B542", "\u99e2");
		gaijiMap.put("B543", "\u9a36");
		gaijiMap.put("B544", "\u99c3");
		gaijiMap.put("B545", "\u9a20");
		gaijiMap.put("B546", "\u9ac1");
		gaijiMap.put("B547", "\u9ab9");
		gaijiMap.put("B548", "\u9b10");
		gaijiMap.put("B557", "\u9c75");
		gaijiMap.put("B55B", "\u9edf");
		gaijiMap.put("B55D", "\u9e9e");
		gaijiMap.put("B55E", "\u6d60");
		gaijiMap.put("B562", "\u9f70");
		gaijiMap.put("B563", "\u93de");
		gaijiMap.put("B564", "\u5300");
		gaijiMap.put("B826", "\u4f6c");
		gaijiMap.put("B827", "\u84cd");

		// Letters with combining marks
		gaijiMap.put("A150", "\u028C\u0301");
		gaijiMap.put("A151", "\u0278\u0301");
		gaijiMap.put("A160", "\u028C\u0301");
		gaijiMap.put("A16C", "y\u0300");
		gaijiMap.put("A179", "y\u0300");
		gaijiMap.put("A17A", "\u028C\u0300");
		gaijiMap.put("A17B", "\u0278\u0300");
		gaijiMap.put("A23A", "y\u0304");
		gaijiMap.put("A23E", "\u0259\u0301");
		gaijiMap.put("A240", "\u025B\u0301");
		gaijiMap.put("A242", "\u0254\u0301");
		gaijiMap.put("A244", "\u026F\u0301");
		gaijiMap.put("A245", "\u028F\u0301");
		gaijiMap.put("A246", "\u0251\u0301");
		gaijiMap.put("A249", "\u025B\u0301");
		gaijiMap.put("A24A", "\u026A\u0301");
		gaijiMap.put("A24B", "\u0254\u0301");
		gaijiMap.put("A24C", "\u028A\u0301");
		gaijiMap.put("A24F", "\u0251\u0301");
		gaijiMap.put("A250", "\u0259\u0300");
		gaijiMap.put("A252", "\u025B\u0300");
		gaijiMap.put("A253", "\u026A\u0300");
		gaijiMap.put("A254", "\u0254\u0300");
		gaijiMap.put("A255", "\u028A\u0300");
		gaijiMap.put("A258", "\u0251\u0300");
		gaijiMap.put("A25A", "\u025B\u0303");
		gaijiMap.put("A25B", "\u026A\u0303");
		gaijiMap.put("A25C", "\u0254\u0303");
		gaijiMap.put("A25D", "\u0251\u0303");
		gaijiMap.put("A25F", "\u00f1");
		gaijiMap.put("A261", "\u025B\u0303\u0301");
		gaijiMap.put("A262", "\u026A\u0303\u0301");
		gaijiMap.put("A263", "\u0254\u0303\u0301");
		gaijiMap.put("A264", "\u0251\u0303\u0301");
		gaijiMap.put("A265", "\u00E3\u0301");
		gaijiMap.put("A266", "\u028C\u0303\u0301");
		gaijiMap.put("A267", "\u0254\u0303\u0300");
		gaijiMap.put("A26A", "\u0251\u0303\u0300");
		gaijiMap.put("A26C", "\u028C\u0303\u0300");
		gaijiMap.put("A279", "\u014b");
		gaijiMap.put("A27D", "\u1e6d");
		gaijiMap.put("A326", "\u014d\u0301");
		gaijiMap.put("A331", "g\u0306");
		gaijiMap.put("A333", "\u014f");
		gaijiMap.put("A346", "\u1e35");
		gaijiMap.put("A347", "\u1e6f");
		gaijiMap.put("A34E", "\u01eb");
		gaijiMap.put("A357", "H\u0325");
		gaijiMap.put("A358", "h\u0325");
		gaijiMap.put("A359", "m\u0325");
		gaijiMap.put("A35A", "n\u0325");
		gaijiMap.put("A35C", "m\u0301");
		gaijiMap.put("A360", "n\u0301");
		gaijiMap.put("A426", "r\u0301");
		gaijiMap.put("A445", "\u0287");
		gaijiMap.put("A44B", "\u0189");
		gaijiMap.put("A44D", "\u2018");
		gaijiMap.put("A45D", "u\u030A");
		gaijiMap.put("A45E", "y\u030A");
		gaijiMap.put("A45F", "\u1f61");
		gaijiMap.put("A461", "\u1e24");
		gaijiMap.put("A466", "\u1e62");
		gaijiMap.put("A467", "\u1e6c");
		gaijiMap.put("A469", "\u1e0d");
		gaijiMap.put("A46A", "\u1e25");
		gaijiMap.put("A46B", "\u1e33");
		gaijiMap.put("A46C", "\u1e43");
		gaijiMap.put("A46D", "\u1e47");
		gaijiMap.put("A46E", "\u1e5b");
		gaijiMap.put("A46F", "\u1e63");
		gaijiMap.put("A470", "\u1e93");
		gaijiMap.put("A476", "\u0130");
		gaijiMap.put("A478", "\u017b");
		gaijiMap.put("A47A", "\u0117");
		gaijiMap.put("A47B", "\u0121");
		gaijiMap.put("A47C", "\u1e41");
		gaijiMap.put("A47D", "\u1e45");
		gaijiMap.put("A52E", "$");
		gaijiMap.put("A530", "m\u0325\u0301");
		gaijiMap.put("A543", "\u0100");
		gaijiMap.put("A621", "\u00f4");
		gaijiMap.put("A62E", "\u014f");
		gaijiMap.put("A678", "\u1fb3");
		gaijiMap.put("A679", "\u1fc3");
		gaijiMap.put("A67A", "\u1ff3");
		gaijiMap.put("A67B", "\u0259\u0303");
		gaijiMap.put("A921", "\u300a");
		gaijiMap.put("A922", "\u300b");
		gaijiMap.put("A925", "\u3018");
		gaijiMap.put("A926", "\u3019");

		gaijiMap.put("B144", "\u261E"); // white right pointing index
		gaijiMap.put("B14E", "\u01FD"); // ae ligature with acute accent
		gaijiMap.put("B14F", "\u00E6\u0300"); // ae ligature with grave accent
		gaijiMap.put("B150", "\u01FD"); // ae ligature with acute accent
		gaijiMap.put("B151", "\u01E3"); // ae ligature with macron
		gaijiMap.put("B152", "\u00E6\u0303\u0301"); // ae ligature with tilde
													// and acute accent
		gaijiMap.put("B153", "\u00E6\u0303\u0300"); // ae ligature with tilde
													// and grave accent
		gaijiMap.put("B154", "\u00E6\u0303"); // ae ligature with tilde
		gaijiMap.put("B155", "\u00E6"); // ae ligature
		gaijiMap.put("B156", "\u0153\u0301"); // oe ligature with acute accent
		gaijiMap.put("B157", "\u0153\u0300"); // oe ligature with grave accent
		gaijiMap.put("B158", "\u0153\u0301"); // oe ligature with acute
		gaijiMap.put("B158", "\u0153\u0303"); // oe ligature with tilde accent
		gaijiMap.put("B158", "\u0153"); // oe ligature
		gaijiMap.put("B15E", "\u00C6"); // AE ligature
		gaijiMap.put("B15F", "\u2194"); // left right arrow
		gaijiMap.put("B168", "o\u0360\u028A\u0301"); // oʊ joined by double
														// tilde, with acute
														// accent
		gaijiMap.put("B169", "o\u0360\u028A\u0300"); // oʊ joined by double
														// tilde, with grave
														// accent
		gaijiMap.put("B16B", "o\u0360\u028A"); // oʊ joined by double tilde
		gaijiMap.put("B16C", "e\u0360\u026A\u0301"); // eɪ joined by double
														// tilde, with acute
														// accent
		gaijiMap.put("B16F", "e\u0360\u026A"); // eɪ joined by double tilde
		gaijiMap.put("B170", "a\u0360\u028A\u0301"); // aʊ joined by double
														// tilde, with acute
														// accent
		gaijiMap.put("B171", "a\u0360\u028A\u0300"); // aʊ joined by double
														// tilde, with grave
														// accent
		gaijiMap.put("B173", "a\u0360\u028A"); // aʊ joined by double tilde
		gaijiMap.put("B175", "\u00A9"); // copyright
		gaijiMap.put("B176", "\u00AE"); // registered trademark

		gaijiMap.put("B22F", "o\u0360u\u0301"); // ou joined by double tilde,
												// with acute accent
		gaijiMap.put("B230", "o\u0360u"); // ou joined by double tilde
		gaijiMap.put("B73D", "\u0153"); // oe ligature

		// B939 maps to SUBREF, the sub-reference marker that callers can compare against.
		gaijiMap.put("B939", SUBREF);
		gaijiMap.put("B924", "<i>");
		gaijiMap.put("B925", "</i>");
		gaijiMap.put("B926", "");
		gaijiMap.put("B927", "");
		gaijiMap.put("B928", "");
		gaijiMap.put("B929", "");
		gaijiMap.put("B92A", "");
		gaijiMap.put("B92B", "");
		gaijiMap.put("B92C", "");
		gaijiMap.put("B92D", "");
		gaijiMap.put("B92E", "");
		gaijiMap.put("B92F", "");
		gaijiMap.put("B931", "");
		gaijiMap.put("B932", "");
		gaijiMap.put("B933", "");
		gaijiMap.put("B934", "");
		gaijiMap.put("B935", "");
		gaijiMap.put("B936", "");
		gaijiMap.put("B937", "");
		gaijiMap.put("B938", "");

	}

	/**
	 * Prints one gaijiMap line for each EBCODE from start to end inclusive, in a format GAIJIMAP
	 * can read back. Within each row, only cells 21 to 7E are visited.
	 */
	private void dumpGaiji(int start, int end) {
		for (int i = start; i <= end; i++) {
			// The EBCODE key is built as four uppercase hex digits to match the form of the map
			// keys.
			String ebcode = String.format("%04X", i);
			String glyph = gaijiMap.get(ebcode);
			// Only single-character values can be written as one unicode attribute. Empty strings,
			// "<i>" markup and letter-plus-combining-mark sequences all fall through to the
			// private-use branch.
			if (glyph != null && glyph.length() == 1) {
				// Alt text is looked up in ZephyrUtil.uniChMap by that character. When there is no
				// entry, an empty alt attribute is printed.
				String alt = ZephyrUtil.uniChMap.get(glyph.charAt(0));
				if (alt != null) {
					// Because i is never below 0xA121, "%4X" always fills four digits here, so
					// there is no padding.
					System.out.printf("<gaijiMap unicode=\"#x%04X\" ebcode=\"%4X\" alt=\"%s\" />\n", 
							(int) glyph.charAt(0), i, alt);
				} else {
					// This line is the same as the one above except that alt is left empty.
					System.out.printf("<gaijiMap unicode=\"#x%04X\" ebcode=\"%4X\" alt=\"\" />\n", 
						(int) glyph.charAt(0), i);	
				}
			} else {
				// write out generic private use area codepoint
				System.out.printf("<gaijiMap unicode=\"#x%04X\" ebcode=\"%4X\" alt=\"\" />\n", 
					exUnicode, i);
				// exUnicode is an instance field and is never reset. A second dump on the same
				// instance continues numbering from where the first one stopped, and codes with no
				// map entry also use up a codepoint.
				exUnicode++;
			}
			// after xx7E continue at the next row's xx21
			if ((i & 0xFF) == 0x7E) {
				// Setting i to row + 0x120 lets the loop's i++ land on the next row's 0x21. For
				// example, 0xA17E becomes 0xA220, and the increment gives 0xA221, so cells 7F to
				// 120 are never visited.
				i = (i & 0xFF00) + 0x120;
			}
		}
	}

	private void dumpGaijiMap() {
		// The two ranges are dumped in order, so the private-use codepoints given to the B block
		// follow on from those used by the A block.
		dumpGaiji(0xA121, 0xA926);
		dumpGaiji(0xB144, 0xB939);
	}

	/**
	 * Prints the built-in gaiji table as gaijiMap lines.
	 *
	 * @param args
	 *            Command-line argument list
	 */
	public static void main(String[] args) {
		// Uses the no-argument constructor, so only the built-in table is printed and no map file
		// or Gaiji.xml is read.
		R3Gaiji gaiji = new R3Gaiji();
		gaiji.dumpGaijiMap();
	}
}
