/*
 * Receives the JsResult that JsInvoker builds from a page's callback JSON.
 */
package com.lorvavo.mobile.gm.web;

public interface JsCallback {
    void callback(JsResult jsResult);
}
