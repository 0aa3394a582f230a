/*
 * Checked exception that carries a message describing why an update import failed.
 */
package com.zenrotro.speedtrappro.autoupdate;

@SuppressWarnings("serial")
public class UpdateException extends Exception {

	public UpdateException(final String msg) {
		super(msg);
	}
}
