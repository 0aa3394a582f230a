/*
 * Trap categories; their ordinals travel in fragment arguments.
 */
package com.zenrotro.speedtrappro;

public enum TrapType {
	AUTOVELOX_FIXED,
	AUTOVELOX_MOBILE,
	BOX,
	OVERTAKING,
	TUTOR,
	TRAFFIC_LIGHT,
	ZTL
}
