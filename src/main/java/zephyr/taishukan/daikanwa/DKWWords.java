/*
 * Loads a UTF-8 word list, skipping lines that start with '#', parses each line into a Jukugo and
 * groups the results by dwNo, so getJukugo returns every word for one number. A malformed line
 * ends the JVM inside the Jukugo constructor.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import zephyr.util.MultiHashMap;

public class DKWWords {

	private final MultiHashMap<String, Jukugo> jukugoMap = new MultiHashMap<String, Jukugo>();
	
	DKWWords(String path) throws Exception {
		load(path);
	}
	
	private void load(String path) throws Exception {
		FileInputStream fis = new FileInputStream(new File(path));
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#")) {
				// comment line
				continue;
			}
			Jukugo jukugo = new Jukugo(line);
			jukugoMap.put(jukugo.dwNo, jukugo);
		}
		reader.close();
	}
	
	LinkedList<Jukugo> getJukugo(String no) {
		return jukugoMap.getWithoutNull(no);
	}
}
