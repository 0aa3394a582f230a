package com.zenrotro.speedtrappro;

public final class IconResources {
	/**
	 * The attributes max, min and unit that the value preferences read, in this order.
	 */
	public static final int[] valueAttrs = { R.attr.max,
			R.attr.min, R.attr.unit };
}
