/*
 * Single-method contract that each importer implements to run one complete update.
 */
package com.zenrotro.speedtrappro.autoupdate;

public interface UpdateTask {

	void execute() throws UpdateException;
}
