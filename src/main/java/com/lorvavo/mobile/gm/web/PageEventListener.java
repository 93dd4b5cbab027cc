/*
 * Callbacks for page load progress as a percent and for dialogs a page raises.
 */
package com.lorvavo.mobile.gm.web;

public interface PageEventListener {
    void onPageLoad(int percent);

    void onPopDialog(JsDialog jsDialog,String message,String defaultValue);
}
