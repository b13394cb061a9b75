package com.sonyericsson.o2calendar;

/**
 * The Interface MessageListener.
 * 
 */
public interface MessageListener {

    /**
     * Receives the response to a request.
     *  
     * @param requestId the request id
     * @param response the response body
     * @param status the HTTP status
     */
    void onResponse(int requestId, String response, int status);
}
