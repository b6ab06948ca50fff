/*
 * Decodes a byte stream of text interleaved with control codes, each introduced by the escape byte
 * 0xE1, into a Java string with simple markup tags. decode walks the bytes once. Plain bytes
 * collect in a Buffer until a control code or mode switch flushes them. Four-byte codes switch
 * between two modes, open a run of extended characters, or emit a marker, and three-byte codes
 * become tags through tagMap. outExtChars resolves extended-character runs through extChMap and
 * returns the index of the next escape byte, while unresolved ones accumulate in a static set that
 * persists across decode calls and instances and is printed by dumpUnknown.
 */
package zephyr.sanshusha.accessdejp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.TreeSet;

import zephyr.util.ZephyrUtil;

public class TagDecoder {
	/**
	 * Keyed by escape codes packed big-endian into an int, e.g. E1 42 31 becomes 0xE14231; decode
	 * looks codes up by their first three bytes, and an empty value drops the code without
	 * producing output.
	 */
	private static final HashMap<Integer, String> tagMap = new HashMap<Integer, String>();
	private static final int ZENKAKU_START = 0xE1463830;	// 0xE1 0x46 0x38 0x30
	private static final int HANKAKU_START = 0xE1463030;	// 0xE1 0x46 0x30 0x30
	private static final int EXTCHAR_START = 0xE1463032;	// 0xE1 0x46 0x30 0x32 半角拡張文字開始
	private static final int YOUREI_START = 0xE14C340A;		// 0xE1 0x4C 0x34 0x0A
	private static final int WAKU_START = 0xE1564C;			// E1 56 4C `<WAKU_START/>`
	static final String WAKU_START_TAG = "<WAKU_START/>";
	static final String WAKU_END_TAG = "<WAKU_END/>";
	static final String SECTION_TAG = "<SECTION/>";
	static final String SUBSECTION_TAG = "<SUBSECTION/>";
	
	private static final HashMap<Integer, String> uniMap;
	private static final HashMap<Integer, String> extChMap; 
	private static final TreeSet<Character> unknownExChar;
	/**
	 * Not final, but assigned once in the static initializer; int2sbyte turns 0xE1 (225) into the
	 * signed value 225 - 256 = -31 so it can be compared directly with array bytes.
	 */
	private static byte ESCAPE_BYTE;
	
	static {
		tagMap.put(ZENKAKU_START, ""); 
		tagMap.put(HANKAKU_START, ""); 
		tagMap.put(EXTCHAR_START, ""); 
		tagMap.put(0xE14231, "<b>");	// E1 42 31 `<b>`
		tagMap.put(0xE14230, "</b>");	// E1 42 30 `</b>`
		tagMap.put(0xE14931, "<i>");	// E1 49 31 `<i>`
		tagMap.put(0xE14930, "</i>");	// E1 49 30 `</i>`
		tagMap.put(0xE14C31, SECTION_TAG);	// E1 4C 31
		tagMap.put(0xE14C32, SUBSECTION_TAG);	// E1 4C 32
		tagMap.put(0xE14C33, ""); 
		tagMap.put(0xE15332, ""); 
		tagMap.put(0xE15333, ""); 
		tagMap.put(WAKU_START, WAKU_START_TAG);			// <WAKU_START/>
		tagMap.put(0xE1566C, WAKU_END_TAG);				// <WAKU_END/>
		tagMap.put(0xE17331, "<sub>");	// E1 73 31 `<sub>`
		tagMap.put(0xE17330, "</sub>");	// E1 73 30 `</sub>`

		uniMap = new HashMap<Integer, String>();
		// Maps each unsigned byte 192..255 to the char with the same code, so in HANKAKU_START
		// mode these bytes pass through decode as the Latin-1 characters of that value.
		for (char uni = 192; uni <= 255; uni ++) {
			uniMap.put((int) uni, Character.toString(uni));
		}

		// Keys are either a single unsigned byte or two bytes packed as high*256+low; outExtChars
		// tries the two-byte key first, so a pair such as "a!" (0x6121) wins over the single-byte
		// entry for 'a'.
		extChMap = new HashMap<Integer, String>();
		extChMap.put((int) '!', "\u0301");
		extChMap.put(str2int("A~"), "\u00e0");
		extChMap.put(str2int("a!"), "\u00e1");
		extChMap.put(str2int("e!"), "\u00e9");
		extChMap.put(str2int("I!"), "\u026A\u0301");
		extChMap.put(0x9221, "\u026A\u0301");
		extChMap.put(str2int("i!"), "\u00ed");
		extChMap.put(str2int("o!"), "\u00f3");
		extChMap.put(str2int("u!"), "\u00fa");
		extChMap.put(0xe32e, "\u00f8\u0301");
		extChMap.put(0xa5, "\u035c");		// 合字 Ligature
		extChMap.put((int) 'C', "\u00e7");
		extChMap.put((int) 'E', "\u0259");
		extChMap.put((int) 'g', "\u0261");
		extChMap.put((int) 'I', "\u026A");
		extChMap.put((int) 'N', "\u014b");
		extChMap.put((int) 'O', "\u0254");
		extChMap.put((int) 'S', "\u0283");
		extChMap.put((int) 'Y', "\u028F");
		extChMap.put((int) '{', "\u0153");
		extChMap.put((int) '\u00C9', "\u02D0");
		extChMap.put(0xd37e, "\u025b\u0300");
		extChMap.put((int) '\u00d3', "\u025b");
		extChMap.put((int) '\u00e3', "\u00f8");
		extChMap.put((int) '\u00e7', "\u028a");
		extChMap.put((int) '\u00da', "\u0301");
		extChMap.put((int) 'Z', "\u0292");

		extChMap.put((int) 'a', "a");
		extChMap.put((int) 'f', "f");
		extChMap.put((int) 'p', "p");
		extChMap.put((int) 'r', "r");
		extChMap.put((int) 's', "s");
		extChMap.put((int) 't', "t");
		extChMap.put((int) 'y', "y");
		
		unknownExChar = new TreeSet<Character>();
		ESCAPE_BYTE = Util.int2sbyte(0xe1);
	}

	/**
	 * 符号なし2バイト整数を返す
	 * @param b0
	 * @param b1
	 * @return
	 */
	private static int bytes2int(byte b0, byte b1) {
		// Big-endian: for bytes 0x61 and 0x21 the result is 0x61*256 + 0x21 = 0x6121; both bytes
		// are made unsigned first, so results run 0..0xFFFF.
		return (Util.sbyte2int(b0) << 8) + (Util.sbyte2int(b1));
	}
	
	/**
	 * 文字列を2バイト整数値に変換する
	 * @param str
	 * @return
	 */
	private static int str2int(String str) {
		// Only strings that encode to exactly two bytes are accepted; any other length prints an
		// error and returns -1.
		byte[] buf = str.getBytes();
		if (buf.length == 2) {
			return bytes2int(buf[0], buf[1]);
		} else {
			System.err.println("PROGRAM ERROR: " + str);
			return -1;
		}
	}
	
	/**
	 * 拡張文字をデコードして出力する
	 * @param buf
	 * @param bytes
	 * @param idx
	 * @return
	 */
	private static int outExtChars(StringBuffer buf, byte[] bytes, int idx) {
		// Consumes bytes from idx up to the next escape byte and returns its index, leaving that
		// byte for decode's next iteration; the run must end with an escape byte, and each step
		// also reads bytes[idx + 1].
		for (; bytes[idx] != ESCAPE_BYTE; ) {
			int hi = Util.sbyte2int(bytes[idx]);
			int val = (hi << 8) + Util.sbyte2int(bytes[idx + 1]);
			String str;
			if ((str = extChMap.get(val)) != null) {
				// 拡張文字
				buf.append(str);
				idx += 2;
			} else if ((str = extChMap.get(hi)) != null) {
				buf.append(str);
				idx ++;
			} else {
				// An unmapped byte is appended as the char of the same unsigned value and reported
				// to stderr only the first time that char is seen, with the surrounding bytes and
				// the text decoded so far.
				char c = (char) hi;
				buf.append(c);
				if (!unknownExChar.contains(c)) {
					unknownExChar.add(c);
					System.err.println("unknown extChar: " + c
							+ String.format("\t%x %x %x", bytes[idx - 1], bytes[idx], bytes[idx + 1]));
					System.err.println("\t" + buf.toString().replace("\n", " "));
				}
				idx ++;
			}
		}
		return idx;
	}

	/**
	 * バイト配列を UTF-16でデコードする
	 * @param bytes
	 * @param readSize
	 * @return
	 */
	String decode(byte[] bytes, int readSize) {
		// Decoding starts in HANKAKU_START mode; only ZENKAKU_START and HANKAKU_START codes change
		// it, and the mode decides which plain bytes are mapped directly and the flag passed when
		// buffered bytes are flushed.
		int type = HANKAKU_START;
		Buffer byteline = new Buffer();
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < readSize; ) {
			byte b = bytes[i];
			int bval = Util.sbyte2int(b);
			if (b != ESCAPE_BYTE) {
				// In HANKAKU_START mode, bytes 192..255 and 0xB7 are emitted as their same-valued
				// characters after flushing byteline first, so output keeps the input order; all
				// other bytes are buffered.
				if (type == HANKAKU_START) {
					String str;
					if ((str = uniMap.get(bval)) != null) {
						strbuf.append(byteline.toString(false));
						byteline.clear();
						strbuf.append(str);
					} else if (bval == 0xb7) {
						strbuf.append(byteline.toString(false));
						byteline.clear();
						strbuf.append("·");
					} else {
						byteline.add(b);
					}
				} else {
					byteline.add(b);
				}
				i ++;
			} else {
				// Packs the escape byte and the next two bytes big-endian, e.g. E1 42 31 gives
				// 0xE14231; four-byte codes are tested first and the three-byte lookup runs only
				// when none matches, so at least three bytes must follow the escape byte in the
				// array.
				int three = (Util.sbyte2int(bytes[i]) << 16) 
						+ (Util.sbyte2int(bytes[i + 1]) << 8) 
						+ Util.sbyte2int(bytes[i + 2]);	
				int four = (three << 8) + Util.sbyte2int(bytes[i + 3]);
				String str;
				switch (four) {
				case YOUREI_START:
					strbuf.append(byteline.toString(type == ZENKAKU_START));
					byteline.clear();
					strbuf.append("▷\n");
					i += 4;
					break;
				case ZENKAKU_START:
					strbuf.append(byteline.toString(false));
					byteline.clear();
					// Entering ZENKAKU_START flushes with false and entering HANKAKU_START flushes
					// with true, which is the flag of the mode being left when the two modes
					// alternate.
					type = four;
					i += 4;
					break;
				case EXTCHAR_START:
					strbuf.append(byteline.toString(type == ZENKAKU_START));
					byteline.clear();
					i += 4;
					// i ends on the closing escape byte, which the next iteration then decodes as
					// a control code.
					i = outExtChars(strbuf, bytes, i);
					break;
				case HANKAKU_START:
					strbuf.append(byteline.toString(true));
					byteline.clear();
					type = four;
					i += 4;
					break;
				default:
					// <b>など
					if ((str = tagMap.get(three)) != null) {
						strbuf.append(byteline.toString(type == ZENKAKU_START));
						byteline.clear();
						i += 3;
						// After the three-byte WAKU_START code, the following bytes are dropped up
						// to the next escape byte, so only WAKU_START_TAG is emitted.
						if (three == WAKU_START) {
							// `<WAKU_START/>`の読み飛ばし
							for (; bytes[i] != ESCAPE_BYTE; i ++);
						}
						// Tag text is added to byteline after the flush, so it comes out with the
						// next flush, ahead of the bytes that follow it.
						byteline.add(str);
					} else {
						// An escape byte that starts no known code is kept as an ordinary byte and
						// scanning resumes at the next byte.
						byteline.add(b);
						i ++;
					}
					break;
				}
			}
		}
		// Flushes whatever is still buffered once readSize is reached, using the final mode's
		// flag.
		strbuf.append(byteline.toString(type == ZENKAKU_START));
		return strbuf.toString();
	}

	/**
	 * Prints, in char order, every unknown extended character recorded by any decode call so far,
	 * then a newline only if there was at least one.
	 */
	static void dumpUnknown() {
		for (char c : unknownExChar) {
			System.err.print(c);
		}
		if (!unknownExChar.isEmpty()) {
			System.err.println();
		}
	}

	/**
	 * Decodes the whole file named by the first argument, prints the result to standard output,
	 * then lists unknown extended characters on stderr.
	 */
	public static void main(String[] args) throws Exception {
		byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
		ZephyrUtil.setUTF8Output();
		System.out.println(new TagDecoder().decode(bytes, bytes.length));
		dumpUnknown();
	}
}
