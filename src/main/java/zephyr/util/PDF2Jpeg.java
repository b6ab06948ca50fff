/*
 * Renders PDF pages in RGB and writes each as a JPEG, reusing PDF2Mono's page loop and file
 * naming.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.rendering.ImageType;

/**
 * PDFの全ページをカラーのJPEGにする。
 */
public class PDF2Jpeg extends PDF2Mono {
	public PDF2Jpeg(int dpi) {
		// ".jpg" is the file suffix; "jpg" is the ImageIO format name.
		super(dpi, ".jpg", "jpg");
	}

	protected void write(BufferedImage image, String f, File out) throws Exception {
		ImageIO.write(image, OUTPUT_TYPE, out);
	}

	@Override
	protected void convert(BufferedImage image, File targetFile) throws Exception {
		write(image, targetFile.getName(), targetFile);
	}

	public void convert(String pdf, String outDir, String prefix, int startIdx, int dpi) throws Exception {
		// Starts at page 1; Integer.MAX_VALUE is clipped to the page count in render.
		render(pdf, outDir, prefix, startIdx, dpi, 1, Integer.MAX_VALUE, ImageType.RGB);
	}
}
