/*
 * Rotates BMP files 90 degrees clockwise and overwrites each file in place. Files named base +
 * number + ".bmp" are processed for every number in an inclusive range.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class RotateBMP {
	private void rotate(String fileName) throws Exception {
		File file = new File(fileName);
		// A missing file is reported and skipped, so the rest of the range still runs.
		if (! file.exists()) {
			System.err.println(file.getAbsolutePath()   + "なし");
			return;
		}
		System.err.print(fileName + " ");

		BufferedImage srcImage = ImageIO.read(file);
		// 時計回りに90度回転する
		BufferedImage destImage = new BufferedImage(srcImage.getHeight(), srcImage.getWidth(), srcImage.getType());
		for (int x = 0; x < srcImage.getWidth(); x++) {
			for (int y = 0; y < srcImage.getHeight(); y++) {
				int color = srcImage.getRGB(x, y);
				// Source (x, y) goes to (height-1-y, x): in a 3x2 image, the top-left pixel (0,0)
				// lands at (1,0), the top-right of the 2x3 result.
				destImage.setRGB(srcImage.getHeight()-y-1, x, color);
			}
		}
		ImageIO.write(destImage, "bmp", file);
	}

	private void rotate(String base, int startNo, int endNo) throws Exception {
		for (int i = startNo; i <= endNo; i++) {
			rotate(base + i + ".bmp");
		}
		System.err.println();
	}

	public static void main(String[] args) throws Exception {
		String base = args.length > 0 ? args[0] : "apdx";
		int startNo = args.length > 1 ? Integer.parseInt(args[1]) : 314;
		int endNo = args.length > 2 ? Integer.parseInt(args[2]) : 314;
		new RotateBMP().rotate(base, startNo, endNo);
	}

}
