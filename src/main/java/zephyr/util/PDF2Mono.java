/*
 * Renders a range of PDF pages with PDFBox and passes each image to an overridable convert hook,
 * which here writes it with ImageIO in the configured format. Subclasses fix the suffix and format
 * and may change the image type or the hook. render loads the document, clips the end page to the
 * page count, names files by an index counting from startIdx, and closes the document even on
 * failure.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDFの各ページを白黒2値の画像にする。
 * 出力ファイル名は outDir/(prefix) + (startIdx + page - startPage) + suffix
 */
public class PDF2Mono {
	protected final int dpi;
	protected final String suffix;
	/**
	 * ImageIO format name used by convert.
	 */
	protected final String OUTPUT_TYPE;

	public PDF2Mono(int dpi, String suffix, String format) {
		this.dpi = dpi;
		this.suffix = suffix;
		this.OUTPUT_TYPE = format;
	}

	protected BufferedImage cleanup(BufferedImage monoImage) {
		// Uses the field dpi, whereas render uses its own dpi argument.
		return BMPCleaner.getInstance(dpi).cleanup(monoImage);
	}

	protected void convert(BufferedImage monoImage, File targetFile) throws Exception {
		ImageIO.write(monoImage, OUTPUT_TYPE, targetFile);
	}

	public void convert(String pdf, String outDir, String prefix, int startIdx, int dpi, int startPage, int endPage)
			throws Exception {
		render(pdf, outDir, prefix, startIdx, dpi, startPage, endPage, ImageType.BINARY);
	}

	/** startPage..endPage (1始まり) を描画して convert(BufferedImage, File) に渡す */
	void render(String pdf, String outDir, String prefix, int startIdx, int dpi, int startPage, int endPage,
			ImageType type) throws Exception {
		// Creates missing parent directories; an existing directory is left as is.
		new File(outDir).mkdirs();
		PDDocument doc = PDDocument.load(new File(pdf));
		try {
			PDFRenderer renderer = new PDFRenderer(doc);
			// endPage Integer.MAX_VALUE on a 10-page document gives 10; if startPage exceeds this,
			// no page is rendered.
			int last = Integer.min(endPage, doc.getNumberOfPages());
			for (int page = startPage; page <= last; page++) {
				// PDFBox indexes pages from 0, hence page - 1.
				BufferedImage image = renderer.renderImageWithDPI(page - 1, dpi, type);
				// prefix "p", startIdx 1, startPage 3, suffix ".bmp": page 3 → p1.bmp, page 4 →
				// p2.bmp; a null prefix becomes empty.
				String name = (prefix == null ? "" : prefix) + (startIdx + page - startPage) + suffix;
				convert(image, new File(outDir, name));
			}
		} finally {
			// Runs even when rendering or writing throws, so the document is always released.
			doc.close();
		}
	}
}
