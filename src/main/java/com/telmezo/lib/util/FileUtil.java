/*
 * Holds static file helpers: one returns the last lines of a text file, one appends one file's
 * bytes to another through channel transfer, and one writes a file as a single entry of a zip
 * archive at best compression. Each helper opens its own streams, logs any failure through the
 * shared logger instead of throwing, and releases everything in a finally block through close.
 * Failure shows up as a null string or a false result.
 */
package com.telmezo.lib.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities
 */
public class FileUtil {
	
	private static Logger LOG = LoggerFactory.getLogger(FileUtil.class); 
	
	/**
	 * Tail a file
	 */
	public static final String tailFile(File input, int maxLines) {
		// Returns null if the file cannot be opened or read, since linesString is then never
		// assigned.
		BufferedReader reader = null;
		String linesString = null;
		String line = null;
		String[] lineBuffer = null;
		int linesPos = 0;
		
		try {
		    reader = new BufferedReader(new FileReader(input));
		    
		    // The reader is opened before this check, so with maxLines of zero or less a missing
		    // file still yields null rather than an empty string.
		    if (maxLines > 0) {
			    lineBuffer = new String[maxLines];
			
			    line = reader.readLine();
			    // Lines go into a ring buffer that wraps to slot 0, so only the last maxLines
			    // survive. With maxLines 3 and lines a to e, the buffer ends as [d,e,c] with
			    // linesPos 2, which is the oldest kept line.
			    while (line != null) {
			        if (linesPos == lineBuffer.length) {
			            linesPos = 0;
			        }
			        lineBuffer[linesPos] = line;
			        line = reader.readLine();
			        linesPos++;
			    }
			
			    StringBuilder lines = new StringBuilder();
			    // Reading starts at linesPos and wraps, giving oldest to newest: c, d, e in the
			    // example above.
			    int currentPosition = linesPos;
			    for (int i = 0; i < maxLines; i++) {
			        if (currentPosition == lineBuffer.length) {
			            currentPosition = 0;
			        }
			        // Slots stay null when the file has fewer lines than maxLines. Every line
			        // written, the last included, gets a trailing newline.
			        if (lineBuffer[currentPosition] != null) {
			            lines.append(lineBuffer[currentPosition]);
			            lines.append('\n');
			        }
			        currentPosition++;
			    }
			
			    linesString = lines.toString();
		    }
		    else {
		    	linesString = "";
		    }
		}
		catch(Exception e) {
			LOG.warn("Unable to tail file " + input.getAbsolutePath() + ": " + e.getMessage());
		}
		finally {
			close(reader);
		}
		
		return linesString;
	}
	
	/**
	 * Append a file
	 */
	public static final boolean appendFile(File targetFile, File sourceFile) {
		FileChannel source = null;
		FileChannel destination = null;
		FileInputStream sourceStream = null;
		FileOutputStream destinationStream = null;
		boolean success = false;
		
		try { 
			// The length is taken before the copy, and success needs a single transferTo call to
			// move exactly that many bytes.
			long sourceFileLength = sourceFile.length();
	        sourceStream = new FileInputStream(sourceFile);
	        // The true flag opens the target in append mode, so its existing content is kept.
	        destinationStream = new FileOutputStream(targetFile, true);
	        source = sourceStream.getChannel();
	        destination = destinationStream.getChannel();
	        long bytesTransferred = source.transferTo(0, sourceFileLength, destination);
	        success = bytesTransferred == sourceFileLength;
		} 
		catch(Exception e) {
			LOG.warn("Unable to append file " + sourceFile.getAbsolutePath() + " to file " + targetFile.getAbsolutePath() + ": " + e.getMessage());
		}
	    finally {
	        close(source);  
	        close(destination);
	        close(sourceStream);
	        close(destinationStream);
	    }  
		
	    return success;
	}

	/**
	 * Compress a file
	 */
	public static final boolean compressFile(File target, File source, String entryname) {
	    FileInputStream fileInput = null;
	    FileOutputStream fileOutput = null;
	    ZipOutputStream output = null;
	    // Starts true, and only the catch block sets it false.
	    boolean success = true;
	    
	    try {
		    fileInput = new FileInputStream(source);
		    fileOutput = new FileOutputStream(target);
		    output = new ZipOutputStream(new BufferedOutputStream(fileOutput));
		    
		    byte[] data = new byte[8192];
		    int origin = 0;
		    int count;
		    int length = (int) source.length();
	
	        ZipEntry entry = new ZipEntry(entryname);
	        output.setLevel(Deflater.BEST_COMPRESSION);
	        output.putNextEntry(entry);
	
	        // This copies at most the length sampled above, at most 8192 bytes per read, and stops
	        // early at the end of a file that got shorter meanwhile.
	        while(origin < length) {
	           count = fileInput.read(data, 0, Math.min(length-origin, data.length));
	           if (count < 0) {
	        	   break;
	           }
	           origin += count;
	           if (count > 0) {
	        	   output.write(data, 0, count);
	           }
	        }
	
	        output.closeEntry();
	    }
	    catch(Exception e) {
	    	success = false;
			LOG.warn("Unable to compress input file " + source.getAbsolutePath() + " to output file " + target.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		finally {
			// The zip stream is closed first so that it finishes the archive and flushes its
			// buffer into fileOutput before that stream is closed.
			close(output);
			close(fileOutput);		
			close(fileInput);
		}
		
		return success;
	}

	/**
	 * Close a stream
	 */
	public static final void close(Closeable closeable) {
		// Null is ignored and any close error is swallowed, so callers can use this in finally
		// blocks.
		try {
			if (closeable != null) {
				closeable.close();
			}
		}
		catch(Exception e) { }
	}
	
}
