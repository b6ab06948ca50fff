/*
 * Extracts images referenced by the body text from the binary body file and writes each as a file
 * named by its byte offset. load scans the text for SINGLE_IMAGE references, converts each
 * [block:offset] pair to an absolute position with calcPos and calls makeImage, which reads an
 * eight-byte header and the image data at that position. At a scale other than 100 percent the
 * data passes through tmpFile to be resized, so load must set tmpFile before the first makeImage
 * call.
 */
package zephyr.taishukan.kangorin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import zephyr.util.ImageConverter;

public class MakeImages {
	private static final int BLKSIZE = 2048;
	private static final int MAX_IMAGE_SIZE = 1024 * 1024;

	private final byte[] header = new byte[8];
	/**
	 * Reused by every makeImage call, so extractions must not overlap; data longer than this is
	 * rejected.
	 */
	private final byte[] buffer = new byte[MAX_IMAGE_SIZE];
	public static final Pattern SINGLE_IMAGE = Pattern
			.compile("<1F4D><0000><0000><x=0,y=0><w=0,h=0>\\[0*([0-9A-F]+):0*([0-9A-F]+)\\]([^<]*)<1F6D>");

	// 縮小するためtmpに一旦出力してから再読込してresizeする。
	private File tmpFile;

	private int byte2int(byte b) {
		return (b & 0xFF);
	}

	private void makeImage(RandomAccessFile in, int pos, File outFile,
			int percent) throws Exception {
		in.seek(pos);
		if (in.read(header, 0, header.length) != header.length) {
			System.err.printf("cannot read header from %X\n", pos);
			return;
		}
		if (header[0] != 'd' || header[1] != 'a' || header[2] != 't'
				|| header[3] != 'a') {
			System.err.printf("invalid header at %X\n", pos);
			return;
		}
		// Little-endian size from header bytes 4 to 7; a set top bit in byte 7 makes it negative,
		// which the next check rejects.
		int imageSize = (byte2int(header[7]) << 24)
				+ (byte2int(header[6]) << 16) + (byte2int(header[5]) << 8)
				+ byte2int(header[4]);

		if (imageSize < 0 || imageSize > buffer.length) {
			System.err.printf("invalid image size %d at %X\n", imageSize, pos);
			return;
		}
		in.seek(pos + header.length);
		if (in.read(buffer, 0, imageSize) != imageSize) {
			System.err.printf("cannot read filedata from %X\n", pos);
			return;
		}
		// At 100 percent the raw data is copied unchanged, whatever its format, under the .bmp
		// name.
		if (percent == 100) {
			FileOutputStream out = new FileOutputStream(outFile);
			out.write(buffer, 0, imageSize);
			out.close();
			return;
		}
		FileOutputStream out = new FileOutputStream(tmpFile);
		out.write(buffer, 0, imageSize);
		out.close();

		BufferedImage img = ImageIO.read(tmpFile);
		img = ImageConverter.resize(img, percent * img.getWidth() / 100,
				percent * img.getHeight() / 100);
		ImageIO.write(img, "bmp", outFile);
	}

	private static int calcPos(String h, String l) {
		int high = Integer.parseInt(h, 16);
		int low = Integer.parseInt(l, 16);
		// Blocks are numbered from 1: [2:10] gives 2048 + 16 = 2064, written as 00000810.bmp.
		return ((high - 1) * BLKSIZE) + low;
	}

	private static String pos2filename(int pos) {
		return String.format("%08X.bmp", pos);
	}

	/**
	 * Gives the same file name load writes, from the raw hex pair of a reference.
	 */
	public static String pos2filename(String h, String l) {
		return pos2filename(calcPos(h, l));
	}

	/**
	 * 本文テキストの画像参照をもとに本文ファイルから画像を取り出してoutDirに出力する。
	 *
	 * @param honmonTxtFile 本文テキスト
	 * @param honmonFile 本文ファイル
	 * @param outDir 出力先
	 * @param percent 縮尺(%)
	 * @throws Exception
	 */
	private void load(File honmonTxtFile, File honmonFile, File outDir,
			int percent) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(honmonTxtFile), "Windows-31J"));
		RandomAccessFile in = new RandomAccessFile(honmonFile, "r");
		outDir.mkdirs();
		tmpFile = new File(outDir, "original.bmp");
		String line;
		int n = 0;
		while ((line = reader.readLine()) != null) {
			Matcher m = SINGLE_IMAGE.matcher(line);
			if (!m.find()) {
				continue;
			}
			int pos = calcPos(m.group(1), m.group(2));
			File outFile = new File(outDir, pos2filename(pos));
			makeImage(in, pos, outFile, percent);
			n++;
			// Prints a dot every 100 references and the thousands count every 1000, so 3000 prints
			// 3; failed extractions are counted too.
			if ((n % 100) == 0) {
				if ((n % 1000) == 0) {
					System.err.print((n / 1000));
				} else {
					System.err.print(".");
				}
			}
		}
		tmpFile.delete();
		in.close();
		reader.close();
	}

	public static void main(String[] args) throws Exception {
		String honmonTxtFileName = (args.length > 0) ? args[0] : "kangorin.txt";
		String honmonFileName = (args.length > 1) ? args[1] : "HONMON";
		String outPath = (args.length > 2) ? args[2] : "g";
		int percent = (args.length > 3) ? Integer.parseInt(args[3]) : 100;

		MakeImages m = new MakeImages();
		m.load(new File(honmonTxtFileName), new File(honmonFileName), new File(
				outPath), percent);
	}
}
