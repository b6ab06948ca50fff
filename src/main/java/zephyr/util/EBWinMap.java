/*
 * Reads a UTF-8 mapping file into a map from upper-cased hex code to the character for a hex code
 * point; replace looks codes up case-insensitively.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EBWin の外字マップ (hA121	u00E9 / zB021	u4E00)。
 */
public class EBWinMap {
	/**
	 * Matches lines such as zB021, a tab and u4E00, mapping B021 to U+4E00; other lines are
	 * skipped, and h and z lines with the same code share one key, so the later line wins.
	 */
	private static final Pattern MAP_LINE = Pattern.compile("^[hz]([0-9a-fA-F]+)\tu([0-9a-fA-F]+)");
	private final HashMap<String, String> map = new HashMap<String, String>();

	public EBWinMap(String filename) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		try {
			for (String line; (line = br.readLine()) != null;) {
				Matcher m = MAP_LINE.matcher(line);
				if (m.find())
					map.put(m.group(1).toUpperCase(), new String(Character.toChars(Integer.parseInt(m.group(2), 16))));
			}
		} finally {
			br.close();
		}
	}

	/** 外字コード(A121など)に対応する文字、なければ null */
	public String replace(String code) {
		return map.get(code.toUpperCase());
	}
}
