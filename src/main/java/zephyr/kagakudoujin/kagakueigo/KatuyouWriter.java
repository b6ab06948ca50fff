/*
 * Collects conjugation-dictionary entries and prints them as one HTML definition list on standard
 * output. addEntry stores entries in order and records the first id for each Japanese heading in
 * jp2idMap. out() then writes every entry and turns related words into anchor links through that
 * map, so all entries must be added before output. Flags decide whether search keys are emitted
 * from the word lists.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

public class KatuyouWriter{
	private final int version;
	private boolean katuyouJpKey;
	private boolean katuyouEnKey;
	private boolean katuKey;
	/**
	 * Static, so ids keep rising across every KatuyouWriter in the process, and they also serve as
	 * the HTML anchor ids.
	 */
	private static int nextId=0;
	
	private final HashMap<String,Integer> jp2idMap = new HashMap<String,Integer>();
	private final LinkedList<KEntry> entries = new LinkedList<KEntry>();
	private static class KEntry{
		private final int id;
		private final String jp;
		private final String kana;
		private final String en;
		private final String enTxt;
		private final String rel;
		private final String[] enWords;
		private final String[] jpWords;
		KEntry(String jp,String kana,String en,String enTxt
				,String[] enArray,String[] jpArray
				,String rel){
			this.id = nextId++;
			this.jp = trim(jp);
			this.kana = trim(kana);
			this.en = trim(en);
			this.enTxt = trim(enTxt);
			this.enWords=enArray;
			this.jpWords=jpArray;
			this.rel=trim(rel);
		}
		private static String trim(String s){
			return s!=null ? s.trim(): null;
		}
	}

	public KatuyouWriter(String[] args,int version){
		katuyouJpKey=false;
		katuyouEnKey=false;
		for(int i=1;i<args.length;i++){
			String arg=args[i];
			if(arg.equals("k_enjpkey")){
				katuyouEnKey=true;
			}else if(arg.equals("k_jpenkey")){
				katuyouJpKey=true;
			}
		}
		katuKey=katuyouEnKey||katuyouJpKey;
		this.version = version; 
	}
	
	public void addEntry(String jp,String kana,String en,String enTxt
			,String[] enArray,String[] jpArray,String rel){
		KEntry e = new KEntry(jp,kana,en,enTxt,enArray,jpArray,rel);
		// Only the first entry with a given heading becomes the link target for that heading.
		if(!jp2idMap.containsKey(e.jp)){
			jp2idMap.put(e.jp, e.id);
		}
		entries.add(e);
	}

	/**
	 * Matches a part heading in 〔〕 with an optional leading full-width space and trailing spaces,
	 * taking the shortest bracket text.
	 */
	private static final Pattern PART_HEAD = Pattern.compile("　?(〔.+?〕) *");
	/**
	 * Emits no keys unless both lists exist. With equal lengths, the i-th English and Japanese
	 * words are keyed to each other; otherwise each word is keyed to the heading in braces.
	 * Japanese words equal to the heading are skipped.
	 */
	private String makeENKey(String[] enWords, String[] jpWords,String jp) {
		if(enWords!=null&&jpWords!=null){
			StringBuilder txt = new StringBuilder();
			if(enWords.length==jpWords.length){
				for(int i=0;i<enWords.length;i++){
					if(katuyouEnKey){
						Util2.appendKey(txt, "*", enWords[i], jpWords[i]);
					}
					if(katuyouJpKey && !jpWords[i].equals(jp)){
						Util2.appendKey(txt, "*", jpWords[i], enWords[i]);
					}
				}
			}else{
				//英和同一なのにリスト数が異なるときは見出し語を非作用に追加
				for(int i=0;i<enWords.length;i++){
					if(katuyouEnKey){
						Util2.appendKey(txt, "*", enWords[i], "{"+jp+"}");
					}
				}
				for(int i=0;i<jpWords.length;i++){
					if(katuyouJpKey && !jpWords[i].equals(jp)){
						Util2.appendKey(txt, "*", jpWords[i], "{"+jp+"}");
					}
				}
			}
			return txt.toString();
		}else{
			return "";
		}
	}
	
	private void parseSentences(StringBuilder buf,String s){
		// Each full-width slash starts a new sentence, and blank pieces are dropped.
		String[] arr = s.split("／");
		for(String l : arr){
			l=l.trim();
			if(l.isEmpty())continue;
			buf.append(ZephyrUtil.BR+"<p>- ");
			buf.append(l);
			buf.append("</p>");
		}
	}
	/**
	 * Splits text at part headings: each heading becomes a bold paragraph, and the text between
	 * headings goes to parseSentences. For example, 〔名〕a／b gives a bold 〔名〕 paragraph followed by
	 * "- a" and "- b" paragraphs.
	 */
	private void parseValue(StringBuilder buf,String s){
		int pos=0;
		Matcher m = PART_HEAD.matcher(s);
		while(m.find()){
			if(pos<m.start()){
				parseSentences(buf, s.substring(pos, m.start()));
			}
			buf.append(ZephyrUtil.BR+"<p><b>").append(m.group(1)).append("</b></p>");
			pos=m.end();
		}
		if(pos<s.length()){
			parseSentences(buf, s.substring(pos));
		}
	}
	
	/**
	 * Overrides the first-seen ids for these headings; out() calls it before writing so that the
	 * overrides take effect.
	 */
	private void initForVer2(){
		jp2idMap.put("得(え)る",306);
		jp2idMap.put("球(たま)",2193);
		jp2idMap.put("数(かず)",525);
		jp2idMap.put("球(きゅう)",785);
	}

	/**
	 * Maps related-word spellings that match no heading to the heading they should link to.
	 */
	private static final HashMap<String, String> jprelMap = new HashMap<String, String>();
	static{
		jprelMap.put("…につき", "につき");
		jprelMap.put("共同", "共同（協同）");
		jprelMap.put("基準", "基準（規準）");
		jprelMap.put("主(おも)に", "主に");
		jprelMap.put("主(おも)な", "主に");
		jprelMap.put("零(れい)", "零");
		jprelMap.put("画分", "画分（フラクション）");
		jprelMap.put("溶出　", "溶出");
		jprelMap.put("移動度", "移（易）動度");
		jprelMap.put("易動度", "移（易）動度");
		jprelMap.put("液態", "液体（態）");
		jprelMap.put("油(あぶら)", "油");
		jprelMap.put("次第に", "しだいに");
		jprelMap.put("ぶんぴつ", "分泌");
		jprelMap.put("ベータシート", "βシート");
		jprelMap.put("ピーエッチ", "pH");
		jprelMap.put("重", "-重");
	}
	private String rel2href(String jp,String rel){
		//完全一致
		Integer id = null;
		// Version 2 tries the exact text first. Otherwise, and on a miss, the jprelMap alias (or
		// the text itself) is looked up.
		if(version==2){
			id = jp2idMap.get(rel);
		}
		if(id==null){
			String rel2 = jprelMap.get(rel);
			if(rel2==null){
				rel2=rel;
			}
			id = jp2idMap.get(rel2);
		}
		if(id==null){
			System.err.println("関連先不明："+jp+" - "+rel);
			return rel;
		}
		return "<a href=\"#"+id+"\">"+rel+"</a>";
	}
	private String rel2ref(String jp,String s){
		// Drops <K> and <R> tags, then splits on full-width or ASCII commas and rejoins the links
		// with ", ".
		s=s.replaceAll("</?[KR]>","");
		StringBuilder buf = new StringBuilder();
		String[] arr = s.split("[，,] *");
		for(String l:arr){
			if(buf.length()>0){
				buf.append(", ");
			}
			buf.append(rel2href(jp,l));
		}
		return buf.toString();
	}
	private void out(int id,String jp,String kana,String en,String enTxt
			,String[] enArray,String[] jpArray
			,String rel){
		StringBuilder buf = new StringBuilder();
		// The id attribute is the target of the links that rel2href writes.
		buf.append("<dt id=\"").append(id).append("\">*").append(jp).append(kana!=null?"【"+kana+"】":"").append("</dt>");
		if(katuKey){
			buf.append(makeENKey(enArray, jpArray,jp));
		}
		buf.append("<dd>");
		if(en!=null&&en.length()>0){
			buf.append(ZephyrUtil.BR+"<p>* ").append(en).append("</p>");
		}
		if(enTxt!=null&&enTxt.length()>0){
			parseValue(buf, enTxt);
		}
		if(enArray!=null&&enArray.length>0){
			buf.append(ZephyrUtil.BR+"<p><b>英</b> - ");
			Util2.numbering(buf, enArray);
			buf.append("</p>");
		}
		if(jpArray!=null&&jpArray.length>0){
			buf.append(ZephyrUtil.BR+"<p><b>和</b> - ");
			Util2.numbering(buf, jpArray);
			buf.append("</p>");
		}
		if(rel!=null&&rel.length()>0){
			buf.append(ZephyrUtil.BR+"<p><b>関連</b> - ").append(rel2ref(jp,rel)).append("</p>");
		}
		buf.append("</dd>");
		// Escapes the bare < signs in this one sentence so they are not read as tag starts, then
		// normalizes the text and converts picture-character tags.
		String txt = Gaiji.convert(Util.normalize(buf.toString().replace("over the range 0 < <I>x</I> < 1.2","over the range 0 &lt; <I>x</I> &lt; 1.2")));
		System.out.println(txt);		
	}
	public void out(){
		if(version==2){
			initForVer2();
		}
		System.out.println("<html><body>");
		for(KEntry e : entries){
			out(e.id,e.jp,e.kana,e.en,e.enTxt,e.enWords,e.jpWords,e.rel);
		}
		System.out.println("</body></html>");
		System.err.println(entries.size() + "項目");
	}
}
