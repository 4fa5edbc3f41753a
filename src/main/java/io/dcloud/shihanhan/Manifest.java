/*
 * Permission names kept as compile-time String constants, so code can cite them rather than repeat
 * the literals.
 */
package io.dcloud.shihanhan;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "io.dcloud.shihanhan.permission.C2D_MESSAGE";
		public static final String MESSAGE = "io.dcloud.shihanhan.push.permission.MESSAGE";
		public static final String MIPUSH_RECEIVE = "io.dcloud.shihanhan.permission.MIPUSH_RECEIVE";
		/**
		 * Unlike the other values, this one puts the package name last instead of first.
		 */
		public static final String shihanhan = "getui.permission.GetuiService.io.dcloud.shihanhan";
		public static final String PROCESS_PUSH_MSG = "io.dcloud.shihanhan.permission.PROCESS_PUSH_MSG";
	}
}
