/*
 * Renders each character code listed in dkw2ucs.txt as a black-on-white BMP glyph image, one file
 * per code point. output drives the run: usedUnicode gathers sorted, de-duplicated code points,
 * stringToBufferedImage draws each with the font fixed in the constructor, and trim crops the
 * drawing to its ink. Font and output directory are shared by every step.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MakeCharImages {
  private final Font font;
  private final File outDir;
  /**
   * Captures the hex digits after "U+" with leading zeros dropped; only uppercase hex digits
   * match.
   */
  private final static Pattern UNICODE = Pattern.compile("U\\+0*([0-9A-F]+)");
  private final int WHITE = 0xFFFFFFFF;
  private final static boolean OUTPUT_JIS = true;

  /**
   * Arguments are optional and positional: font name, point size, output directory; a non-numeric
   * size throws NumberFormatException.
   */
  MakeCharImages(String[] args) {
    String fontName = args.length > 0 ? args[0] : "IPA明朝";
    int fontSize = args.length > 1 ? Integer.parseInt(args[1]) : 50;
    font = new Font(fontName, Font.PLAIN, fontSize);
    outDir = new File(args.length > 2 ? args[2] : "i");
  }

  /**
   * Collects code points from two sources on each line: "U+hex" notations, and literal characters
   * at or above U+0100, so ASCII and Latin-1 text is ignored. The TreeSet drops duplicates and
   * yields them in ascending order.
   */
  private Integer[] usedUnicode() throws Exception {
    FileInputStream stream = new FileInputStream(new File("dkw2ucs.txt"));
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    TreeSet<Integer> set = new TreeSet<Integer>();
    String line;
    while ((line = reader.readLine()) != null) {
      Matcher m = UNICODE.matcher(line);
      while (m.find()) {
        set.add(Integer.parseInt(m.group(1), 16));
      }
      for (int i = 0; i < line.length(); i++) {
        int cp = line.codePointAt(i);
        if (cp >= 0x20000) {
          set.add(cp);
          // A code point at or above 0x20000 occupies two chars, so this skips its low surrogate.
          i++;
        } else if (cp >= 0x100) {
          set.add(cp);
        }
      }
    }

    reader.close();
    System.err.println(set.size() + " chars");
    return set.toArray(new Integer[0]);
  }

  private BufferedImage stringToBufferedImage(String s) {
    // The 1x1 scratch image only supplies a Graphics and FontRenderContext for measuring the
    // string.
    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    Graphics g = bi.getGraphics();
    g.setFont(font);
    FontMetrics fontMetrics = g.getFontMetrics();
    FontRenderContext frc = fontMetrics.getFontRenderContext();
    Rectangle2D rect = font.getStringBounds(s, frc);
    g.dispose();
  
    // A character with no visible extent yields null, and output writes no file for it.
    if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
      return null;
    }
    // Bounds are rounded up, so a width of 50.4 gives a 51-pixel-wide image.
    bi =
        new BufferedImage((int) Math.ceil(rect.getWidth()),
            (int) Math.ceil(rect.getHeight()), BufferedImage.TYPE_INT_RGB);
    g = bi.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    g.setColor(Color.black);
    g.setFont(font);
    // The baseline is placed at the ascent so the glyph top starts at y = 0 instead of being
    // clipped.
    g.drawString(s, 0, g.getFontMetrics().getAscent());
    g.dispose();
    return bi;
  }

  /**
   * Bottom and right end up exclusive, one past the last inked row or column. A box smaller than
   * the font size is widened symmetrically and clamped to the image: with size 50 and ink rows 10
   * to 39, height is 30, so top becomes 0 and bottom 50, cut to the image height if smaller.
   */
  private BufferedImage trim(BufferedImage bi) {
    int w = bi.getWidth();
    int h = bi.getHeight();
    // 上
    int top = 0;
    for (; top < h; top++) {
      if (isWhiteHorizon(bi, top)) {
        continue;
      }
      if (top < 0) {
        top = 0;
      }
      break;
    }
    // 下
    int bottom = h - 1;
    for (; bottom > top; bottom--) {
      if (isWhiteHorizon(bi, bottom)) {
        continue;
      }
      bottom++; // インクのある最後の行・列の次
      if (bottom > h) {
        bottom = h;
      }
      break;
    }
    // 左
    int left = 0;
    for (; left < w; left++) {
      if (isWhiteVertical(bi, left)) {
        continue;
      }
      if (left < 0) {
        left = 0;
      }
      break;
    }
    // 右
    int right = w - 1;
    for (; right > left; right--) {
      if (isWhiteVertical(bi, right)) {
        continue;
      }
      right++; // インクのある最後の行・列の次
      if (right > w) {
        right = w;
      }
      break;
    }
    // 縦横の最低サイズ
    int height = bottom - top;
    if (height < font.getSize()) {
      top -= (font.getSize() - height) / 2;
      if (top < 0) {
        top = 0;
      }
      bottom = top + font.getSize();
      if (bottom > bi.getHeight()) {
        bottom = bi.getHeight();
      }
    }
    int width = right - left;
    if (width < font.getSize()) {
      left -= (font.getSize() - width) / 2;
      if (left < 0) {
        left = 0;
      }
      right = left + font.getSize();
      if (right > bi.getWidth()) {
        right = bi.getWidth();
      }
    }
    return bi.getSubimage(left, top, right - left, bottom - top);
  }

  /**
   * True only when every pixel in row y is pure white; getRGB on a TYPE_INT_RGB image reports full
   * alpha, so white reads as 0xFFFFFFFF and any antialiased grey counts as ink.
   */
  private boolean isWhiteHorizon(BufferedImage bi, int y) {
    int w = bi.getWidth();
    for (int x = 0; x < w; x++) {
      if (bi.getRGB(x, y) != WHITE) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Column counterpart of isWhiteHorizon, scanning every y at column x.
   */
  private boolean isWhiteVertical(BufferedImage bi, int x) {
    int h = bi.getHeight();
    for (int y = 0; y < h; y++) {
      if (bi.getRGB(x, y) != WHITE) {
        return false;
      }
    }
    return true;
  }
  
  private void output() throws Exception {
    outDir.mkdirs();
    Integer[] uniArray = usedUnicode();
    
    int count = 0;
    int[] codeConvertTmp = new int[1];
    for (int u : uniArray) {
      // Code points the font has no glyph for produce no file.
      if (!font.canDisplay(u)) {
        continue;
      }
      codeConvertTmp[0] = u;
      String s = new String(codeConvertTmp, 0, 1);

      BufferedImage bi = stringToBufferedImage(s);
      if (bi != null) {
        // Names use at least five uppercase hex digits, so U+4E00 becomes 04E00.bmp and U+20000
        // becomes 20000.bmp.
        File outFile = new File(outDir, String.format("%05X.bmp", u));
        // 同じ画像を描画させないようにするため。
        // 必要なければ外してOK
        if (outFile.exists()) {
          continue;
        }
        ImageIO.write(trim(bi), "bmp", outFile);
        count++;
        // Progress is printed every 1000 files written; files skipped because they already exist
        // are not counted.
        if (count % 1000 == 0) {
          System.out.print(count + " ");
        }
      }
    }
    System.out.println();
    System.out.println(count);
  }

  public static void main(String[] args) throws Exception {
    MakeCharImages maker = new MakeCharImages(args);
    maker.output();
  }
  
}
