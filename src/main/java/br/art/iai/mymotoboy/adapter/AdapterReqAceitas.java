/*
 * Shows accepted requests as collapsible rows. super.getView fills the shared request fields, then
 * this class reveals the customer name, phones and date. It also swaps the accept/reject icons for
 * the button group and sets a status icon from the delivery status. The details block starts
 * collapsed on every bind, and tapping the cell toggles it along with the arrow image.
 */
package br.art.iai.mymotoboy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.model.RequisicaoData;

public class AdapterReqAceitas extends AdapterRequisicaoBase {

	public AdapterReqAceitas(Context context, int layoutResourceId, RequisicaoData[] requisicoes) {
		super(context, layoutResourceId, requisicoes);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		View row = super.getView(position, convertView, parent);
		RequisicaoData hd = getItem(position);
		// Assumes the adapter is attached to a ListView, because the tap handler scrolls it.
		final ListView lv = (ListView) parent;

		LinearLayout llInfoUser = (LinearLayout) row.findViewById(R.id.llInfoUser);
		llInfoUser.setVisibility(View.VISIBLE);

		TextView tvCliente = (TextView) row.findViewById(R.id.tvCliente);
		TextView tvTelefone = (TextView) row.findViewById(R.id.tvTelefone);
		TextView tvData = (TextView) row.findViewById(R.id.tvData);

		tvCliente.setText(hd.getUser().getName());
		tvTelefone.setText(hd.getUser().getPhones());
		tvData.setText(hd.getDate());

		row.findViewById(R.id.imgViewAceitar1).setVisibility(View.GONE);
		row.findViewById(R.id.imgViewRecusar1).setVisibility(View.GONE);
		// The base class hides the button group, so it is shown again here.
		row.findViewById(R.id.llBtnGroup1).setVisibility(View.VISIBLE);

		ImageView imgvStatus = (ImageView) row.findViewById(R.id.imgViewAlterar1);
		imgvStatus.setVisibility(View.VISIBLE);

		// The delivery status picks the icon, with concluded and finished sharing one. Other codes
		// hide the icon but keep its space (INVISIBLE).
		switch (hd.getDeliveryStatus()) {
		case RequisicaoData.statusCancelado:
			imgvStatus.setImageResource(R.drawable.historico_icon_cancelado);
			break;
		case RequisicaoData.statusPendente:
			imgvStatus.setImageResource(R.drawable.mmtboy_bt_pend_client);
			break;
		case RequisicaoData.statusConcluido:
		case RequisicaoData.statusFinalizado:
			imgvStatus.setImageResource(R.drawable.historico_icon_concluido);
			break;
		case RequisicaoData.statusEmAndamento:
			imgvStatus.setImageResource(R.drawable.historico_icon_andamento);
			break;
		default:
			imgvStatus.setVisibility(View.INVISIBLE);
			break;
		}

		final LinearLayout llReqBase = (LinearLayout) row.findViewById(R.id.llReqBase);
		// The base class makes the details visible, so they are collapsed here on every bind. An
		// expanded row closes again when it is rebound.
		llReqBase.setVisibility(View.GONE);

		final ImageView imgvSeta = (ImageView) row.findViewById(R.id.imgvSeta);
		imgvSeta.setVisibility(View.VISIBLE);
		// Toggle the request details once the cell is pressed
		LinearLayout llCelList = (LinearLayout) row.findViewById(R.id.llCelList1);
		llCelList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (llReqBase.getVisibility() == View.GONE) {
					imgvSeta.setImageResource(R.drawable.mmtboy_seta_left);
					llReqBase.setVisibility(View.VISIBLE);
					// When a row at or past the last visible position expands, the list scrolls
					// down two rows. For example, with positions 5 to 9 visible, tapping 9 puts
					// position 7 at the top, so the opened details come into view.
					if (position >= lv.getLastVisiblePosition()) {
						lv.setSelectionFromTop(lv.getFirstVisiblePosition() + 2, 0);
					}
				} else {
					imgvSeta.setImageResource(R.drawable.mmtboy_seta);
					llReqBase.setVisibility(View.GONE);
				}
			}
		});

		return row;
	}
}
