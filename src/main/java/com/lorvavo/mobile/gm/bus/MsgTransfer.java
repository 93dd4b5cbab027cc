/*
 * Callback contract for handing an Intent to an implementing object.
 */
package com.lorvavo.mobile.gm.bus;

import android.content.Intent;

public interface MsgTransfer {
	public void transfer(Intent intent);	
}
