/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package br.art.iai.mymotoboy;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "br.art.iai.mymotoboy.permission.C2D_MESSAGE"; 
		public static final String MAPS_RECEIVE = "br.art.iai.mymotoboy.permission.MAPS_RECEIVE"; 
	}
}
