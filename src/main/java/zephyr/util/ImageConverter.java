/*
 * Scales an image to fit inside a w×h box while keeping its aspect ratio, drawing it smoothly onto
 * a new image.
 */
package zephyr.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class ImageConverter {
	/**
	 * 縦横比を保ったまま w×h に収まるよう滑らかに縮尺する。
	 * 透過のある画像は透過のまま、ない画像はないまま返す。
	 */
	public static BufferedImage resize(BufferedImage src, int w, int h) {
		// The smaller ratio is the limiting side: 400×200 into 100×100 gives min(0.25, 0.5) =
		// 0.25, so 100×50.
		double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
		// max(1, …) keeps each side at least one pixel when it rounds to 0.
		int nw = Integer.max(1, (int) Math.round(src.getWidth() * scale));
		int nh = Integer.max(1, (int) Math.round(src.getHeight() * scale));
		// ARGB keeps an alpha channel; opaque sources get RGB.
		int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage result = new BufferedImage(nw, nh, type);
		Graphics2D g = result.createGraphics();
		g.drawImage(src.getScaledInstance(nw, nh, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		return result;
	}
}
