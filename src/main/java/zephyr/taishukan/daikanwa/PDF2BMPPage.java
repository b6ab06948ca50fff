/*
 * Renders a range of PDF pages to 1-bit BMP files with PDFBox; main parses the arguments and
 * convert opens the document, renders each page and closes it.
 */
package zephyr.taishukan.daikanwa;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDFの各ページをBMPに変換する。
 *
 */
public class PDF2BMPPage {

  private void convert(
      File inputPDF, File outputDir, int startPage, int endPage, int dpi) throws Exception {
    if (!inputPDF.exists()) {
      System.err.println(inputPDF + " がありません");
      return;
    }
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }
    System.out.println(inputPDF.getName() + " 変換開始");
    PDDocument document = PDDocument.load(inputPDF);
    PDFRenderer renderer = new PDFRenderer(document);
    // When endPage is below startPage the count is zero or negative and no page is rendered.
    int cnt = endPage - startPage + 1;
    for (int i = 1; i <= cnt; i++) {
      // PDFRenderer takes a zero-based page index while output files are numbered from 0001:
      // startPage 10 and endPage 12 render indices 10, 11 and 12 as 0001.bmp to 0003.bmp.
      BufferedImage bi = renderer.renderImageWithDPI(startPage + i - 1, dpi, ImageType.BINARY);
      ImageIO.write(bi, "bmp", new File(outputDir, String.format("%04d.bmp", i)));
      System.out.print(i + " ");
    }
    document.close();
    System.out.println();
    System.out.println(inputPDF.getName() + " 変換終了");
  }

  public static void main(String[] args) throws Exception {
    // Four arguments are required; dpi is optional and defaults to 200.
    if (args.length < 4) {
      System.err.println("Usage: java PDF2BMPPage file.pdf outDir startPage endPage [dpi]");
      return;
    }
    File inputPDF = new File(args[0]);
    File outputDir = new File(args[1]);
    int startPage = Integer.parseInt(args[2]);
    int endPage = Integer.parseInt(args[3]);
    int dpi = 200;
    if (args.length >= 5) {
      dpi = Integer.parseInt(args[4]);
    }
    PDF2BMPPage pdf = new PDF2BMPPage();
    pdf.convert(inputPDF, outputDir, startPage, endPage, dpi);
  }
}
