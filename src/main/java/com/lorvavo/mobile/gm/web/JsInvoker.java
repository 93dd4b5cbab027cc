/*
 * Adapts one JsFunction and an optional JsCallback to the WebView's JavaScript interface. A page
 * calls execute with one string, which is parsed as a JSON object when it looks like one. The page
 * gets back a string: the plain value for strings and boxed Integer, Double or Float results,
 * otherwise the reflected JSON of the result. callback turns a page's JSON reply into a
 * BaseJsResult and hands it to the JsCallback.
 */
package com.lorvavo.mobile.gm.web;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInvoker {
    private JsFunction jsExecutor;
    private JsCallback callBack;
    public JsInvoker(JsFunction jsExecutor,JsCallback callBack) {
        this.jsExecutor = jsExecutor;
        this.callBack = callBack;
    }

    @JavascriptInterface
    public String execute(String arg) {
        try {
            SimpleJsParam param = new SimpleJsParam();
            if (arg!=null){
                int len = arg.length();
                // Only a string longer than four characters that starts with '{' and ends with '}'
                // is parsed. For example, {"a":1} becomes a JSONObject, while abc or {} is passed
                // on as a plain string.
                if (len>4 && arg.charAt(0)=='{' && arg.charAt(len-1)=='}'){
                    param.addArgument(JsonConvertor.fromJson(arg));
                }else {
                    param.addArgument(arg);
                }
            }
            Object ret = jsExecutor.execute(param);
            if (ret==null) {
                return null;
            }
            if (ret instanceof String ||
                    ret instanceof Integer || ret instanceof Double ||
                    ret instanceof Float){
                return ret.toString();
            }else{
                return JsonConvertor.toJson(ret).toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * With no argument, the parameter's argument list stays null.
     */
    @JavascriptInterface
    public String execute() {
        return execute(null);
    }

    @JavascriptInterface
    public void callback(String ret) {
        if (callBack==null){
            return;
        }
       BaseJsResult jsResult = new BaseJsResult();
        JSONObject json = JsonConvertor.fromJson(ret);
        // A missing key throws inside this block. Fields read before the failure keep their
        // values, the rest stay at their defaults, and the callback still runs.
        try {
            jsResult.setResult(json.getInt("result"));
            jsResult.setError(json.getString("error"));
            if (json.get("data")!=null) {
                jsResult.setData(toMap(json.getJSONObject("data")));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        callBack.callback(jsResult);

    }

    /**
     * Copies a JSONObject into a HashMap, turning nested objects into nested maps. For example,
     * {"a":{"b":1}} becomes a → {b → 1}; arrays stay JSONArray values.
     */
    private static Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = obj.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
