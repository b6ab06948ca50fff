/*
 * Filters UTF-8 dictionary body lines from standard input to standard output. Each line first gets
 * fixed string and regex replacements. Jump elements then become in-page anchors or figure images.
 * Japanese words from yakugo elements are then added as extra keys between the dt and its dd. A
 * static counter sums the added keys, and the total is reported on standard error at the end.
 */
package zephyr.obunsha.royalfrjp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendJPKeys;
import zephyr.util.AppendLatinKeys;
import zephyr.util.ZephyrUtil;

public class SedBodyHtml {
	
	private static final String[][] REPLACES = { 
		{"&lt;", "<"},
		{"&gt;", ">"},
		{"&amp;amp;", "&"},
		{"&amp;", "&"},
		{"<b>［用例］</b>", "［用例］"},
		{"((", "《"},
		{"))", "》"},
		
		{"&hellip;", "..."},
		{"&rarr;", "→"},
		{"&larr;", "←"},
		{"&hArr;", "⇔"},
		{"&rArr;", "⇒"},
		{"&dagger;", "†"},
		{"&minus;", "-"},
		{"&mdash;", "―"},
		
		{"℃&deg;C", "℃"},
		{"&radic;", "√"},

	};
	
	/**
	 * The first rule drops a head word that the definition repeats at its start: <dt
	 * id="x">chat</dt><dd><p> chat le... becomes <dt id="x">chat</dt><dd><p>le.... The other two
	 * trim spaces inside p.
	 */
	private static final String[][] REG_REPLACES = { 
			{"(<dt[^>]+>)(.+?)</dt><dd><p> *\\2 *", "$1$2</dt><dd><p>"},
			{"<p> +", "<p>"}, {" +</p>", "</p>"},
	};
	
	private static final String JUMP_REGEXP = "<jump onClick=\"(.+?)\">(.+?)</jump>";
	private static final Pattern JUMP = Pattern.compile(JUMP_REGEXP);
	private static final String WORDJUMP_REGEXP = "jump\\('([^']+)','[^']*'\\)";
	private static final Pattern WORDJUMP = Pattern.compile(WORDJUMP_REGEXP);
	/**
	 * For openNewWin('../pdf/zu12.pdf','ZUHAN'), group 2 is zu12 and group 3 is ZUHAN.
	 */
	private static final String PDFJUMP_REGEXP = "openNewWin\\('[\\./]+/([^/]+/(.+?)\\.pdf)','(.+?)'\\)";
	private static final Pattern PDFJUMP = Pattern.compile(PDFJUMP_REGEXP);
	private static final String YAKUGO_REGEXP = "<yakugo>(.+?)</yakugo>";
	private static final Pattern YAKUGO = Pattern.compile(YAKUGO_REGEXP);
	private static final AppendLatinKeys LATKEY = new AppendLatinKeys();
	/**
	 * Shared by every line of a run, so the final message reports the total for the whole input.
	 */
	private static int nJPKey = 0;

	private static String fixJump(String line) {
		Matcher jmpm = JUMP.matcher(line);
		int idx = 0;
		final StringBuffer sb = new StringBuffer();
		final StringBuffer endsb = new StringBuffer();
		while (jmpm.find()) {
			// Text between jump elements is copied unchanged.
			if (idx < jmpm.start()) {
				sb.append(line.substring(idx, jmpm.start()));
			}
			String link = jmpm.group(1);
			String word = jmpm.group(2);
			// jump('id','...') links become anchors to #id within the same output.
			if (link.startsWith("jump")) {
				Matcher wordjmpm = WORDJUMP.matcher(link);
				if (wordjmpm.find()) {
					sb.append("<a href=\"#").append(wordjmpm.group(1)).append("\">").append(word).append("</a>");
				} else {
					System.err.println("INVALID JUMP1: " + link);
				}
			} else {
				Matcher pdfjmpm = PDFJUMP.matcher(link);
				if (pdfjmpm.find()) {
					String pdf = pdfjmpm.group(2);
					// ZUHAN links become a bracketed anchor, and their image paragraph is
					// collected in endsb. Other PDF links keep only their text.
					if (pdfjmpm.group(3).equals("ZUHAN")) {
						sb.append("【<a href=\"#").append(pdf).append("\">").append(word).append("</a>】");
						endsb.append("<p id=\"").append(pdf).append("\"><img src=\"jpg/").append(pdf).append(".jpg\"/></p>");
					} else {
						sb.append(jmpm.group(2));
					}
				}
			}
			idx = jmpm.end();
		}
		if (idx < line.length()) {
			if (endsb.length() > 0) {
				// figure images are inserted just before the closing </dd>
				int ddend = line.lastIndexOf("</dd>");
				if (ddend <= 0) {
					System.err.println("INVALID LINE without </dd>");
					return line;
				}
				sb.append(line.substring(idx, ddend)).append(endsb).append("</dd>");
			} else {
				sb.append(line.substring(idx));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Collects the distinct Japanese words (JPWORD group 2) from every yakugo element in dd,
	 * sorted by the TreeSet. The base key comes from the first JPWORD match in the dt text and is
	 * null if none matches. An entry with no yakugo words gets an empty string.
	 */
	private static String makeJPKeys(String dt, String dd, String keyType) {
		Matcher ygm = YAKUGO.matcher(dd);
		TreeSet<String> jpWords = new TreeSet<>();
		while (ygm.find()) {
			Matcher kjm = AppendJPKeys.JPWORD.matcher(ygm.group(1));
			while (kjm.find()) {
				String k = kjm.group(2);
				jpWords.add(k);
			}
		}
		String baseky = null;
		if (!jpWords.isEmpty()) {
			nJPKey += jpWords.size();
			Matcher ym = AppendJPKeys.JPWORD.matcher(dt);
			if (ym.find()) {
				baseky = ZephyrUtil.makeKey(ym.group(2));
			}
			return LATKEY.makeKeys(dt, baseky, keyType, jpWords);
		}
		return "";
	}
	
	private static final String DT_DD_REGEXP = "<dt[^>]+>(.+?)</dt>(.*)";
	private static final Pattern DT_DD = Pattern.compile(DT_DD_REGEXP);
	private static String appendJPKeys(String line, String keyType) {
		Matcher m = DT_DD.matcher(line);
		if (!m.find()) return line;
		String dt = m.group(1);
		String dd = m.group(2);
		String keys = makeJPKeys(dt, dd, keyType);
		dd = dd.replace("<yakugo>", "").replace("</yakugo>", "");
		// Keeps everything through </dt>, inserts the keys, then the dd with yakugo tags removed
		// but their text kept.
		line = line.substring(0,m.start(2)) + keys + dd;
		return line;
	}
	
	private static String sed(String line) {
		line = ZephyrUtil.sed(line, REPLACES, REG_REPLACES);
		line = fixJump(line);
		return line;
	}

	private static void sed(final String[] args) throws Exception {
		final InputStream is = System.in;
		final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String keyType = "表記";
		// Only the last argument counts; with no arguments the type stays 表記.
		for (String arg : args) {
			keyType = AppendLatinKeys.getKeyType(arg);
		}
		String line;
		String normalized;
		while ((line = br.readLine()) != null) {
			// Keys are added after the replacements, so DT_DD sees a dd already trimmed by
			// REG_REPLACES.
			normalized = appendJPKeys(sed(line), keyType);
			System.out.println(normalized);
		}
		if (nJPKey > 0) System.err.println("append "+nJPKey+" extra Japanese "+keyType+" keys");
	}

	public static void main(String[] args) {
		// Exceptions are only printed; main still returns normally.
		try {
			ZephyrUtil.setUTF8Output();
			sed(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
