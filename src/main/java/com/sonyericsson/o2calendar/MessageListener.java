package com.sonyericsson.o2calendar;

/**
 * The Interface MessageListener.
 * 
 */
public interface MessageListener {

    /**
     * Show a message.
     *  
     * @param flags message flags
     * @param msg the message
     * @param timeout timeout
     */
    void showMessage(int flags, String msg, int timeout);
}
