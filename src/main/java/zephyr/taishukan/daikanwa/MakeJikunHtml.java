/*
 * Prints an HTML check page listing each jikun reading with the characters of its DKW entries,
 * using maps filled by the inherited load, which main calls first.
 */
package zephyr.taishukan.daikanwa;

import java.util.LinkedList;

/**
 * 字訓を表示する。
 * 表示確認用。
 *
 */
public class MakeJikunHtml extends MakeDKWHtml {
  private void outputJikunForCheck() {
    System.out.println("<html>");
    System.out.println("<style type=\"text/css\">");
    System.out.println("body { font-size: 9pt; font-family:'花園明朝A','花園明朝B'; }");
    System.out.println("p { margin: 0em 0em; }");
    System.out.println("</style>");
    System.out.println("</head><body>");
    LinkedList<DKWEntry> entryList = new LinkedList<DKWEntry>();
    // Each reading's DKW numbers must resolve in dkwMap; one unknown number stops the whole run
    // with exit status 1. entryList is reused and cleared for each reading.
    for (String jikun : jikun2dkwMap.keySet()) {
      entryList.clear();
      for (String dkwNo : jikun2dkwMap.getList(jikun)) {
        DKWEntry entry = dkwMap.get(dkwNo);
        if (entry == null) {
          System.err.println("字訓：DKWNO不正：" + dkwNo);
          System.exit(1);
        } else {
          entryList.add(entry);
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append("<p>");
      // Full-width parentheses and bar become ASCII, and a full-width space separates the reading
      // from its characters.
      sb.append(jikun.replace("（", "(").replace("）", ")").replace("｜", "|"));
      sb.append("　");
      for (DKWEntry entry : entryList) {
        // Each UCS hex string becomes a numeric character reference such as &#x4E00;; an entry
        // with no UCS value shows ■.
        if (entry.ucsList.size() > 0) {
          for (String s : entry.ucsList) {
            sb.append("&#x");
            sb.append(s);
            sb.append(";");
          }
          sb.append(" ");
        } else {
          sb.append("■ ");
        }
      }
      sb.append("</p>");
      System.out.println(sb.toString());
      
    }
    System.out.println("</body></html>");
  }
  
  public static void main(String[] args) throws Exception {
    MakeJikunHtml dkw = new MakeJikunHtml();
    dkw.load(args);
    dkw.outputJikunForCheck();
  }
}
