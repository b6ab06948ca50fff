/*
 * Extracts text page by page from a PDF with PDFBox, splitting each page into four parts bounded
 * by printed horizontal rules. For each page in the chosen range, processPage lets the stripper
 * collect characters, has divider locate rules and margins from a rendered image, and buckets
 * characters by part through divideParts. It prints each part after a dashed line and starts a new
 * starred line where divider judges a character to be a headword. load must create divider before
 * getText, because processPage uses it.
 */
package zephyr.sanseido.teniwoha;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PDF2Text extends PDFTextStripper {

    private static final TatePositionComparator POS_COMP = new TatePositionComparator();

    /**
     * Null until load creates it for the document being read.
     */
    private PageDivider divider;

    public PDF2Text() throws IOException {
        this.divider = null;
    }

    // 縦横分析して、ページを４分割する。
    private LinkedList<TextPosition>[] divideParts() {
        // Slot part-1 holds part number part, since findPart numbers parts from 1.
        LinkedList<TextPosition>[] pl = new LinkedList[4];
        for (int i = 0; i < pl.length; i++) {
            pl[i] = new LinkedList<TextPosition>();
        }
        for (List<TextPosition> pa : getCharactersByArticle()) {
            for (TextPosition pc : pa) {
                int part = divider.findPart(pc);
                if (1 <= part && part <= 4) {
                    pl[part - 1].add(pc);
                } else {
                    System.err.printf("(%.1f, %.1f)=%s\n",
                                      pc.getX(),
                                      pc.getY(), pc.toString());
                }
            }
        }
        // Each part is ordered with TatePositionComparator before printing.
        for (LinkedList<TextPosition> p : pl) p.sort(POS_COMP);
        return pl;
    }

    // 指定範囲のページについて、区画ごとに文字を出力する。
    @Override
    public void processPage(PDPage page) throws IOException {
        // The super call comes first so that the characters read by getCharactersByArticle in
        // divideParts belong to this page.
        super.processPage(page);
        int pageNo = getCurrentPageNo();
        // Keeps rendering and printing to the requested pages.
        if (pageNo < getStartPage() || getEndPage() < pageNo) {
            return;
        }
        System.err.print(pageNo + " ");
        divider.processPage(pageNo, page);
        LinkedList<TextPosition>[] pl = divideParts();
        for (int i = 0; i < pl.length; i++) {
            System.out.println("-----------------------");
            for (TextPosition pc : pl[i]) {
                String s = pc.toString();
                s = s.trim();
                // Whitespace-only characters print a ＄ placeholder and skip the headword test.
                if (s.length() == 0) {
                    System.out.print("＄");
                    continue;
                }
                // isLemma expects the 1-based part number, hence i + 1.
                if (divider.isLemma(pc, i + 1)) {
                    System.out.println();
                    System.out.print("★　");
                }
                System.out.print(s);
            }
            System.out.println();
        }
        System.out.println();
        System.out.println();
        System.out.println();
    }

    /**
     * Fractions of the rendered height where the five rules are expected; five rules bound four
     * parts, and at 2200 pixels 0.2740 gives a search centre at row 602.
     */
    private static final float[] PART_Y_RATIOS = {
        0.0480f,
        0.2740f,
        0.5000f,
        0.7240f,
        0.9460f,
    };

    private void load(String fname, int startPage, int endPage, int dpi) throws Exception {
        System.err.println(fname);
        PDDocument document = PDDocument.load(new File(fname));
        try {
            // The divider holds a renderer bound to this document, so it is created per document.
            divider = new PageDivider(document, dpi, PART_Y_RATIOS);
            setStartPage(startPage);
            setEndPage(endPage);
            getText(document);
        } finally {
            document.close();
        }
    }

    public static void main(String[] args) throws Exception {
        // Defaults: sample.pdf, page 1 to the last page, 200 dpi.
        String fname = args.length > 0 ? args[0] : "sample.pdf";
        int startPage =  args.length > 1 ? Integer.parseInt(args[1]) : 1;
        int endPage =  args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE;
        int dpi = args.length > 3 ? Integer.parseInt(args[3]) : 200;
        PDF2Text app = new PDF2Text();
        app.load(fname, startPage, endPage, dpi);
    }

}
