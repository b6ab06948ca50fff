/*
 * Works as a line filter: reads HTML lines from standard input as UTF-8 and prints each
 * transformed line. Each line first goes through ZephyrUtil.sed with the literal pairs in REPLACES
 * and the regex pairs in REG_REPLACES, then through fixJPKey. fixJPKey unwraps every ykg element,
 * collects Japanese keys from the bold text inside them, and, when the dt yields a headword,
 * inserts the keys built by AppendLatinKeys just before the first <dd>. The static nJPKey counter
 * sums inserted keys over all lines, and its total goes to standard error at the end.
 */
package zephyr.obunsha.petitroyal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendLatinKeys;
import zephyr.util.ZephyrUtil;

public class SedBodyHtml{

	/**
	 * Group 2 is the headword without the optional bold tag and its leading asterisks and spaces.
	 */
	private static final String DT_ID_REGEXP="<dt[^>]+>(<b>\\** *)?(.+?)(</b>)?</dt>";
	private static final Pattern DT_ID=Pattern.compile(DT_ID_REGEXP);
	private static final String YKG_REGEXP="<ykg>(.*?)</ykg>";
	private static final Pattern YKG=Pattern.compile(YKG_REGEXP);
	private static final String YKG_BOLD_REGEXP="<b>･*(.*?)</b>";
	private static final Pattern YKG_BOLD=Pattern.compile(YKG_BOLD_REGEXP);
	private static final AppendLatinKeys LATKEY=new AppendLatinKeys();
	private static int nJPKey=0;

	static private String getJPKey(String src){
		// For example "<b>･あ</b>x<b>い</b>" gives "* あい"; without bold text the whole src is
		// returned, so the result is empty only when src is.
		Matcher m=YKG_BOLD.matcher(src);
		String jpkey="";
		while(m.find()) jpkey+=m.group(1);
		return jpkey.isEmpty()?src:"* "+jpkey;
		}

	static private String fixJPKey(String orig,String keyType){
		String key=null;
		Matcher m=DT_ID.matcher(orig);
		if(m.find()) key=m.group(2);

		StringBuffer sb=new StringBuffer();
		m=YKG.matcher(orig);
		int i=0;
		TreeSet<String> jpKeys=new TreeSet<String>();
		while(m.find()){
			// The ykg tags themselves are dropped and only their content kept.
			if(i<m.start()) sb.append(orig.substring(i,m.start()));
			String line=m.group(1);
			sb.append(line);
			String jpkey=getJPKey(line);
			// Candidates holding an anchor are left out, and the TreeSet keeps the rest sorted and
			// without duplicates.
			if(!jpkey.isEmpty()&&!jpKeys.contains(jpkey)&&!jpkey.contains("<a "))
				jpKeys.add(jpkey);
			i=m.end();
			}
		if(i<orig.length()) sb.append(orig.substring(i));
		String newEnt=sb.toString();
		// Keys are inserted only when both a ykg key and a dt headword were found; with no <dd>
		// they go at the front of the line.
		if(!jpKeys.isEmpty()&&key!=null){
			// insert key elements just before <dd>
			i=newEnt.indexOf("<dd>");
			sb=new StringBuffer();
			if(i>=0) sb.append(newEnt.substring(0,i));
			sb.append(LATKEY.makeKeys(key,ZephyrUtil.makeKey(key),keyType,jpKeys));
			nJPKey+=jpKeys.size();
			if(i>=0) sb.append(newEnt.substring(i));
			else	sb.append(newEnt);
			newEnt=sb.toString();
			}
		return newEnt;
		}

	/**
	 * Pairs of literal text and its replacement, given to ZephyrUtil.sed together with the regex
	 * pairs below.
	 */
	private static final String[][] REPLACES={
		{"&lt;","<"},{"&gt;",">"},
		{"&amp;amp;","&"},{"&amp;","&"},
		{"&hellip;","･･･"},{"&rarr;","→"},{"&larr;","←"},{"&hArr;","⇔"},{"&rArr;","⇒"},
		{"&dagger;","†"},{"&minus;","-"},{"&mdash;","―"},{"℃&deg;C","℃"},
		{"</p><p><indent val=\"2\"><p>&nbsp;</p><p>","</p><indent val=\"2\"><p><p>"},
		{"<b>［用例］</b>","［用例］"}
		};

	private static final String[][] REG_REPLACES={
		{"<p> +","<p>"}
		};

	private static String sed(String orig,String keyType){
		return fixJPKey(ZephyrUtil.sed(orig,REPLACES,REG_REPLACES),keyType);
		}

	private static void sed(String[] args) throws Exception{
		InputStream is=System.in;
		BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"));
		String line,keyType;
		// The first argument goes through AppendLatinKeys.getKeyType; without one the key type is
		// "表記".
		if(args.length>0) keyType=AppendLatinKeys.getKeyType(args[0]);
		else keyType="表記";
		while((line=br.readLine())!=null){
			String sedline=sed(line,keyType);
			if(sedline!=null){
				System.out.println(sedline);
				}
			}
		// The summary is printed only if at least one key was inserted.
		if(nJPKey>0) System.err.println(
			"append "+nJPKey+" extra Japanese "+keyType+" keys");
		}

	public static void main(String[] args){
		ZephyrUtil.setUTF8Output();
		try{
			sed(args);
			}
		catch(Exception ex){
			ex.printStackTrace();
			}
		}

	}
