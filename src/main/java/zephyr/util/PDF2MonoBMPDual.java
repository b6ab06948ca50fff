/*
 * Splits each cleaned monochrome page image into a left and a right half, cropped below a detected
 * horizontal line and on either side of a detected or estimated vertical centre line. Each half
 * that is not blank is written as its own file, with "a" or "b" put before ".bmp".
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * 横2分割用のビットマップをつくる
 */
public class PDF2MonoBMPDual extends PDF2MonoBMP {
	private final int dropLineDot;
	private final int marginSpan;
	private static final int DROP_LINE_WIDTH = 1;
	private static final int MARGIN_WIDTH = 10;
	/**
	 * Sets the dpi on BIMUtil before deriving the two dot widths from the constants, then echoes
	 * whichever of the three line.* system properties are set.
	 */
	PDF2MonoBMPDual(int dpi) {
		super(dpi);
		BIMUtil.setDpi(dpi);
		dropLineDot = BIMUtil.mm2dot(DROP_LINE_WIDTH, dpi);
		marginSpan = BIMUtil.mm2dot(MARGIN_WIDTH, dpi);
		dumpProp("line.top");
		dumpProp("line.centerOdd");
		dumpProp("line.centerEven");
	}
	
	private void dumpProp(String key) {
		String value = System.getProperty(key);
		if (value != null) {
			System.out.println(key + "\t" + value);
		}
	}

	@Override
	protected void convert(BufferedImage monoImage, File targetFile) throws Exception {
		monoImage = cleanup(monoImage);
		// Chooses the odd-page centre-line search from the file name: "p13.bmp" counts as odd,
		// "p12.bmp" does not.
		final boolean isOdd = targetFile.getName().matches(".*[13579]\\.bmp");
		{
			int rowTopLine = BIMUtil.findHorizontalLine(monoImage);
			rowTopLine += dropLineDot;

			int rowHeight = monoImage.getHeight() - rowTopLine;
			int centerLine = BIMUtil.findVerticalLine(monoImage, isOdd);
			int leftWidth;
			int rightStart;
			// A positive result is a found line; any other result is the negated estimated
			// position, and zero also takes the else branch.
			if (centerLine > 0) {
				// 線を境として切り分ける
				leftWidth = centerLine - dropLineDot;
				rightStart = centerLine + dropLineDot;
			} else {
				System.err.println("縦線検出失敗 " + targetFile.getName());
				// 検出できなかった場合は推定位置の前後に余白をとって切り出す
				centerLine = -centerLine;
				leftWidth = Integer.min(centerLine + marginSpan, monoImage.getWidth());
				rightStart = Integer.max(centerLine - marginSpan, 0);
			}
			BufferedImage left = monoImage.getSubimage(0, rowTopLine, leftWidth, rowHeight);
			// A null from trim is reported as 白紙 and nothing is written for that half.
			left = BIMUtil.trim(left);
			{
				// String.replace changes every ".bmp" in the absolute path, so p12.bmp becomes
				// p12a.bmp.
				File fileA = new File(targetFile.getAbsolutePath().replace(".bmp", "a.bmp"));
				if (left == null) {
					System.out.print(fileA.getName() + "白紙 ");
				} else {
					ImageIO.write(left, OUTPUT_TYPE, fileA);
					System.out.print(fileA.getName() + " ");
				}
			}
			BufferedImage right = monoImage.getSubimage(rightStart, rowTopLine, monoImage.getWidth()-rightStart, rowHeight);
			right = BIMUtil.trim(right);
			{
				File fileB = new File(targetFile.getAbsolutePath().replace(".bmp", "b.bmp"));
				if (right == null) {
					System.out.print(fileB.getName() + "白紙 ");
				} else {
					ImageIO.write(right, OUTPUT_TYPE, fileB);
					System.out.print(fileB.getName() + " ");
				}
			}
		}
	}
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java PDF2MonoBMPDual sample.pdf outDir [dpi] [startPage] [endPage] [prefix] [startIdx]");
			return;
		}
		String pdf = args[0];
		String outDir = args[1];
		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 200;
		int startPage = args.length > 3 ? Integer.parseInt(args[3]) : 1;
		int endPage = args.length > 4 ? Integer.parseInt(args[4]) : Integer.MAX_VALUE;
		// The literal argument "null" means no prefix, which lets startIdx still be given after
		// it.
		String prefix = args.length > 5 && !args[5].equals("null") ? args[5] : null;
		int startIdx = args.length > 6 ? Integer.parseInt(args[6]) : 1;
		new PDF2MonoBMPDual(dpi).convert(pdf, outDir, prefix, startIdx, dpi, startPage, endPage);
	}
}
