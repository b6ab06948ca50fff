/*
 * Prints to standard output an HTML page index of scanned page images stored as .bmp files. The
 * files sit in subdirectories named by volume number under one base directory. loadTop writes the
 * html/body wrapper and calls load once per volume number in the inclusive range. load skips
 * volumes whose directory is missing and writes one dt/key/dd entry per image file.
 */
package zephyr.taishukan.daikanwa;

import java.io.File;
import java.util.Arrays;

/** BMPページのページ目録を作成する。 */
public class MakeBMPPageIndex {
    /**
     * File names are expected to start with a four-digit, zero-padded page number.
     */
    private void load(File path) throws Exception {
        if (!path.exists())
            return;

        String volstr = path.getName();
        int vol = Integer.parseInt(volstr);
        // The volume number indexes MakeDKWHtml.PAGE_OFFSET directly, so a volume outside that
        // array's range throws.
        int offset = MakeDKWHtml.PAGE_OFFSET[vol];

        System.out.println("<h1>第" + volstr + "巻</h1>");

        // The image src is relative: the base directory's own name plus the volume, such as "p/3",
        // not the full path given.
        String dir = path.getParentFile().getName() + "/" + volstr;
        String[] bmps = path.list();
        // With zero-padded names, name order is also page order.
        Arrays.sort(bmps);

        for (String bmp : bmps) {
            if (bmp.endsWith(".bmp")) {
                // Leading zeros are dropped, so volume 3 and "0012.bmp" give the label "3.12";
                // "0000.bmp" gives "3.".
                String pageno = volstr + "." + bmp.substring(0, 4).replaceFirst("^0*", "");
                // The running page number adds the volume's offset to the page; if the offset were
                // 100, page 12 would give 112. Both the label and this number are written as keys.
                int kon = Integer.parseInt(bmp.substring(0, 4)) + offset;
                System.out.printf("<dt noindex=\"1\">%s (=%d)</dt><key>%s</key><key>%s</key><dd><p><img src=\"%s/%s\"/></p></dd>\n", pageno, kon, pageno, kon, dir, bmp);
            }
        }
    }

    /**
     * Volumes are processed in ascending order, from volFrom to volEnd inclusive; if volFrom is
     * greater than volEnd, only the empty wrapper is printed.
     */
    private void loadTop(String dir, int volFrom, int volEnd) throws Exception {
        System.out.println("<html><body>");

        File path = new File(dir);
        for (int i = volFrom; i <= volEnd; ++i) {
            load(new File(path, Integer.toString(i)));
        }

        System.out.println("</body></html>");
    }

    public static void main(String[] argv) throws Exception {
        // Positional arguments are base directory, first volume and last volume; the defaults are
        // "p", 1 and 2.
        String dir = argv.length > 0 ? argv[0] : "p";
        int volFrom = argv.length > 1 ? Integer.parseInt(argv[1]) : 1;
        int volEnd = argv.length > 2 ? Integer.parseInt(argv[2]) : 2;

        new MakeBMPPageIndex().loadTop(dir, volFrom, volEnd);
    }
}
