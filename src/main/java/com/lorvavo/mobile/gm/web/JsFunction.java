/*
 * A native operation for page scripts; WebBridge exposes it under getName() as the JavaScript
 * object name.
 */
package com.lorvavo.mobile.gm.web;

public interface JsFunction {
    static final String RESULT_SUCCESS = "success";
    static final String RESULT_ERROR = "error";
    String getName();
    Object execute(JsParam param);
}
