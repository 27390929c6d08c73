/*
 * Watchdog thread that, after the read timeout interval, flags the timeout and disconnects the
 * connection it was given, so a stalled request fails. Interrupting it during the sleep cancels
 * this.
 */
package com.zalvibex.classroom.request;

import android.util.Log;

import com.zalvibex.classroom.AppContext;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class ReadTimeoutChecker extends Thread {
  private static final String TAG = ReadTimeoutChecker.class.getSimpleName();
  
  private URLConnection checkConn = null;

  /**
   * Volatile because it is set on this thread and read by the request thread after the connection
   * fails.
   */
  private volatile boolean readTimeout = false;
  private int timeoutInterval = AppContext.READ_TIME_OUT_INTERVAL;
  
  public ReadTimeoutChecker(URLConnection your_connection) {
    this.checkConn = your_connection;
  }
  
  public ReadTimeoutChecker(URLConnection your_connection, int time_out_interval) {
    this.checkConn = your_connection;
    this.timeoutInterval = time_out_interval;
  }
  
  public void run() {
    try {
      Thread.sleep(timeoutInterval);
      
      if (checkConn != null) {
        readTimeout = true;
        
        ((HttpURLConnection) checkConn).disconnect();
        Log.w(TAG, "read timeout by checker, cut off the connection");
      }
    } catch (Exception ignore) {
    }
  }
  
  public boolean isReadTimeout() {
    return readTimeout;
  }
}
