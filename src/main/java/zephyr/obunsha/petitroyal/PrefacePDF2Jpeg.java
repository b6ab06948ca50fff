/*
 * Renders preface PDF pages to image files through PDF2Jpeg, overriding write to rename or split
 * some pages. DIV_MAP maps a default output file name to target names: one name just renames the
 * file, while several cut the page into that many equal-width vertical strips, each trimmed with
 * BIMUtil.trim and saved under its own name. Pages not in the map are written under their default
 * name, and main parses the arguments and calls convert.
 */
package zephyr.obunsha.petitroyal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import zephyr.util.BIMUtil;
import zephyr.util.PDF2Jpeg;

public class PrefacePDF2Jpeg extends PDF2Jpeg{
	private static final HashMap<String,String[]> DIV_MAP=
		new HashMap<String,String[]>();
	static{
		DIV_MAP.put("preface-1.jpg",new String[]{"preface-1.jpg"});
		DIV_MAP.put("preface-2.jpg",new String[]{"preface-2.jpg","usage-1.jpg"});
		DIV_MAP.put("preface-3.jpg",new String[]{"usage-2.jpg","usage-3.jpg"});
		DIV_MAP.put("preface-4.jpg",new String[]{"usage-4.jpg"});
		}

	protected PrefacePDF2Jpeg(int dpi){ super(dpi); }

	@Override protected void write(BufferedImage image,String f,File out)
		throws Exception{
		String outName=out.getName();
		String[] divs=DIV_MAP.get(outName);
		if(divs==null){
			ImageIO.write(image,OUTPUT_TYPE,out);
			System.out.print(out.getName()+" ");
			}
		else if(divs.length==1){
			File outFile=new File(out.getParentFile(),divs[0]);
			ImageIO.write(image,OUTPUT_TYPE,outFile);
			System.out.print(divs[0]+" ");
			}
		else if(divs.length>1){
			// For a 1600-pixel page and two names each strip is 800 wide, starting at 0 and 800.
			int width=image.getWidth()/divs.length;
			for(int pos=0,idx=0;idx<divs.length;pos+=width,++idx){
				// Only a strip that would run past the right edge is narrowed to fit.
				if(pos+width>image.getWidth())
					width=image.getWidth()-pos;
				BufferedImage part=image.getSubimage(pos,0,width,image.getHeight());
				part=BIMUtil.trim(part);
				File outFile=new File(out.getParentFile(),divs[idx]);
				ImageIO.write(part,OUTPUT_TYPE,outFile);
				System.out.print(divs[idx]+" ");
				}
			}
		}

	public static void main(String[] args) throws Exception{
		// With fewer than two arguments the usage is printed and nothing is converted.
		if(args.length<2){
			System.err.println("Usage: java PrefacePDF2Jpeg sample.pdf outDir" +
				" [dpi] [startIdx] [outputPrefix]");
			return;
			}
		String pdfPath=args[0];
		String outDir=args[1];
		// dpi defaults to 200; a missing start index (-1) or prefix (null) is passed to convert as
		// is.
		int dpi=args.length>2?Integer.parseInt(args[2]):200;
		int startIdx=args.length>3?Integer.parseInt(args[3]):-1;
		String prefix=args.length>4?args[4]:null;

		PrefacePDF2Jpeg pdf2Jpeg=new PrefacePDF2Jpeg(dpi);
		pdf2Jpeg.convert(pdfPath,outDir,prefix,startIdx,dpi);
		}
	}
