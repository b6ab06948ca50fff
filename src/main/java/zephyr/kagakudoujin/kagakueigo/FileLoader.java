/*
 * Reads a whole file into memory and splits it into byte-array entries at each occurrence of a
 * delimiter byte sequence. load finds the first delimiter, then takes the bytes up to each next
 * delimiter as one entry, copying each slice through BinData. Bytes before the first delimiter are
 * dropped, and the tail after the last delimiter becomes the final entry.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

public class FileLoader {

	static LinkedList<byte[]> load(File file,byte[] delim)throws Exception{
		return load(file, delim, 0);
	}
	static LinkedList<byte[]> load(File file,byte[] delim,int i)throws Exception{
		LinkedList<byte[]> entryList = new LinkedList<byte[]>();
		BinData dat = new BinData();

		byte[] data = loadBinary(file);
		if(data==null)return entryList;

		int i0 = Util.findData(data, i, data.length, delim);

		while(i0<data.length){
			i0+=delim.length;

			int i1 = Util.findData(data, i0, data.length, delim);
			// Adjacent delimiters give no entry; the loop goes on and steps past the next
			// delimiter.
			if(i0==i1){
				continue;
			}else if(i0<i1){
				dat.add(data, i0, i1);
				entryList.add( dat.get() );
				dat.clear();
				i0=i1;
			}else{
				dat.add(data, i0, data.length);
				entryList.add(dat.get());
				break;
			}
		}

		return entryList;
	}

	static byte[] loadBinary(File file)throws Exception{
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		byte[] data = new byte[(int)file.length()];
		int nread = bis.read(data, 0, data.length);
		bis.close();
		// A single read that fills less than the buffer gives null, and load turns that into an
		// empty list.
		if(nread==file.length()){
			return data;
		}else{
			return null;	//error
		}
	}

	private static class BinData{
		private byte[] data=null;
		void add(byte[] dat,int i0,int iend){
			int len = iend - i0;
			if(data==null){
				data = Arrays.copyOfRange(dat, i0, iend);
			}else{
				byte[] newData = Arrays.copyOf(data, data.length+len);
				System.arraycopy(dat, 0, newData, data.length, len);
				data = newData;
			}
		}
		byte[] get(){
			return data;
		}
		void clear(){
			data=null;
		}
		@Override
		public String toString(){
			if(data==null){
				return "null";
			}else{
				try {
					return new String(data,"Windows-31J");
				} catch (UnsupportedEncodingException e) {
					return "?";
				}
			}
		}
	}
}
