package zephyr.iwanami.jukugohoni;

import zephyr.util.ZephyrUtil;

/** PDFの指定ページをHTMLテキスト化する */
public class PDF2Text {
    public PDF2Text() {}
    
    private void load(String path) throws Exception {
        TextStripper ts = new TextStripper(path);
        System.out.println("<html><body>");
        // Three page ranges are written in this order into one html body. Pages 26 and 1951 are
        // never loaded.
        ts.load(3, 25, false);
        ts.load(27, 1950, true);
        ts.load(1952, 2010, false);
        System.out.println("<h1>著作権</h1>");
        System.out.println("<p>(C) 甲野一郎，乙川二郎，Hanako Example 2016</p>");
        System.out.println("</body></html>");
        
    }
    
    public static void main(String[] args) throws Exception {
        final String pdf = args.length > 0 ? args[0] : "熟語本位英和中辞典新版.pdf";
        ZephyrUtil.setUTF8Output();
        final PDF2Text p2t = new PDF2Text();
        p2t.load(pdf);
    }

}
