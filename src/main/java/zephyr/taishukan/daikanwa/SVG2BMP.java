/*
 * Converts every entry of a directory from SVG to a square BMP of PIXEL by PIXEL pixels on white.
 * Each SVG is first transcoded by Batik into one shared temporary PNG in the output directory,
 * which is read back and redrawn as RGB before the BMP is written; the temporary file is deleted
 * after the last entry.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class SVG2BMP {
  /**
   * Target edge length in pixels, 50 unless main replaces it from the third argument.
   */
  private Float PIXEL = new Float(50);

  private void svg2png(File fSvg, File fPng) throws Exception {
   //Transcoderをインスタンス化
    PNGTranscoder transcoder = new PNGTranscoder();

    //トランスコードされたイメージサイズの指定
    //KEY_BACKGROUND_COLOR 背景色　※png形式だと透明色に設定されるので、色を指定する
    transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.white);
    // Requests indexed-colour PNG output from the transcoder.
    transcoder.addTranscodingHint(PNGTranscoder.KEY_INDEXED, new Integer(1));

    transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, PIXEL);
    transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, PIXEL);

    TranscoderInput input = new TranscoderInput(fSvg.toURI().toString());
    OutputStream outStream = new FileOutputStream(fPng);
    TranscoderOutput output = new TranscoderOutput(outStream);

    transcoder.transcode(input, output);


    outStream.flush();
    outStream.close();
  }

  private void svg2bmp(File src, File dir, File tmpFile) throws Exception {
    System.out.println(src.getName());
    svg2png(src, tmpFile);
    BufferedImage tmpImage = ImageIO.read(tmpFile);
    BufferedImage image = new BufferedImage(tmpImage.getWidth(),tmpImage.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Drawing with Color.WHITE as background paints any transparent pixels white, since
    // TYPE_INT_RGB has no alpha channel.
    image.createGraphics().drawImage(tmpImage, 0, 0, Color.WHITE, null);
    // replace substitutes every ".svg" in the name, so a.svg becomes a.bmp.
    ImageIO.write(image, "bmp", new File(dir, src.getName().replace(".svg", ".bmp")));
  }
  
  private void svgDir2bmpDir(File dir, File outDir) throws Exception {
    outDir.mkdirs();

    File tmpFile = new File(outDir, "tmp.png");
    // Every directory entry is converted, not only .svg files; sorting the names makes the order
    // stable.
    String[] svgNames = dir.list();
    Arrays.sort(svgNames);
    for (String svgName : svgNames) {
      svg2bmp(new File(dir, svgName), outDir, tmpFile);
    }
    tmpFile.delete();
  }

  public static void main(String[] args) throws Exception {
    SVG2BMP svg = new SVG2BMP();
    File svgDir = new File(args.length > 0 ? args[0] : "svg");
    File bmpDir = new File(args.length > 1 ? args[1] : "s");
    if (args.length > 2) {
      svg.PIXEL = new Float(Integer.parseInt(args[2]));
    }
    svg.svgDir2bmpDir(svgDir, bmpDir);
  }
}
