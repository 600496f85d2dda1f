/*
 * Callback receiving a typed MMServiceResponse when a service operation finishes.
 */
package br.art.iai.mymotoboy.services;

public interface MMServiceOperationCompleted <K>{
	public void operationCompleted(MMServiceResponse<K> resp);
}
