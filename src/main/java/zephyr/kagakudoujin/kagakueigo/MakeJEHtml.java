/*
 * Converts the Japanese-English data file into an HTML definition list on standard output, one
 * entry per DELIM_ENTRY block. Each entry gives a heading, a translation and an optional label
 * shown in 【】 after the heading. The enjpkey flag adds search keys built from the translation and
 * heading.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

public class MakeJEHtml {
	private boolean makeENkey;
	
	MakeJEHtml(String[] args){
		makeENkey=false;
		for(int i=1;i<args.length;i++){
			if(args[i].equals("enjpkey")){
				makeENkey=true;
			}
		}
	}

	private void parse(byte[] entry)throws UnsupportedEncodingException{
		EntryData jp = Util.getData(entry, Util.DELIM_03,0);
		EntryData en = Util.getData(entry, Util.DELIM_04,jp.nextIndex);
		// This is the fallback for long translations: unlike the English-Japanese side, the text
		// must end at DELIM_05, and an entry without DELIM_05 is reported and skipped.
		if(en==null){
			int i1 = Util.findData(entry,jp.nextIndex,entry.length,Util.DELIM_04);
			if(i1<0){
				System.err.println("和英部異常:04なし");
				System.err.println(jp.txt);
				return;
			}
			i1 += Util.DELIM_04.length + 4;	//区切りの後の4バイトを飛ばす
			int i2 = Util.findData(entry, i1, entry.length, Util.DELIM_05);
			if(i2<0){
				System.err.println("和英部異常:05なし");
				System.err.println(jp.txt);
				return;
			}
			// Decoded directly as Windows-31J here rather than through Util.getString.
			String s = new String(Arrays.copyOfRange(entry, i1, i2),"Windows-31J");
			// nextIndex is the DELIM_05 position, so the label lookup below begins at that
			// delimiter.
			en = new EntryData(s,i2);
		}
		EntryData label = Util.getData(entry, Util.DELIM_05,en.nextIndex);
		StringBuilder buf = new StringBuilder();
		buf.append("<dt>");
		buf.append(jp.txt);
		if(label!=null){
			buf.append("【").append(label.txt).append("】</dt>");
		}else{
			buf.append("</dt>");
		}
		if(makeENkey){
			buf.append(Util2.makeKeys(en.txt, jp.txt));
		}
		buf.append("<dd>");
		buf.append("<p>");
		buf.append(en.txt);
		buf.append("</p></dd>");
		String html = Gaiji.convert(Util.normalize(buf.toString()));
		System.out.println(html);
	}
	
	private void load(File file)throws Exception{
		LinkedList<byte[]> entries = FileLoader.load(file, Util.DELIM_ENTRY);
		System.out.println("<html><body>");
		for(byte[] entry : entries){
			parse(entry);
		}
		System.out.println("</body></html>");
	}
	
	public static void main(String[] args)throws Exception{
		File file;
		// Any argument after the path is only checked for the enjpkey flag.
		if(args.length>0){
			file = new File(args[0]);
		}else{
			file = new File("Dict\\yougosyu\\DBSite\\DATA\\@f02002.dat");
		}
		System.err.println(file.getAbsolutePath()+" から取り込みます");
		ZephyrUtil.setShiftJisOutput();
		new MakeJEHtml(args).load(file);
	}
}
