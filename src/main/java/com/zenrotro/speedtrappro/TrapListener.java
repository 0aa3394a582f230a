package com.zenrotro.speedtrappro;

/**
 * Told by a DatabaseLoader, on the loader's thread, that the traps are in memory.
 */
public interface TrapListener {
	void onTrapDatabaseLoaded(TrapDatabase database);
}
