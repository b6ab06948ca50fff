/*
 * Loads tab-separated lines of dictionary, word and extra keys from a UTF-8 file into a map keyed
 * by dictionary and word. keys() returns the stored keys split on tabs, or null when the pair is
 * absent. Empty and "#" lines are skipped, and lines with fewer than two fields are reported and
 * skipped. A later line for the same pair replaces the earlier one.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ExtraKeys {
	private final HashMap<String,String> keyMap=new HashMap<String,String>();
	public ExtraKeys(String fn) throws Exception{
		load(fn);
	}
	private String key(String e, String w){
		return e+"###"+w;
	}

	private void load(String fn) throws Exception {
		FileInputStream is=new FileInputStream(new File(fn));
		BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"));
		String ln;
		try{
			while((ln=br.readLine())!=null){
				ln=ln.trim();
				if(ln.isEmpty()||ln.charAt(0)=='#')
					continue;
				String[] d=ln.split("\t");
				if(d.length<2){
					System.err.println("invalid extra key line: "+ln);
					continue;
				}
				if(d.length<3){
					// A line with no keys stores "", so keys() then returns a one-element array
					// holding "", not null.
					keyMap.put(key(d[0], d[1]),"");
					continue;
				}
				if(d.length>3){
					// Fields beyond the third are rejoined, so "E\tW\ta\tb" stores "a\tb" and
					// keys() gives {"a", "b"}.
					for(int i=3; i<d.length; i++) d[2]+="\t"+d[i];
				}
				keyMap.put(key(d[0],d[1]), d[2]);
			}
		}finally{
			br.close();
		}
		System.err.println("load "+keyMap.size()+" extra keys from "+fn);
	}

	public String[] keys(String edic, String word){
		String o=keyMap.get(key(edic,word));
		if(o!=null){
			return o.split("\t");
		}
		return null;
	}
}
