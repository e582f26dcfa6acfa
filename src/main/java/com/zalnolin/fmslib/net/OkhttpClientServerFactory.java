/*
 * Starts OkhttpAsynchronousSender threads and keeps the latest one so stopRequest can interrupt
 * it. sendRequestSynch waits for its thread, so the listener callbacks have already run when it
 * returns.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Request;

public class OkhttpClientServerFactory {
    OkhttpAsynchronousSender sender;
    public void sendRequest(Request request, ResponseListener responseListener) {
        sender = new OkhttpAsynchronousSender(request, responseListener);
        sender.start();
    }

    public void sendRequestSynch(Request request, ResponseListener responseListener) {
        sender = new OkhttpAsynchronousSender(request, responseListener);
        sender.start();
        try {
            // If the waiting thread is interrupted, the exception is swallowed and the method
            // returns while the request may still be running.
            sender.join();
        } catch (Exception e) {
        }
    }

    public void stopRequest(){
        if(sender!=null && sender.isAlive())
            sender.interrupt();
        sender=null;
    }
}
