/*
 * Callback interface whose one method, onLogout, implementers supply.
 */
package com.welnenia.freerdpcore.services;

public interface LogoutListener {
	public void onLogout();	
}
