/*
 * Callback pair reporting whether contacts were fetched and stored.
 */
package com.lorvavo.mobile.gm.message.listener;

public interface StoreContactsListener {
    void onSuccess();
    void onError();
}
