/*
 * Holds one decoded text field and the byte index for the next lookup.
 */
package zephyr.kagakudoujin.kagakueigo;

public class EntryData {
	public final String txt;
	public final int nextIndex;
	public EntryData(String txt,int idx){
		this.txt = txt;
		this.nextIndex = idx;
	}
}
