/*
 * Splits each scanned page into a left and a right part at a vertical bar near its center and
 * writes both as BMP files. parse walks the numbered input files, convert finds the bar column and
 * calls save twice, and save crops, cleans and trims one part. All sizes are dot counts derived
 * from millimetres at DPI, and one BMPCleaner is shared by every part.
 */
package zephyr.hachette.bailly.abr;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import zephyr.util.BIMUtil;
import zephyr.util.BMPCleaner;

public class MakePages {
     /** Scan resolution */
     final private int DPI = 300;
     /** Margin around the split bar */
     final private int BAR_WIDTH_DOT = BIMUtil.mm2dot(0.2, DPI);
     /** 1 mm in dot */
     final private int ONE_MM_DOT  = BIMUtil.mm2dot(1.0, DPI);
     /** Checking range: width/2 +/- HALF_BAR_CHECK_DOT */
     final private int HALF_BAR_CHECK_DOT = BIMUtil.mm2dot(10.0, DPI);
     /** Estimated Part Width in dot */
     final private int PART_WIDTH_DOT = BIMUtil.mm2dot(63.0, DPI);
     /** BMP Cleaner */
     final private BMPCleaner cleaner = new BMPCleaner(DPI, 10, ONE_MM_DOT, 5);
     
     private void save(BufferedImage page, int x0, int x_size, File outfile, boolean fliplr) throws Exception {
         // Clamps the crop to the image: a negative start becomes 0, and the width is cut so the
         // part never passes the right edge; a width left at zero or below makes getSubimage
         // throw, which parse catches and logs.
         x0 = Integer.max(0, x0);
         x_size = Integer.min(x_size, page.getWidth() - x0);
         // Drops 8 mm at the top and at the bottom, so y_size is the height minus twice that
         // margin.
         final int y0 = 8*ONE_MM_DOT, y_size = page.getHeight() - y0*2;
         final BufferedImage part = page.getSubimage(x0, y0, x_size, y_size);
         ImageIO.write(BIMUtil.trim(cleaner.cleanup(part), 1), "bmp", outfile);
     }
     
     private void convert(File infile, int inpageNo, File outdir) throws Exception {
         final BufferedImage page = ImageIO.read(infile);
         final int page_width = page.getWidth();
         final int x0 = page_width/2 - HALF_BAR_CHECK_DOT;
         final int x1 = page_width/2 + HALF_BAR_CHECK_DOT;
         // the split bar is the longest vertical line near the center
         int bar_x = 0, max_len = 0;
         // Only columns within HALF_BAR_CHECK_DOT of the center are tried; because the test is
         // strict, the leftmost of equally long columns wins.
         for (int i = x0; i < x1; i++) {
             final int len = BIMUtil.vlineLen(page, i);
             if (len > max_len) { bar_x = i; max_len = len; }
         }
         // The left part ends BAR_WIDTH_DOT before the bar and the right part starts BAR_WIDTH_DOT
         // after it, each PART_WIDTH_DOT wide, saved as <n>a.bmp and <n>b.bmp.
         save(page, bar_x - PART_WIDTH_DOT -  BAR_WIDTH_DOT, PART_WIDTH_DOT, new File(outdir, Integer.toString(inpageNo) + "a.bmp"), false);
         save(page, bar_x + BAR_WIDTH_DOT,                 PART_WIDTH_DOT, new File(outdir, Integer.toString(inpageNo) + "b.bmp"), true);
     }
     
     private void parse(String indir, String outdir) throws Exception {
         final File outpath = new File(outdir);
         outpath.mkdirs();
         // Input names are zero-padded to four digits, 0001.bmp to 0983.bmp; a failing page prints
         // its path and stack trace, and the loop goes on.
         for (int i = 1; i <= 983; i++) {
             final File infile = new File(indir, String.format("%04d.bmp", i));
             try {
                 convert(infile, i, outpath);
             } catch (Exception e) {
                 System.err.println(infile.getAbsolutePath());
                 e.printStackTrace();
             }
         }
     }

     public static void main(String[] args) throws Exception {
         final String indir = args.length > 0 ? args[0] : "bmp1", outdir = args.length > 1 ? args[1] : "bmp";
         final MakePages mp = new MakePages();
         mp.parse(indir, outdir);
     }
}
