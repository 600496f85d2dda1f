/*
 * Two taskDone methods, one taking an Object, both with empty bodies.
 */
package br.art.iai.mymotoboy.services;

public class TaskDone {
	public void taskDone() {
		
	}

	public void taskDone(Object ob) {
		
	}
	
}
