/*
 * Reads a whole file or input stream into one String, pulling 2048 characters at a time through a
 * BufferedReader and closing it in a finally block even when a read fails; characters are decoded
 * with the platform default charset.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** 
 * Utility class for reading file contents using a streaming interface.
 */
public class FileUtil {
	public static String readFileAsString(File file) throws IOException{
	     StringBuffer s = new StringBuffer(2048);
	     BufferedReader reader = new BufferedReader(new FileReader(file));
	     try {
	    	 char [] buffer = new char[2048];
	    	 int c = 0;
	    	 while ((c = reader.read(buffer)) != -1) {
	    		 // Appends only the c characters just read; a 3000-character file gives reads of
	    		 // 2048 and then 952.
	    		 String readData = String.valueOf(buffer, 0, c);
	    		 s.append(readData);
	    		 buffer = new char[2048];
	    	 }
	     } finally {
	    	 reader.close();
	     }
	   return s.toString();
	}
	
	public static String readStreamAsString(InputStream is) throws IOException{
	     StringBuffer s = new StringBuffer(2048);
	     BufferedReader reader = new BufferedReader( new InputStreamReader(is));
	     try {
	    	 char [] buffer = new char[2048];
	    	 int c = 0;
	    	 while ((c = reader.read(buffer)) != -1) {
	    		 String readData = String.valueOf(buffer, 0, c);
	    		 s.append(readData);
	    		 buffer = new char[2048];
	    	 }
	     } finally {
	    	 // Closing the reader also closes the caller's stream.
	    	 reader.close();
	     }
	   return s.toString();
	}
}
