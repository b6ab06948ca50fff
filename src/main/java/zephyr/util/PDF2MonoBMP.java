/*
 * PDF2Mono writing binary page images as .bmp files through ImageIO's bmp writer.
 */
package zephyr.util;

/**
 * PDFの各ページを白黒2値のBMPにする。
 */
public class PDF2MonoBMP extends PDF2Mono {
	public PDF2MonoBMP(int dpi) {
		super(dpi, ".bmp", "bmp");
	}
}
