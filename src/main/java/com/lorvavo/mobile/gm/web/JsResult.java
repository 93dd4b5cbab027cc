package com.lorvavo.mobile.gm.web;

import java.util.Map;

public interface JsResult {
    /**
     * Filled from the result, error and data fields of the JSON passed to JsInvoker.callback.
     */
    int getResult();
    String getError();
    Map<String,Object> getData();
}
