package com.zenrotro.speedtrappro.permission;

/**
 * An activity that asks for permissions through a PermissionHelper.
 */
public interface HelperHost {
	PermissionHelper getPermissionManager();
}
