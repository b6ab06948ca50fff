/*
 * Reads up to 4890 pages of 2048 bytes from a file, starting at a fixed byte offset, and prints
 * the headword entries found in each page. dump skips to the offset, reads each page and passes it
 * to dumpHeader, which parses zero-terminated strings, each followed by a count and an address.
 */
package zephyr.ms.bookshelf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 *Bookshelf2の BS98JL.M20 からヘッドワードの一覧をdumpする
 *
 */
public class DumpHeadwords {

    /**
     * Byte offset where the first page starts; page i starts at START_OFFSET + i*2048.
     */
    private static final int START_OFFSET = 0xE27DEB9;

    /**
     * Running entry index shared across all pages, so numbering continues from one page to the
     * next.
     */
    private int nEntry = 0;

    /**
     * 2Kバイトのページのヘッダ部に相当する部分を読み込んでヘッドワード一覧をダンプする。
     * @param buf ページ1つ分(2Kバイト)のデータ
     * @throws UnsupportedEncodingException Windows-31J が使えない場合
     */
    private void dumpHeader(byte[] buf) throws UnsupportedEncodingException {
        int offset=0;
        // Stopping 16 bytes before the end keeps the reads up to buf[i+6] inside the page.
        for (int i=0; i<buf.length-16; ++i) {
            if (buf[i] == 0) {
                // head word ends with '\000'
                if (i-offset<2) break;
                byte[] hword = Arrays.copyOfRange(buf, offset, i);
                String hwname = new String(hword, "Windows-31J");
                // 終端の後に2バイトの数値と4バイトのアドレスがリトルエンディアンで続く
                int num = ((buf[i+2]&0xff)<<8)|(buf[i+1]&0xff);
                int addr = ((buf[i+6]&0xff)<<24)|((buf[i+5]&0xff)<<16)|((buf[i+4]&0xff)<<8)|(buf[i+3]&0xff);
                // Entries whose count is outside 1..10 are skipped but still advance the scan.
                if (0 < num && num <= 10) {
                    System.out.printf("%d\t%s\t%04X %08X\n", nEntry, hwname, num, addr);
                    ++nEntry;
                }
                offset=i+7;
                // A zero byte right after an entry's address ends the header list.
                if (offset>buf.length || buf[offset]==0) break;
                i = offset;
            }            
        }
    }

    /**
     * ダンプする。
     * @param fn ファイル名
     * @throws Exception 読み込みに失敗した場合
     */
    private void dump(String fn) throws Exception {
        FileInputStream fin = new FileInputStream(new File(fn));
        BufferedInputStream bin = new BufferedInputStream(fin);
        byte[] buf = new byte[2048];
        // If the skip comes up short, the method returns without printing anything.
        if (START_OFFSET != bin.skip(START_OFFSET)) {
            bin.close();
            return;
        }
        for (int i=0; i<4890; ++i) {
            System.out.printf("page %d offset=0x%X\n", i, START_OFFSET+i*2048);
            int len = bin.read(buf, 0, buf.length);
            // A short read, such as at end of file, ends the dump.
            if (len != buf.length) {
                System.err.println("readlen = " + len);
                break;
            }
            dumpHeader(buf);
        }
        bin.close();
    }

    /**
     * @param args 先頭要素があればファイル名
     * @throws Exception 読み込みに失敗した場合
     */
    public static void main(String[] args) throws Exception {
        String fn = "BS98JL.M20";
        if (args.length > 0) {
            fn = args[0];
        }
        new DumpHeadwords().dump(fn);
    }

}
