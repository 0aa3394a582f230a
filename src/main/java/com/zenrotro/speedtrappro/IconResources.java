package com.zenrotro.speedtrappro;

public final class IconResources {
	/**
	 * Fixed literal values held in a shared public array.
	 */
	public static final int[] iconIds = { 2130903090,
			2130903091, 2130903103 };
}
