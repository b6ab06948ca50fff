/*
 * Crops the border of .bmp files in a directory through BIMUtil.trim and rewrites a file only when
 * its size changed. Only files modified at or after the last-modified time of a second directory
 * are chosen; when that directory does not exist, every .bmp is chosen.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

public class TrimBMP {
	private static final String RET = System.lineSeparator();
	private void trim(File targetFile) throws Exception {
		BufferedImage srcImage = ImageIO.read(targetFile);
		int origWidth = srcImage.getWidth();
		int origHeight = srcImage.getHeight();
		srcImage = BIMUtil.trim(srcImage);
		// Unchanged dimensions skip the write, which keeps the file's modification time as it was.
		if (srcImage.getWidth() != origWidth || srcImage.getHeight() != origHeight) {
			System.out.print(targetFile.getName() + " ");
			ImageIO.write(srcImage, "bmp", targetFile);
		}
	}
	private void trimFiles(String dirPath, String modifyDirPath) throws Exception {
		File targetDir = new File(dirPath);
		File modifyDir = new File(modifyDirPath);
		System.out.println("変換対象ディレクトリ：" + targetDir.getCanonicalPath());

		// -1 lets every file pass the >= test when no reference directory exists.
		long lastModTime = -1l;
		if (modifyDir.exists()) {
			lastModTime = modifyDir.lastModified();
			System.out.printf(Locale.US, "%s (最終更新時刻 %tc) 以降に変更されたファイルをトリミングします%s", modifyDir.getCanonicalPath(), lastModTime, RET);
		} else {
			System.err.println("このディレクトリの全bmpファイルを再トリミングします");
		}
		for (File eachFile : targetDir.listFiles()) {
			if (eachFile.getName().endsWith(".bmp") && eachFile.lastModified() >= lastModTime) {
				trim(eachFile);
			}
		}
		System.out.println();
	}
	public static void main(String[] args) throws Exception {
		String dirPath = args.length > 0 ? args[0] : ".";
		String modifyDirPath = args.length > 1 ? args[1] : "";
		new TrimBMP().trimFiles(dirPath, modifyDirPath);
	}
}
