/*
 * Names the two dialog kinds passed to PageEventListener.onPopDialog.
 */
package com.lorvavo.mobile.gm.web;

public enum  JsDialog {
    ALERT,CONFIRM
}
