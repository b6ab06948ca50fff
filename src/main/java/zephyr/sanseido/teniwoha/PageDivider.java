/*
 * Finds the layout of a page by rendering it as a black-and-white image: horizontal rules near
 * given height ratios, and white columns at the left and right, both converted to PDF points.
 * processPage must run for a page before findPart or isLemma, which read the barYs and marginXs it
 * sets. findPart places a character in the part between two consecutive rules inside the margins.
 * isLemma flags characters lying just below the upper rule of their part.
 */
package zephyr.sanseido.teniwoha;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.TextPosition;

import zephyr.util.BIMUtil;

// 大辞林のページの構造解析
public class PageDivider {

    private final PDFRenderer pdfRenderer;
    private final int dpi;
    private final float[] yRatios;

    PageDivider(PDDocument document, int dpi, float[] yRatios) {
        this.pdfRenderer = new PDFRenderer(document);
        this.dpi = dpi;
        this.yRatios = yRatios;
    }

    // 事前にページごとに求めた値

    private float[] barYs = null;
    /**
     * Left and right margin x values in points; characters must lie strictly between them.
     */
    private float[] marginXs = null;

    // 無効セクション番号
    public static int OUT_PART = -1;

    // 区画の上の横線からこの距離以内にある文字を見出し語とみなす
    private final float LEMMA_MARGIN = 7.8f;

    /**
     * Float division keeps the ratio; with integers, 602 / 2200 would give 0.
     */
    private float div(int a, int b) {
        return (float)a / (float)b;
    }

    // y とその上の2行の黒点数の合計から、横線が含まれるかを調べる。
    private boolean findHorizontalLine(BufferedImage image, int y, int lineLen) {
        // Summing three rows lets a rule that spans up to three rows still reach the threshold,
        // e.g. 1120 of a 1600-pixel width.
        int line = BIMUtil.horizontalBlackNum(image, y - 2) +
            BIMUtil.horizontalBlackNum(image, y - 1) +
            BIMUtil.horizontalBlackNum(image, y);
        return (line >= lineLen);
    }

    private float[] findBarYs(int pageNo, BufferedImage image, float pageHeight) {
        int w = image.getWidth();
        int h = image.getHeight();
        // 所定位置から上下1/4インチの範囲で、幅の70%以上の横線を探す。
        int lineLen = 70 * w / 100;
        LinkedList<Integer> l = new LinkedList<Integer>();
        // A quarter inch in pixels; at 200 dpi the search goes 50 rows each way.
        int delta = dpi / 4;
        for (float yRatio : yRatios) {
            int y0 = (int)(yRatio * h);
            // Each step tries below then above, so the nearest row wins, with below preferred at
            // equal distance; the break keeps at most one rule per ratio.
            for (int j = 0; j < delta; j++) {
                int y = y0 + j;
                if (findHorizontalLine(image, y, lineLen)) {
                    l.add(y);
                    break;
                }
                y = y0 - j;
                if (findHorizontalLine(image, y, lineLen)) {
                    l.add(y);
                    break;
                }
            }
        }
        System.err.println(pageNo + "\t" + l);
        // When a rule is missed, the array is shorter and findPart yields fewer parts.
        if (l.size() != 5) {
            System.err.println("横線検出失敗：ページ" + pageNo + "\t" + l.size());
        }
        // PDFポイント値を返す。
        float[] fa = new float[l.size()];
        for (int i = 0; i < fa.length; i++) {
            // Pixel row to points by proportion; row 602 of 2200 on an 842-point page gives about
            // 230.4.
            fa[i] = div(l.get(i), h) * pageHeight;
        }
        return fa;
    }

    // start位置からstep刻みで走査して、縦方向の白い列を求める。
    private int findWhiteHorizontal(int pageNo, BufferedImage image, int start, int step) {
        int maxX = image.getWidth();
        // A column counts as white with fewer than height/1000 black pixels, i.e. under 2 at 2200
        // rows.
        int maxBlank = image.getHeight() / 1000;
        for (int x = start; 0 <= x && x < maxX; x += step) {
            int vertical = BIMUtil.verticalBlackNum(image, x);
            if (vertical < maxBlank) {
                return x;
            }
        }
        // find failed
        System.err.println("縦方向余白失敗：ページ" + pageNo);
        // On failure, the image edge in the scan direction is returned.
        return step > 0 ? maxX - 1 : 0; // 不適切な値だが、どうにかしのごう
    }

    private float[] findHorizontalMargin(int pageNo, BufferedImage image, float pageWidth) {
        int w = image.getWidth();
        // The left margin is scanned leftward from 10% of the width, the right one rightward from
        // 90%.
        int left = findWhiteHorizontal(pageNo, image, w / 10, -1);
        int right = findWhiteHorizontal(pageNo, image, w - w / 10, 1);
        return new float[]{ div(left, w) * pageWidth, div(right, w) * pageWidth };
    }

    // ページを描画して、横線の位置と左右の余白を求める
    void processPage(int pageNo, PDPage page) throws IOException {
        // The renderer's page index is zero-based, while pageNo is one-based.
        BufferedImage image = pdfRenderer.renderImageWithDPI(pageNo - 1, dpi, ImageType.BINARY);
        float pageWidth = page.getMediaBox().getWidth();
        barYs = findBarYs(pageNo, image, page.getMediaBox().getHeight());
        marginXs = findHorizontalMargin(pageNo, image, pageWidth);
    }

    // pc の座標を基にセクション番号を求める
    int findPart(TextPosition pc) {
        float x = pc.getX();
        if (x <= marginXs[0] || marginXs[1] <= x) {
            return OUT_PART;
        }
        // The glyph's top, compared with the rule positions.
        float y = pc.getY() - pc.getHeight();
        if (barYs.length == 0 || y <= barYs[0]) {
            return OUT_PART;
        }
        // With rules [40, 190, 350, 500, 650], y = 200 gives part 2 and y = 700 gives OUT_PART.
        for (int i = 1; i < barYs.length; i++) {
            if (y < barYs[i]) {
                return i;
            }
        }
        return OUT_PART;
    }

    // pc の座標を基に見出し語かを判定する。
    // findPartで分類した同じセクションからのキャラクターが対象。
    boolean isLemma(TextPosition pc, int part) {
        // part must come from findPart, so barYs[part - 1] exists; true when the glyph top is
        // within 7.8 points below that rule.
        return (pc.getY() - pc.getHeight()) - barYs[part - 1] <= LEMMA_MARGIN;
    }

}
