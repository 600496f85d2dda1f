/*
 * Adds nothing to AdapterRequisicaoBase. Unlike the request adapters, it takes no activity, only a
 * context, a layout and the array.
 */
package br.art.iai.mymotoboy.adapter;

import android.content.Context;

import br.art.iai.mymotoboy.model.RequisicaoData;

/**
 * Lost requests: the base row as it is, details shown and no buttons.
 */
public class AdapterReqPerdidas extends AdapterRequisicaoBase {

	public AdapterReqPerdidas(Context context, int layoutResourceId, RequisicaoData[] requisicoes) {
		super(context, layoutResourceId, requisicoes);
	}
}
