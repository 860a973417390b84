/*
 * Downloads a URL to a file with a blocking GET on its own client holder, so callers must stay off
 * the main thread. downloadFile makes the call and closes the response; writeResponseToFile checks
 * the response and copies the body to filePath in 10 KB chunks. Every failure returns false
 * instead of throwing.
 */
package com.qihoo.antiaddiction.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {
	private static final HttpClientHolder client = new HttpClientHolder();

	/**
	 * True only for a 2xx response whose body was fully written; a URL that OkHttp rejects ends in
	 * the catch and returns false.
	 */
	public static boolean downloadFile(String url,String filePath){
		if(TextUtils.isEmpty(url)){
			return false;
		}
		if(client.getClient() == null){
			return false;
		}
		try {
			Request request = new Request.Builder()
					.url(url).build();
			Call call = client.getClient().newCall(request);
			if(call==null){
				return false;
			}
			Response response = call.execute();

			boolean ret = writeResponseToFile(response,filePath);
			response.close();
			return ret;
		} catch (Exception e) {
		}
		return false;
	}

	private static boolean writeResponseToFile(Response response,String filePath){
		if(response == null || !response.isSuccessful()){
			return false;
		}
		if(TextUtils.isEmpty(filePath)){
			return false;
		}
		boolean ret = true;
		InputStream is = null;
        byte[] buf = new byte[1024*10];
        int len = 0;
        FileOutputStream fos = null;
        try {
        	ResponseBody body = response.body();
        	if(body == null){
        		ret = false;
    			return ret;
    		}
			long total = body.contentLength();
			// contentLength is -1 when unknown, so only a declared empty body is refused.
			if(total == 0){
				ret = false;
    			return ret;
			}
			long sum = 0;
			is = body.byteStream();
			if(is == null)
				return false;

			// Overwrites any existing file; a read error leaves the partial file in place.
			File file = new File(filePath);
			fos = new FileOutputStream(file);
			int progress = 0;
			 while ((len = is.read(buf)) != -1) {
                 fos.write(buf, 0, len);
                 sum += len;
                 float fraction = 1.0F*sum / total;
                 int percent = (int) (fraction*100);
                 if(progress != percent){
                	 progress = percent;
                 }
             }
             fos.flush();
		} catch (Exception e) {
			ret = false;
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					
				}
			}
		}
		return ret;
	}
		
	
}
