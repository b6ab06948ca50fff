/*
 * Command-line XSLT runner that applies the stylesheet named by the first argument to an XML input
 * and writes the result. The second and third arguments name the input and output files; when an
 * argument is "-" or absent, standard input or standard output is used instead. main lifts the XML
 * entity expansion limit through ZephyrUtil before transforming, and prints usage when no argument
 * is given.
 */
package zephyr.util;

import java.io.FileOutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XalanTransformer{
	private static void transform(String[] args) throws Exception{
		TransformerFactory t = TransformerFactory.newInstance();

		StreamSource xml = null;
		if(args.length >= 2 && !args[1].equals("-")){
			xml = new StreamSource(args[1]);
		}else{
			xml = new StreamSource(System.in);
		}

		StreamResult result = null;
		if(args.length >= 3 && !args[2].equals("-")){
			result = new StreamResult(new FileOutputStream(args[2]));
		}else{
			result = new StreamResult(System.out);
		}

		try{
			t.newTransformer(new StreamSource(args[0])).transform(xml,result);
		}finally{
			// Only a file stream opened here is closed; System.out is left open so later output
			// still works.
			if(result.getOutputStream() != System.out) result.getOutputStream().close();
		}
	}

	public static void main(String[] args){
		ZephyrUtil.unlimitXMLsize();
		if(args.length >= 1){
			try{
				transform(args);
			}catch(Exception ex){
				ex.printStackTrace();
				System.err.println(ex.getMessage());
			}
		}else{
			System.err.println("Usage: java XalanTransformer trans.xsl [in.xml|-] [out.xml|-]");
		}
	}
}
