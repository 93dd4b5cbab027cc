/*
 * Collects call arguments in order and creates the list lazily, so getArguments returns null until
 * the first addArgument.
 */
package com.lorvavo.mobile.gm.web;

import java.util.ArrayList;
import java.util.List;

public class SimpleJsParam implements JsParam {
    private List<Object> arguments;
    @Override
    public List<Object> getArguments() {
        return arguments;
    }
    public void addArgument(Object obj){
        if (arguments == null){
            arguments = new ArrayList<>();
        }
        arguments.add(obj);
    }
}
