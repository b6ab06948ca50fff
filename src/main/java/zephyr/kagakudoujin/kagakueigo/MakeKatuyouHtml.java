/*
 * Builds the conjugation-dictionary HTML from two files: a values file holding long English text
 * by entry number, and an entry file split at DELIM_K_ENTRY. loadValues must run before load,
 * because each parsed entry takes its text from valuesMap. kWriter.out() runs last, after every
 * entry is added.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

/**活用辞典のデータからHTMLに変換するプログラム
 *
 */
public class MakeKatuyouHtml {
	private final HashMap<String,String> valuesMap = new HashMap<String, String>();
	private final KatuyouWriter kWriter;
	
	MakeKatuyouHtml(String[] args){
		this.kWriter = new KatuyouWriter(args,1);
	}

	private String entry2txt(EntryData e){
		return e!=null ? e.txt: null;
	}
	private void parse(byte[] entry){
		//0-3
		String kid = Util.getString(entry, 0, 4);	//k0000
		// The first 4 bytes are the entry number; remove gives each text to one entry and leaves
		// unmatched values in the map.
		String enTxt = valuesMap.remove(kid);
		// delim:02
		EntryData kana = Util.getData(entry, Util.DELIM_02, 0);
		// delim:03
		EntryData jp = Util.getData(entry, Util.DELIM_03,kana!=null?kana.nextIndex:0);

		// The translation, word lists and related words are all searched after the kana field, or
		// from the start when there is no kana field.
		int idx = kana!=null?kana.nextIndex:0;
		EntryData tl = Util.getData(entry, Util.DELIM_ENG_TRANS,idx);
		idx = (tl!=null) ? tl.nextIndex : idx;

		String[] en_refArray = Util.getDataList(entry,Util.DELIM_EN_WORDS,idx);
		String[] jp_refArray = Util.getDataList(entry,Util.DELIM_JP_WORDS,idx);
		
		EntryData rel_words = Util.getData(entry, Util.DELIM_REL_WORDS,idx);
		
		kWriter.addEntry(entry2txt(jp),entry2txt(kana),entry2txt(tl),enTxt
				,en_refArray,jp_refArray,entry2txt(rel_words));
	}

	private void loadValues(File file)throws Exception{
		byte[] data = FileLoader.loadBinary(file);
		if(data==null){
			System.err.println(file.getAbsolutePath()+" の読み込みに失敗しました");
			System.exit(1);
		}
		final byte[] KID = new byte[]{0x01,0x08};	//k0000全角
		// Scanning starts at 0x1200. Each 0x01 0x08 marker is followed by an id length of 1 to 4,
		// the digits, 6 skipped bytes and a 2-byte big-endian text length.
		int i = 0x1200;
		while(true){
			int j = Util.findData(data, i, data.length, KID);
			if(j<0)break;
			j+=KID.length;
			// 採用できなかったときはマーカー直後から探し直す
			final int afterKid = j;
			
			int nlen = data[j];
			if(0<nlen&&nlen<=4){
				j++;
				String kid = Util.getString(data, j, j+nlen);
				if(kid.matches("[0-9]+")){
					j+=nlen+6;
					// Big-endian: the bytes 0x01 0x2C give 256 + 44 = 300.
					int len = ((data[j]<<8)&0xff00)+(data[j+1]&0xff);
					if(len>0){
						j+=2;
						String txt = Util.getString(data,j,j+len);
						// Zero-padding lets an id such as 12 match the 4-byte entry number 0012.
						kid = String.format("%04d",Integer.parseInt(kid));
						valuesMap.put(kid, txt);
						j+=len;
					}else{
						j=afterKid;
					}
				}else{
					//非数値
					j=afterKid;
				}
			}
			// The next search starts just after the marker or after the accepted text.
			i=j;
		}
	}
	
	private void load(File file)throws Exception{
		LinkedList<byte[]> entries = FileLoader.load(file, Util.DELIM_K_ENTRY);
		for(byte[] entry : entries){
			parse(entry);
		}
	}
	
	public static void main(String[] args)throws Exception{
		String file1 = "Dict\\katuyou\\DBSite\\DATA\\@f02003.dat";
		String file2 = "Dict\\katuyou\\DBSite\\DATA\\@Value.dat";
		if(args.length>0){
			file1 = args[0];
		}
		if(args.length>1){
			file2 = args[1];
		}
		File f1 = new File(file1);
		System.err.println(f1.getAbsolutePath()+" から取り込みます");
		ZephyrUtil.setShiftJisOutput();
		MakeKatuyouHtml make = new MakeKatuyouHtml(args);
		File f2 = new File(file2);
		make.loadValues(f2);
		make.load(f1);
		make.kWriter.out();
	}
}
