package com.lorvavo.mobile.gm.web;

import java.util.List;

public interface JsParam {
    /**
     * May return null when no argument was added, as SimpleJsParam does.
     */
    List<Object> getArguments();
}
