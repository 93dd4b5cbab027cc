/*
 * Callback for showing a notice made of a title and a message.
 */
package com.lorvavo.mobile.gm.service;

public interface NoticeSupport {
    void notice(String title, String message);
}
