/*
 * Loads a map from four-character EB codes to Unicode hex from an XML file read line by line,
 * using the first regex match on each line. `eb2uni` turns a code into an HTML numeric character
 * reference, or warns and returns the code in braces when it is unmapped. A duplicate `ebcode`
 * keeps the last line's value.
 */
package zephyr.kenkyusha.encol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gaiji {
  /**
   * Both attributes must be exactly four characters, appear on one line, and appear in this order.
   */
  private static final Pattern GAIJI_MAP =
      Pattern.compile("<gaijiMap unicode=\"#x(....)\" ebcode=\"(....)\"");
  private final HashMap<String, String> eb2uniMap = new HashMap<String, String>();

  public Gaiji(String gaijiXml) throws Exception {
    FileInputStream fs = new FileInputStream(new File(gaijiXml));
    BufferedReader reader = new BufferedReader(new InputStreamReader(fs, "Windows-31J"));
    String line;
    while ((line = reader.readLine()) != null) {
      Matcher m = GAIJI_MAP.matcher(line);
      if (m.find()) {
        eb2uniMap.put(m.group(2), m.group(1));
      }
    }
    reader.close();
  }

  public String eb2uni(String eb) {
    String uni = eb2uniMap.get(eb);
    if (uni != null) {
      return "&#x" + uni + ";";
    } else {
      System.err.println("Unknown Gaiji: " + eb);
      return "{" + eb + "}";
    }
  }
}
