/*
 * Prints one line per dkwMap entry, the DKW number and its page separated by a space, after main
 * has run the inherited load.
 */
package zephyr.taishukan.daikanwa;

import java.util.Map;

/**
 * DKW番号とページを出力する。
 *
 */
public class MakeRefKanji extends MakeDKWHtml {
  private void outputRefs(DKWWords dkw) {
    for (Map.Entry<String, DKWEntry> entry : dkwMap.entrySet()) {
      String dkwNo = entry.getKey();
      System.out.printf("%s %s\n", dkwNo, entry.getValue().page);
    }
  }
  
  public static void main(String[] args) throws Exception {
    MakeRefKanji dkw = new MakeRefKanji();
    dkw.outputRefs(dkw.load(args));
  }
}
