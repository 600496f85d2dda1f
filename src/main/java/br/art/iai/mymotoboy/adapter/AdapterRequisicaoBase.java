/*
 * An ArrayAdapter over a RequisicaoData array that fills each row with value, payment, origin,
 * destinations, return flag, package and maximum duration. Destinations come from a fresh
 * AdapterEndereco per bind, and each of its rows is added to llLstEndereco. The optional sections
 * are then hidden so that subclasses can turn on only what they need. The context is held weakly
 * and read with get() without a null check, so binding and the alert helpers expect it to still be
 * alive. The alert helpers start the alert or success screens built by Util.
 */
package br.art.iai.mymotoboy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.util.Util;

import java.lang.ref.WeakReference;

public class AdapterRequisicaoBase extends ArrayAdapter<RequisicaoData> {

	// Call Context
	final WeakReference<Context> mWeakCtx;
	// Array of the Class Requisicao.java with data
	RequisicaoData[] mRequisicoes = null;
	// Layout that will be used for the inflation
	int mLayoutResourceId;
	/**
	 * Row layout passed to AdapterEndereco for each destination, fixed in the constructor to
	 * lista_enderecos.
	 */
	int layout;

	// Constructor of our AdapterRequisicaoBase class
	public AdapterRequisicaoBase(Context context, int layoutResourceId, RequisicaoData[] requisicoes) {
		super(context, layoutResourceId, requisicoes);

		mWeakCtx = new WeakReference<Context>(context);
		mRequisicoes = requisicoes;
		mLayoutResourceId = layoutResourceId;
		layout = R.layout.lista_enderecos;
	}

	@Override
	public int getCount() {
		// Counts and indexes the same array handed to the superclass, read directly.
		return mRequisicoes.length;
	}

	@Override
	public RequisicaoData getItem(int position) {
		return mRequisicoes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			// Use of the LayoutInflater class to inflate the layout for the
			// specific item
			LayoutInflater inflater = (LayoutInflater) mWeakCtx.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayoutResourceId, parent, false);
		}

		RequisicaoData requisicao = getItem(position);

		TextView textViewValor = (TextView) row.findViewById(R.id.textViewValor1);
		textViewValor.setText(requisicao.getValue());

		TextView textViewFormaPag = (TextView) row.findViewById(R.id.textViewFormaPag1);
		textViewFormaPag.setText(requisicao.getPayment().getName());

		TextView textViewOrigem = (TextView) row.findViewById(R.id.textViewOrigem1);
		textViewOrigem.setText(requisicao.getFromPlace().getName());

		TextView tvResponsavelOrigem = (TextView) row.findViewById(R.id.tvResponsavelOrigem);
		// Keeper and observation for the origin are set only when the layout has those views.
		if (tvResponsavelOrigem != null) {
			tvResponsavelOrigem.setText(requisicao.getFromPlace().getKeeper());
		}

		TextView tvObservacaoOrigem = (TextView) row.findViewById(R.id.tvObservacaoOrigem);
		if (tvObservacaoOrigem != null) {
			tvObservacaoOrigem.setText(requisicao.getFromPlace().getObs());
		}

		LinearLayout llLstEndereco = (LinearLayout) row.findViewById(R.id.llLstEndereco1);

		// A recycled row still holds the previous request's destination rows, so they are cleared
		// before the new ones are added.
		llLstEndereco.removeAllViews();

		// Uses the three-argument constructor, so destination rows get no route button.
		AdapterEndereco endAdapter = new AdapterEndereco(mWeakCtx.get(), layout, requisicao.getToPlace());

		for (int i = 0, max = requisicao.getToPlace().length; i < max; i++) {
			llLstEndereco.addView(endAdapter.getView(i, null, llLstEndereco));
		}

		TextView textViewRetorno = (TextView) row.findViewById(R.id.textViewRetorno1);

		LinearLayout llRetorno = (LinearLayout) row.findViewById(R.id.llRetorno);
		TextView tvEnderecoRetorno = (TextView) row.findViewById(R.id.tvEnderecoRetorno);
		// Only the value 1 means a return trip. It shows "SIM" plus the origin name as the return
		// address, and any other value shows "NÃO" and hides the return block.
		if (requisicao.getReturnToOrigin() == 1) {
			textViewRetorno.setText("SIM");
			if (llRetorno != null) {
				llRetorno.setVisibility(View.VISIBLE);
				tvEnderecoRetorno.setText(requisicao.getFromPlace().getName());
			}
		} else {
			textViewRetorno.setText("NÃO");
			if (llRetorno != null) {
				llRetorno.setVisibility(View.GONE);
			}
		}

		TextView textViewEncomenda = (TextView) row.findViewById(R.id.textViewEncomenda1);
		textViewEncomenda.setText(requisicao.getPack().getName());

		TextView tvEncomendComp = (TextView) row.findViewById(R.id.tvEncomendComp1);
		// The detailed package text is shown only when the package reports attributes, and hidden
		// otherwise so a recycled row does not keep stale text.
		if (requisicao.getPack().hasAttributes()) {
			tvEncomendComp.setText(requisicao.getPack().as_string());
			tvEncomendComp.setVisibility(View.VISIBLE);
		} else {
			tvEncomendComp.setVisibility(View.GONE);
		}

		TextView textViewTmpEntrega = (TextView) row.findViewById(R.id.textViewTmpEntrega1);
		// The maximum duration is shown as hours, so 3 displays "3 horas".
		textViewTmpEntrega.setText(requisicao.getMaxDuration() + " horas");

		LinearLayout llReqBase = (LinearLayout) row.findViewById(R.id.llReqBase);
		llReqBase.setVisibility(View.VISIBLE);

		// These optional sections are hidden by default, and each one is checked for null because
		// not every layout has them. Subclasses such as AdapterReqAceitas re-enable them after
		// calling this method.
		LinearLayout llInfoUser = (LinearLayout) row.findViewById(R.id.llInfoUser);
		if (llInfoUser != null) {
			llInfoUser.setVisibility(View.GONE);
		}

		LinearLayout llBtnGroup = (LinearLayout) row.findViewById(R.id.llBtnGroup1);
		if (llBtnGroup != null) {
			llBtnGroup.setVisibility(View.GONE);
		}

		LinearLayout llTempoEntrega = (LinearLayout) row.findViewById(R.id.llTempoEntrega1);
		if (llTempoEntrega != null) {
			llTempoEntrega.setVisibility(View.GONE);
		}

		ProgressBar pbTempoAceite1 = (ProgressBar) row.findViewById(R.id.pbTempoAceite1);
		if (pbTempoAceite1 != null) {
			pbTempoAceite1.setVisibility(View.GONE);
		}

		ImageView imgvSeta = (ImageView) row.findViewById(R.id.imgvSeta);
		if (imgvSeta != null) {
			imgvSeta.setVisibility(View.GONE);
		}

		return row;
	}

	private void alert(String msg) {
		mWeakCtx.get().startActivity(Util.getIntentForAlert(mWeakCtx.get(), msg));
	}

	/**
	 * Resolves a string resource id and shows it through the alert screen.
	 */
	protected void alert(int msgId) {
		alert(mWeakCtx.get().getResources().getText(msgId).toString());
	}

	/**
	 * Same as alert(int) but uses the success screen's intent.
	 */
	protected void alertS(int msgId) {
		String msg = mWeakCtx.get().getResources().getText(msgId).toString();
		mWeakCtx.get().startActivity(Util.getIntentForSucess(mWeakCtx.get(), msg));
	}
}
