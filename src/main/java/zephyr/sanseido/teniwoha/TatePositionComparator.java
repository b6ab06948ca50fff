/*
 * Orders PDFBox text positions for vertical reading: larger x first, so right columns come first,
 * then smaller y first; same column needs exactly equal x.
 */
package zephyr.sanseido.teniwoha;

import java.util.Comparator;

import org.apache.pdfbox.text.TextPosition;

/**
 * 縦書きの読み順 (右の行から、行内は上から)。
 */
public class TatePositionComparator implements Comparator<TextPosition> {
    @Override
    public int compare(TextPosition a, TextPosition b) {
        int c = Float.compare(b.getX(), a.getX());
        return c != 0 ? c : Float.compare(a.getY(), b.getY());
    }
}
