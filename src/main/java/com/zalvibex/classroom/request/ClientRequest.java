/*
 * Runs HTTP long-poll requests against the channel service: subscribeChannel fetches the next
 * batch of messages for a channel, and publishChannel posts one message to it. Subscribe requests
 * send If-None-Match with the last Etag the server returned, plus a fixed If-Modified-Since, so
 * each instance tracks its position on one channel through myEtag. A ReadTimeoutChecker thread
 * cuts each subscribe connection that runs past the read timeout. terminateConnection lets another
 * thread cut it through the shared urlConnection field. Depending on the cause, a failure is
 * reported either as an empty string or as a RuntimeException.
 */
package com.zalvibex.classroom.request;

import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ClientRequest {
  private final static String TAG = ClientRequest.class.getSimpleName();
  /**
   * Empty until the first 200 response that carries an Etag header; isInitTag compares against
   * this to tell whether the instance has a position yet.
   */
  private static final String ETAG_INITIAL_VALUE = "";
  private static final String SDF_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

  private String myEtag = ETAG_INITIAL_VALUE;
  private String myLastModifiedTime;
  /**
   * Holds the connection of the subscribe request in progress, so terminateConnection, called from
   * another thread, can disconnect a blocked long-poll.
   */
  private HttpURLConnection urlConnection = null;

  public ClientRequest() {
    // The timestamp is taken once at construction and never updated, so every request sends the
    // same If-Modified-Since value: an HTTP date, in English and in GMT.
    SimpleDateFormat httpDate = new SimpleDateFormat(SDF_FORMAT, Locale.US);
    httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    myLastModifiedTime = httpDate.format(new Date());
  }

  public void terminateConnection() {
    Log.w(TAG, "terminate client request");
    if (urlConnection != null) {
      urlConnection.disconnect();
      urlConnection = null;
    }
  }

  /**
   * subscribe the classroom_id(actually it's remote subscribed channel_id).
   */
  public String subscribeChannel(String channel_id, String username) {
    String result = "";
    // Returns "" without any request when StringUtils.isNotEmpty rejects channel_id. For id 42 and
    // username u1, the URL is the long-poll service, then the subscribe path, then
    // ?id=42&username=u1.
    if (StringUtils.isNotEmpty(channel_id)) {
      result = performRequest(ServiceContext.getLongpollService()
          + ServiceContext.getSubpathname()
          + "?id=" + channel_id
          + "&username=" + username);
    }
    return result;
  }

  /**
   * send the broadcast message to the server side.
   */
  public boolean publishChannel(String channel_id, String message) {
    // Returns false without a request when either argument is empty. Otherwise it is true only for
    // status 200, 201 or 202, and false after any exception.
    boolean isSuccess = false;
    if (StringUtils.isEmpty(channel_id) || StringUtils.isEmpty(message)) {
      return isSuccess;
    }
    Log.i(TAG, "publish channel_id: " + channel_id + ", message: " + message);
    HttpURLConnection conn = null;

    OutputStream outStream = null;
    boolean hasInStream = false;
    InputStream inStream = null;
    try {
      URL url =
          new URL(ServiceContext.getLongpollService()
              +ServiceContext.getPubpathname()
              + "?id=" + channel_id);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
      // Asks the server to close the connection after the response instead of keeping it for
      // reuse.
      conn.setRequestProperty("connection", "close");
      conn.setDoOutput(true);

      outStream = conn.getOutputStream();
      // The request is sent as a POST whose body is the text body= followed by the raw message,
      // encoded with the platform default charset.
      outStream.write(("body=" + message).getBytes());

      final int respStat = conn.getResponseCode();
      if (200 == respStat || 201 == respStat || 202 == respStat) {
        isSuccess = true;
      } else {
        Log.e(TAG, "publish channel status code error: " + respStat);
      }
    } catch (Exception e) {
      Log.e(TAG, "publish channel error, remote url: "
          + ServiceContext.getLongpollService(), e);
      e.printStackTrace();
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) {}
      }
      if (hasInStream) {
        try {
          inStream.close();
        } catch (IOException e) {}
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
    return isSuccess;
  }

  private String performRequest(String remote_url) {
    String result = "";
    // Clears the shared field first, so terminateConnection does nothing until this request has
    // opened its connection.
    urlConnection = null;

    OutputStream outStream = null;
    InputStream inStream = null;
    ReadTimeoutChecker timeoutChecker = null;

    boolean isSuccess = true;

    try {
      urlConnection = (HttpURLConnection) new URL(remote_url).openConnection();
      urlConnection.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
      urlConnection.setReadTimeout(AppContext.READ_TIME_OUT_INTERVAL);
      urlConnection.setDoOutput(true);
      // An empty Etag is sent on the first request; later requests send the value captured from
      // the last 200 response.
      urlConnection.addRequestProperty(ClientRequestContext.REQUEST_HEADER_IF_NONE_MATCH,
          myEtag);
      urlConnection.addRequestProperty(ClientRequestContext.REQUEST_HEADER_IF_MODIFIED_SINCE,
          myLastModifiedTime);
      
      // Started before the request is sent, so its timer covers connecting, sending and the long
      // wait for the response; it is interrupted in finally.
      timeoutChecker = new ReadTimeoutChecker(urlConnection);
      timeoutChecker.start();
      
      // Obtaining the output stream opens the connection; nothing is written to it.
      outStream = urlConnection.getOutputStream();
      // Stays 0 if getResponseCode throws, which leads to the non-200 branch; getResponseCode
      // itself returns -1 when the reply is not valid HTTP.
      int respCode = 0;
      try {
        respCode = urlConnection.getResponseCode();
      } catch (Exception e1) {
        StringUtils.LogD("respCode: " + e1.getMessage());
      }
      StringUtils.LogD("respCode: " + respCode);      
      
      if (200 == respCode) {
        try {
          // Only a 200 moves the Etag forward; any other status leaves myEtag, and so the next
          // request's position, unchanged. A 200 without an Etag header makes get return null and
          // get(0) throw, landing in the catch.
          myEtag = urlConnection.getHeaderFields()
              .get(ClientRequestContext.RESPONSE_HEADER_ETAG).get(0);
        } catch (Exception e1) {
          Log.e(TAG, "can not find etag header from server(myEtag:" + myEtag + "): "
              + e1.getMessage());
          result = ""; // must be empty
          // Returning here still runs finally, which stops the checker and disconnects.
          return result;
        }
        
        inStream = new BufferedInputStream(urlConnection.getInputStream());

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inStream));
        // Lines are joined with no separator, so the lines {"a": and 1} become {"a":1}. If the
        // body is empty, the first readLine gives null and result stays null.
        result = bufReader.readLine();
        for (String temp; (temp = bufReader.readLine()) != null; result += temp) {}
        bufReader.close();
        
        if (StringUtils.isEmpty(result)) {
          Log.e(TAG, "subscribed result is empty");
        }
      } else {
        // 寫LOG
        if (-1 == respCode){
          // Marks the failure so the exception is thrown only after finally has released the
          // connection.
          isSuccess = false;
        }
        
        Log.e(TAG, "subscribed status(" + respCode + ") on failed: "
            + urlConnection.getResponseMessage());
      }

    } catch (SocketTimeoutException e) {
      Log.e(TAG, "subscribe channel timeout: "
          + ServiceContext.getLongpollService(), e);
      throw new RuntimeException("subscribe channel timeout: " + e.getMessage());
    } catch (Exception e) {
      // When the checker has already disconnected, the resulting I/O error is treated as a
      // long-poll that ended with no data, and "" is returned; any other error is rethrown as
      // RuntimeException.
      if (timeoutChecker != null && timeoutChecker.isReadTimeout()) {
        Log.e(TAG, "subscribe channel read timeout: "
            + ServiceContext.getLongpollService() + ", " + e.getMessage());
        result = "";
      } else {
        Log.e(TAG, "subscribe channel error: "
            + ServiceContext.getLongpollService(), e);
        throw new RuntimeException("subscribe channel error: " + e.getMessage());
      }
    } finally {
      if (timeoutChecker != null) {
        // Stops the checker while it sleeps, so it cannot disconnect after the request has ended.
        timeoutChecker.interrupt();
      }
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException ignore) {}
      }
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException ignore) {}
      }
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    
    if (!isSuccess){
      throw new RuntimeException(
          "LongPoll subscribe connection results -1");
    }
    
    return result;
  }

  /**
   * True until a 200 response has supplied an Etag; a fresh instance, or one whose responses all
   * failed, still reports true.
   */
  public boolean isInitTag() {
    return ETAG_INITIAL_VALUE.equals(myEtag);
  }

}
