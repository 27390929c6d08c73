/*
 * Header names used by the long-poll requests: two conditional request headers and two response
 * headers.
 */
package com.zalvibex.classroom.request;

public class ClientRequestContext {
  public final static String REQUEST_HEADER_IF_NONE_MATCH = "If-None-Match";
  public final static String REQUEST_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
  public final static String RESPONSE_HEADER_LAST_MODIFIED = "Last-Modified";
  public final static String RESPONSE_HEADER_ETAG = "Etag";
}
