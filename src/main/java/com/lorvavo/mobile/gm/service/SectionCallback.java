/*
 * Single-method callback that hands one value of type T to its receiver.
 */
package com.lorvavo.mobile.gm.service;

public interface SectionCallback<T>{
	void handleData(T data);
}
