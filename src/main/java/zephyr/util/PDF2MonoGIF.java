/*
 * Produces GIF output by passing ".gif" and "gif" to PDF2Mono, and runs cleanup on each monochrome
 * image before the inherited per-image convert step.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

public class PDF2MonoGIF extends PDF2Mono {

	public PDF2MonoGIF(int dpi) {
		super(dpi, ".gif", "gif");
	}

	@Override
	protected void convert(BufferedImage monoImage, File targetFile) throws Exception {
		monoImage = cleanup(monoImage);
		super.convert(monoImage, targetFile);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java PDF2MonoGIF sample.pdf outDir [dpi] [startPage] [endPage] [prefix] [startIdx]");
			return;
		}
		String pdf = args[0];
		String outDir = args[1];
		// Defaults are 200 dpi and pages from 1 to Integer.MAX_VALUE.
		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 200;
		int startPage = args.length > 3 ? Integer.parseInt(args[3]) : 1;
		int endPage = args.length > 4 ? Integer.parseInt(args[4]) : Integer.MAX_VALUE;
		String prefix = args.length > 5 && !args[5].equals("null") ? args[5] : null;
		int startIdx = args.length > 6 ? Integer.parseInt(args[6]) : 1;
		new PDF2MonoGIF(dpi).convert(pdf, outDir, prefix, startIdx, dpi, startPage, endPage);
	}
}
