/*
 * Declares permission name strings as constants in a nested class so other code can refer to them
 * by name.
 */
package com.fenrivio;

public final class Manifest 
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
		public static final String UA_DATA = "com.fenrivio.permission.UA_DATA";
		public static final String C2D_MESSAGE = "com.fenrivio.permission.C2D_MESSAGE";
	}
}
