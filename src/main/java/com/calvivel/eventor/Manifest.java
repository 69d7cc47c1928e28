/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.calvivel.eventor;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.calvivel.eventor.ecem2017wuppertal.permission.C2D_MESSAGE";
	}
}
