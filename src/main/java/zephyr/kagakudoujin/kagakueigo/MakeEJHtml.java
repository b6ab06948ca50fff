/*
 * Converts the English-Japanese data file into an HTML definition list on standard output. load
 * splits the file into entries at DELIM_ENTRY. parse decodes each entry's heading, translation and
 * optional sound fields, then adds search keys and, optionally, an audio link.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.util.LinkedList;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

public class MakeEJHtml {
	private boolean makeJPkey;
	private boolean withWav;
	
	MakeEJHtml(String[] args){
		withWav = false;
		makeJPkey = false;
		for(int i=1;i<args.length;i++){
			String arg=args[i];
			if(arg.equals("jpenkey")){
				makeJPkey=true;
			}else if(arg.equals("wav")){
				withWav=true;
			}
		}
	}

	private void parse(byte[] entry){
		EntryData jp = Util.getData(entry, Util.DELIM_03,0);
		EntryData en = Util.getData(entry, Util.DELIM_04,jp.nextIndex);
		if(en==null){	//長い訳語は、区切りの後の4バイトを飛ばして発音の区切り(なければ末尾)まで
			int i1 = Util.findData(entry,jp.nextIndex,entry.length,Util.DELIM_04);
			if(i1<0){
				System.err.println("英和部異常:04なし " + jp.txt);
				return;
			}
			int start = i1 + Util.DELIM_04.length + 4;
			int i2 = Util.findData(entry, start, entry.length, Util.DELIM_06);
			i2 = (i2<0) ? entry.length : i2;
			// nextIndex is the DELIM_06 position, so the sound lookup below starts at that
			// delimiter.
			en = new EntryData(Util.getString(entry, start, i2),i2);
		}
		EntryData sound = Util.getData(entry,Util.DELIM_06,en.nextIndex);
		EntryData wav = Util.getData(entry,Util.DELIM_07,en.nextIndex);
		StringBuilder buf = new StringBuilder();
		buf.append("<dt>");
		buf.append(jp.txt);
		buf.append("</dt>");
		buf.append(Util2.makeENKeys(jp.txt));
		if(makeJPkey){
			buf.append(Util2.makeKeys(en.txt, jp.txt));
		}
		buf.append("<dd>");
		// The link is written only with the wav flag and when both the DELIM_06 and DELIM_07
		// fields exist; the DELIM_06 text names the file.
		if(sound!=null&&wav!=null&&withWav){
			buf.append("<a href=\"voice/").append(sound.txt).append(".WAV\">発音</a>");
		}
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
		if(args.length==0){
			// Flags are read from index 1 onward, so a path must come first; this default applies
			// only when no arguments are given.
			args = new String[]{"Dict\\yougosyu\\DBSite\\DATA\\@f02001.dat"};
		}
		MakeEJHtml make = new MakeEJHtml(args);
		File file = new File(args[0]);
		System.err.println(file.getAbsolutePath()+" から取り込みます");
		ZephyrUtil.setShiftJisOutput();
		make.load(file);
	}
}
