/*
 * Lists the ways an alert can be shown, including none.
 */
package com.zenrotro.speedtrappro;

public enum AlertMode {
	NONE,
	POPUP,
	NOTIFICATION
}
