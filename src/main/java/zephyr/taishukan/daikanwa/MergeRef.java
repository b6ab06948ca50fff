/*
 * Copies ref0.txt to standard output, substituting lines from ref.txt that are indexed by their
 * first 16 characters.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * ref0.txt の各行を、先頭16文字が一致する ref.txt の行に置き換えて出力する。
 *
 */
public class MergeRef {

  private void merge() throws Exception {
    FileInputStream stream;
    BufferedReader reader;
    stream = new FileInputStream(new File("ref.txt"));
    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    String line;
    HashMap<String, String> map= new HashMap<String, String>();
    while ((line = reader.readLine()) != null) {
      // Only lines starting with "D" and longer than 16 characters are indexed; a later line with
      // the same prefix overwrites an earlier one.
      if (line.startsWith("D") && line.length() > 16) {
        map.put(line.substring(0, 16), line);
      }
    }
    reader.close();

    stream = new FileInputStream(new File("ref0.txt"));
    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    while ((line = reader.readLine()) != null) {
      // The whole ref0.txt line is the key, so a line is replaced only when it equals a stored
      // 16-character prefix; any other line passes through unchanged.
      String s = map.get(line);
      if (s != null) {
        System.out.println(s);
      } else {
        System.out.println(line);
      }
    }
    reader.close();

  }
  
  public static void main(String[] args) throws Exception {
    MergeRef merge = new MergeRef();
    merge.merge();
  }
}
