/*
 * Downloads a URL to a file path on the calling thread, returning the file's absolute path or
 * null. Cancellation is the thread's interrupt flag, so a caller stops it by interrupting the
 * thread running download. With useTempFile the data goes to a cache-directory temp file first and
 * is renamed into place; otherwise it is written straight to the path.
 */
package com.velvoza.mobile.connection;

import android.content.Context;

import com.velvoza.mipsdkmobile.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader{

	private String url;
	private Context context;
	private boolean useTempFile;
	private String path;
	private long startTime;
	private File outputFile;
    private boolean silent = false;

	public FileDownloader(Context context, String url, String path, boolean useTempFile){
		this.url = url;
		this.context = context;
		this.path = path;
		this.useTempFile = useTempFile;
	}
	
	public String download() {
		
		try {
			startTime = System.currentTimeMillis();
			if(useTempFile)
				outputFile = File.createTempFile("icon_", ".png", context.getCacheDir());
			else{
				outputFile = new File(path);
				// In this mode an existing file at path makes download return null before any
				// network access, so an earlier copy is kept.
				if(!outputFile.createNewFile()) // the file already exists
					return null;
			}
			
			
			URL url = new URL(this.url);
			URLConnection connection = url.openConnection();
			connection.connect();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream(), 10240);
            FileOutputStream output = new FileOutputStream(outputFile);

            byte data[] = new byte[10240];
            int count;
            // Reads up to 10240 bytes per pass until the stream ends or the thread is interrupted;
            // a chunk read just before the interrupt is dropped.
            while ((count = input.read(data)) > 0 && !isCancelled()) {

                output.write(data, 0, count);
            }

            output.flush();
            // Close connection
            output.close();
            input.close();
            // An interrupted download returns null here, and the finally block deletes the partial
            // file.
            if (isCancelled())
                return null;
            
            if(useTempFile){            	
	            File targetFile = new File(this.path);
	            // If the rename fails, the temp file is deleted and the method falls through to
	            // return null.
	            if( outputFile.renameTo(targetFile)){
                    if (!silent)
	            	    Logger.logDebug("FileDownloader", "Download completed. File stored to " + this.path);
	            	return targetFile.getAbsolutePath();
	            }else{
                    if (!silent)
	            	    Logger.logError("FileDownloader", "Failed to copy downloaded file to "+targetFile.getAbsolutePath());
	        		outputFile.delete();
	            }
            }else{
                if (!silent) {
                    StringBuilder result = new StringBuilder();
                    result.append("Download completed for file ");
                    result.append(this.path);
                    result.append(". Size = ");
                    // Integer division rounds down, so a 5000-byte file logs as 4 KBs.
                    result.append(outputFile.length() / 1024);
                    result.append(" KBs");
                    result.append(". Downloading finished for ");
                    result.append(System.currentTimeMillis() - this.startTime);
                    result.append(" ms");
                    Logger.logDebug("FileDownloader", result.toString());
                }

            	return outputFile.getAbsolutePath();
            }
            
		}catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is logged unless silent, and
            // the partial file is removed before returning null.
            if (!silent)
			    Logger.logError("FileDownloader", "Counld not download file"+this.path, e);
			if(outputFile != null && outputFile.exists()){
				outputFile.delete();
			}
		}finally{
			if(isCancelled())
					if(outputFile != null && outputFile.exists())
						outputFile.delete();
		}
		
		return null;
	}

	/**
	 * isInterrupted reads the flag without clearing it, so every later check in download sees the
	 * same answer.
	 */
	private boolean isCancelled() {

		return Thread.currentThread().isInterrupted();
	}
}
