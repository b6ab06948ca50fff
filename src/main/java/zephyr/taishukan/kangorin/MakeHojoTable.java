/*
 * Converts a UTF-8 gaiji code listing into a tab-separated table: for each line matching CODE_LINE
 * it prints the character, the two 2-digit numbers joined into one code such as 1601, the third
 * field and the fifth field, dropping the fourth.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeHojoTable {
	private static final Pattern CODE_LINE = Pattern
			.compile("([0-9][0-9])\t([0-9][0-9])\t([0-9A-F]+{4})\t([0-9A-F]+)\t([0-9A-F]+)\t(.)");

	private void load(String gaijiTxtFileName) throws Exception {
		FileInputStream in = new FileInputStream(new File(gaijiTxtFileName));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = CODE_LINE.matcher(line);
			if (m.find()) {
				System.out.println(m.group(6) + "\t" + m.group(1) + m.group(2)
						+ "\t" + m.group(3) + "\t" + m.group(5));
			}
		}
		reader.close();
	}

	public static void main(String[] args) throws Exception {
		ZephyrUtil.setUTF8Output();
		MakeHojoTable m = new MakeHojoTable();
		// The input file name is required; there is no default.
		m.load(args[0]);
	}
}
