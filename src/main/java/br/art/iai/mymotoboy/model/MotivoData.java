/*
 * Pairs a cancellation reason's code with its text; MyMotoboyData.setReasonsCancel builds one per
 * entry from its id and name.
 */
package br.art.iai.mymotoboy.model;

public class MotivoData {
	private String mCodigo;
	private String mTexto;
	
	public MotivoData(String codigo, String texto) {
		mCodigo = codigo;
		mTexto = texto;
	}
	
	public String getCodigo() {
		return mCodigo;
	}
	
	public void setCodigo(String pCodigo) {
		mCodigo = pCodigo;
	}

	public String getTexto() {
		return mTexto;
	}
	
	public void setTexto(String pTexto) {
		mTexto = pTexto;
	}
}
