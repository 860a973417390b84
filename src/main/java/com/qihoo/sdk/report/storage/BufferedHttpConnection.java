/*
 * Presents an already received HttpBufferedResponse through the HttpURLConnection interface, so
 * code written against that class can read a status and bodies with no network activity. connect
 * and disconnect do nothing, usingProxy reports no proxy, and each stream getter builds an
 * in-memory stream over the stored bytes.
 */
package com.qihoo.sdk.report.storage;

import com.qihoo.sdk.report.HttpBufferedResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class BufferedHttpConnection
  extends HttpURLConnection
{
  private final HttpBufferedResponse response;
  
  protected BufferedHttpConnection(URL url, HttpBufferedResponse response)
  {
    super(url);
    this.response = response;
  }
  
  public final int getResponseCode()
  {
    if (this.response == null) {
      // With no response the connection reports status 600, which lies outside the standard HTTP
      // status range.
      return 600;
    }
    return this.response.getResponseCode();
  }
  
  public final InputStream getInputStream()
  {
    if ((this.response == null) || (this.response.getOutput() == null)) {
      return null;
    }
    // A new stream is built on each call, so repeated calls each start again from the first byte;
    // a missing body gives null rather than an empty stream.
    return new ByteArrayInputStream(this.response.getOutput());
  }
  
  public final InputStream getErrorStream()
  {
    if ((this.response == null) || (this.response.getError() == null)) {
      return null;
    }
    return new ByteArrayInputStream(this.response.getError());
  }
  
  public final void connect() {}
  
  public final void disconnect() {}
  
  public final boolean usingProxy()
  {
    return false;
  }
}
