/*
 * Pairs a typed service result with an error message; the no-argument constructor leaves both
 * null.
 */
package br.art.iai.mymotoboy.services;

public class MMServiceResponse <K>{
	
	public K serviceResponse;
	public String errorMessage;
	
	public MMServiceResponse(){
		this.serviceResponse = null;
		this.errorMessage = null;
	}
	
	public MMServiceResponse(K srvResponse, String errMsg){
		this.serviceResponse = srvResponse;
		this.errorMessage = errMsg;
	}

}
