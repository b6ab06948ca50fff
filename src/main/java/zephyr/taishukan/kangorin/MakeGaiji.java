/*
 * Turns a directory of glyph images into two XML files: Gaiji.xml with each glyph as a 16x16 grid
 * of # and spaces, and GaijiMap.xml pairing each glyph's code with a private-use code point. The
 * directory load opens both writers, walks the file names in sorted order and hands each matching
 * image to the per-file load, which appends one entry to each writer.
 */
package zephyr.taishukan.kangorin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.imageio.ImageIO;

import zephyr.util.ImageConverter;

public class MakeGaiji {
	private static final String RET = System.getProperty("line.separator");
	private static final int EBCODE_START = 0xA12C;
	private static final int UNICODE_START = 0xE000;
	/**
	 * Advanced only when a glyph is written, so the first written image gets E000 and the next
	 * E001, however many files were skipped.
	 */
	private int nextUnicode = UNICODE_START;
	private static final int GAIJI_SIZE = 16;

	private BufferedImage getImage(File file) throws Exception {
		BufferedImage img = ImageIO.read(file);
		img = ImageConverter.resize(img, GAIJI_SIZE, GAIJI_SIZE);
		return img;
	}

	private void load(File file, PrintWriter out, PrintWriter outMap) throws Exception {
		BufferedImage img = getImage(file);
		if (img.getWidth() != img.getHeight()) {
			return;
		}
		System.out.print(" " + file.getName());
		// The first four characters of the name, uppercased, e.g. a12c.png gives A12C.
		String ebCode = file.getName().substring(0, 4).toUpperCase();
		StringBuilder buf = new StringBuilder();
		buf.append("<fontData ebcode=\"");
		buf.append(ebCode);
		buf.append("\" unicode=\"");
		buf.append(String.format("%X", nextUnicode));
		buf.append("\">\n");

		for (int y = 0; y < GAIJI_SIZE; y++) {
			for (int x = 0; x < GAIJI_SIZE; x++) {
				// Only an ARGB value of exactly 0 counts as off; opaque black is 0xFF000000 and is
				// drawn as #.
				boolean bitOn = (img.getRGB(x, y) != 0);
				if (bitOn) {
					buf.append("#");
				} else {
					buf.append(" ");
				}
			}
			buf.append(RET);
		}
		buf.append("</fontData>");
		out.println(buf.toString());
		outMap.printf("<gaijiMap unicode=\"#x%X\" ebcode=\"%s\"/>\n", nextUnicode , ebCode);
		nextUnicode ++;
	}

	private void load(String inPath) throws Exception {
		File dir = new File(inPath);
		String[] fileList = dir.list();
		Arrays.sort(fileList);
		PrintWriter out = new PrintWriter("Gaiji.xml");
		out.println("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>");
		out.println("<gaijiData xml:space=\"preserve\">");
		out.printf("<fontSet size=\"%dX%d\" start=\"%X\">\n", GAIJI_SIZE, GAIJI_SIZE, EBCODE_START);

		PrintWriter outMap = new PrintWriter("GaijiMap.xml");
		outMap.println("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>");
		outMap.println("<gaijiSet>");

		for (String fileName : fileList) {
			// Accepts A, B or C plus three hex digits and a .png extension, in any letter case.
			if (!fileName.matches("[ABCabc][0-9A-Fa-f]{3}\\.[Pp][Nn][Gg]")) {
				continue;
			}
			File inFile = new File(dir, fileName);
			load(inFile, out, outMap);
		}
		out.println("</fontSet>");
		out.println("</gaijiData>");
		out.close();
		outMap.println("</gaijiSet>");
		outMap.close();
	}

	public static void main(String[] args) throws Exception {
		String inPath = (args.length > 0) ? args[0] : "C:\\Program Files\\LogoVista\\LVEDBRSR\\DIC\\NKGORIN2\\Gaijitemp";
		MakeGaiji g = new MakeGaiji();
		g.load(inPath);
	}
}
