/*
 * Holds a page's callback result as plain fields: a result code, an error text and a map of data.
 * The JsResult getters read them back, the setters set them, and toString prints all three.
 */
package com.lorvavo.mobile.gm.web;

import java.util.Map;

/**
 * The result a page passes back to JsInvoker.callback: {"result": int, "error": text,
 * "data": object}.
 */
public class BaseJsResult implements JsResult {
    private int result;
    private String error;
    private Map<String, Object> data;

    @Override
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BaseJsResult{result=" + result + ", error='" + error + "', data=" + data + "}";
    }
}
