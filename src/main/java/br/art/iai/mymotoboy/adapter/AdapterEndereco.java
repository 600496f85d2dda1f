/*
 * Builds one row view per destination address, using the same getCount/getItem/getView shape as an
 * Android adapter without extending one. AdapterRequisicaoBase creates it per request and calls
 * getView with a null convertView for each destination, adding the rows to a LinearLayout. Each
 * row shows a numbered destination title and name. When the layout has a keeper view, the row also
 * shows the keeper and the observation, with larger text after changeDimen(true). A route button,
 * enabled only through the second constructor, forwards the row position to
 * EntregaActivity.activateMap.
 */
package br.art.iai.mymotoboy.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.art.iai.mymotoboy.EntregaActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.model.EnderecoData;
import br.art.iai.mymotoboy.model.RequisicaoData;

public class AdapterEndereco {

	// Call Context
	final Context mCtx;
	// Array of the Class Enderecos with data
	private EnderecoData[] mEnderecos = null;
	// Id of the current layout
	int mLayoutResourceId;
	// Boolean to change the font size for semi-huge
	private boolean mChangeDimen;

	/**
	 * Stays false unless the five-argument constructor sets it. It decides whether btRota is
	 * shown.
	 */
	boolean showRouteButton;

	RequisicaoData requisicao;

	// Constructor of our AdapterEndereco class
	public AdapterEndereco(Context context, int layoutResourceId, EnderecoData[] requisicoes) {
		super();

		mCtx = context;
		mEnderecos = requisicoes;
		mLayoutResourceId = layoutResourceId;
		mChangeDimen = false;
		showRouteButton = false;
	}

	public AdapterEndereco(Context context, int layoutResourceId, EnderecoData[] requisicoes, boolean showRouteButton, RequisicaoData requisicao) {
		super();

		mCtx = context;
		mEnderecos = requisicoes;
		mLayoutResourceId = layoutResourceId;
		mChangeDimen = false;
		this.showRouteButton = showRouteButton;
		this.requisicao = requisicao;
	}

	public int getCount() {
		return mEnderecos.length;
	}

	public EnderecoData getItem(int position) {
		return mEnderecos[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when given one; otherwise it inflates mLayoutResourceId without attaching
	 * it, leaving the parent to add it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			// Use of the LayoutInflater class to inflate the layout for the
			// specific item
			LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayoutResourceId, parent, false);
		}
		// Set all the necessary data and items
		EnderecoData endereco = getItem(position);

		TextView textViewDestino = (TextView) row.findViewById(R.id.textViewDestino1);
		textViewDestino.setText(endereco.getName());

		TextView tvTtDestino = (TextView) row.findViewById(R.id.tvTtDestino1);
		// Titles are one-based, so position 0 shows the destino label followed by "1:".
		tvTtDestino.setText(mCtx.getResources().getString(R.string.mmtboy_destino) + " " + (position + 1) + ":");

		TextView tvResponsavel = (TextView) row.findViewById(R.id.tvResponsavel1);
		// Layouts without the keeper view skip the keeper, the text resizing and the observation
		// handling all together.
		if (tvResponsavel != null) {
			tvResponsavel.setText(endereco.getKeeper());

			TextView tvTtResponsavel = (TextView) row.findViewById(R.id.tvTtResponsavel1);
			TextView tvTtObservacao = (TextView) row.findViewById(R.id.tvTtObservacao1);
			TextView tvObservacao = (TextView) row.findViewById(R.id.tvObservacao1);

			if (mChangeDimen) {
				// getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
				// scaling it a second time.
				float dimens = mCtx.getResources().getDimension(R.dimen.entrega_large_text);
				textViewDestino.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
				tvResponsavel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
				tvTtDestino.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
				tvTtResponsavel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
				tvTtObservacao.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
				tvObservacao.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
			}

			// Only an exact empty string hides the observation. A null observation takes the
			// visible branch.
			if ("".equals(endereco.getObs())) {
				tvTtObservacao.setVisibility(View.GONE);
				tvObservacao.setVisibility(View.GONE);
			} else {
				tvTtObservacao.setVisibility(View.VISIBLE);
				tvObservacao.setVisibility(View.VISIBLE);
				tvObservacao.setText(endereco.getObs());
			}
		}
		Button btRota = (Button) row.findViewById(R.id.btRota);
		if (btRota != null) {
			// The button is hidden first so that a reused row does not keep it visible from an
			// earlier binding.
			btRota.setVisibility(View.GONE);
			if (showRouteButton) {
				btRota.setVisibility(View.VISIBLE);
				// The cast needs mCtx to be an EntregaActivity whenever showRouteButton is true.
				// The final position is captured, so each button opens the map for its own
				// destination.
				btRota.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((EntregaActivity) mCtx).activateMap(position);
					}
				});
			}
		}
		return row;
	}

	/**
	 * Only affects rows bound after the call, and only layouts that have the keeper view.
	 */
	public void changeDimen(boolean changeDim) {
		mChangeDimen = changeDim;
	}
}
