/*
 * Immutable morpheme made of surface text, part of speech and an optional shuushi string; the
 * two-argument constructor leaves shuushi null, and toString then prints "null" for it.
 */
package zephyr.kenkyusha.encol;

public class Youso {
	public final String txt;
	public final Hinshi hinshi;
	public final String shuushi;

	public Youso(String txt, Hinshi hinshi) {
		this(txt, hinshi, null);
	}

	public Youso(String txt, Hinshi hinshi, String shuushi) {
		this.txt = txt;
		this.hinshi = hinshi;
		this.shuushi = shuushi;
	}

	@Override
	public String toString() {
		return hinshi.name() + ":" + txt + " " + shuushi;
	}
}
