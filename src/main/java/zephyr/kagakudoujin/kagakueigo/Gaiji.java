/*
 * Replaces inline picture-character tags of the form <IMG-name>text</IMG-name> with registered
 * substitutes. The static block fills gaijiMap, keyed by the full tag string, and then compiles
 * GAIJI. convert scans text with GAIJI and swaps each match that is found in the map.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class Gaiji {
	private static final boolean DUMP=false;
	private static final TreeSet<Character> chSet = new TreeSet<Character>();
	private static final HashMap<String,String> gaijiMap = new HashMap<String,String>();
	private static final Pattern GAIJI;
	private static void register(String name,String repl,String unicode){
		// The key is the whole tag, so the name and the fallback text must both match;
		// <IMG-ac0>e</IMG-ac0> and <IMG-ac0>a</IMG-ac0> are different keys.
		String s = "<IMG-" + name + ">" + repl + "</IMG-" + name + ">";
		gaijiMap.put(s, ZephyrUtil.uni2hex(unicode));
	}
	static{
		//外字
		//外字 <IMG-ac0>e</IMG-ac0>
		register("ac0","e","é");
		//外字 <IMG-ac1>e</IMG-ac1>
		register("ac1","e","é");
		//外字 <IMG-ang>a</IMG-ang>
		register("ang","a","å");
		//外字 <IMG-c>c</IMG-c>
		register("c","c","č");
		//外字 <IMG-mho>mho</IMG-mho>
		register("mho","mho","℧");
		//外字 <IMG-n>n</IMG-n>
		register("n","n","n̄");
		// <IMG-o>o</IMG-o></SUP>
		register("o","o","ø");
		//外字 <IMG-uma>a</IMG-uma>
		register("uma","a","ä");
		// <IMG-ume>e</IMG-ume></SUP>
		register("ume","e","ë");
		//外字 <IMG-umo0>o</IMG-umo0>
		register("umo0","o","ö");
		//外字 <IMG-umo1>o</IMG-umo1>
		register("umo1","o","ö");
		//外字 <IMG-umu>u</IMG-umu>
		register("umu","u","ü");
		//外字 <IMG-x>x</IMG-x>
		register("x","x","x̄");

		// Matches an opening tag, text without angle brackets and a closing tag; the two names
		// need not agree, so the map lookup decides what is replaced.
		GAIJI = Pattern.compile("<IMG-[^>]+>[^<>]+</IMG-[^>]+>");
	}

	/**外字タグを変換する
	 * @param txt 外字タグが含まれる可能性のある文字列
	 * @return 外字タグを別の表現に変えたもの。外字がない場合はtxtそのまま
	 */
	public static String convert(final String txt){
		Matcher m = GAIJI.matcher(txt);
		int lastE=0;
		// Stays null until the first match, so text without tags is returned as the same object.
		StringBuilder buf=null;
		while(m.find()){
			if(buf==null)buf=new StringBuilder();
			if(lastE<m.start()){
				String s = txt.substring(lastE,m.start());
				buf.append(s);
			}
			String gaiji=gaijiMap.get(m.group());
			if(gaiji!=null){
				buf.append(gaiji);
			}else{
				// Unregistered tags are reported on standard error and copied through unchanged.
				System.err.println("外字：" + m.group());
				buf.append(m.group());
			}
			lastE=m.end();
		}
		if(buf==null){
			return txt;
		}
		if(lastE<txt.length()){
			String s=txt.substring(lastE);
			buf.append(s);
		}
		return buf.toString();
	}
}
