/*
 * Shows the details of one request read from the static field requisicao, which must be set before
 * the activity starts, since updateInfo uses it without a null check. onCreate inflates the layout
 * and binds every view, then updateInfo fills them once: client, package, payment, origin, an
 * optional return-to-origin block, pickup and delivery times, and the destination list.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.art.iai.mymotoboy.adapter.AdapterEndereco;
import br.art.iai.mymotoboy.model.RequisicaoData;

public class PedidoCacheActivity extends Activity {
    /**
     * Shared static state read only in updateInfo, so each start shows whatever request was stored
     * there last.
     */
    public static RequisicaoData requisicao;

    TextView tvData  = null;
    private TextView tvPedido = null;
    TextView tvCliente1 = null;
    TextView tvClienteTel1 = null;
    TextView tvEncomenda1 = null;
    TextView tvEncomenComp1 = null;
    TextView tvTmpRetirada = null;
    TextView tvTmpEntrega  = null;
    TextView tvOrigem1 = null;
    LinearLayout llRetorno = null;
    TextView tvRetorno1 = null;
    TextView tvResponsavelOrigem = null;
    TextView tvObservacaoOrigem = null;

    LinearLayout llLstEndereco2 = null;

    TextView textViewValor;
    TextView textViewFormaPag;

    private AdapterEndereco mEndAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_cache);

        tvData  = (TextView) findViewById(R.id.tvData);
        tvPedido  = (TextView) findViewById(R.id.tvPedido);
        tvCliente1  = (TextView) findViewById(R.id.tvCliente1);
        tvClienteTel1  = (TextView) findViewById(R.id.tvClienteTel1);
        tvEncomenda1  = (TextView) findViewById(R.id.tvEncomenda1);
        tvEncomenComp1 = (TextView) findViewById(R.id.tvEncomenComp1);
        tvTmpRetirada  = (TextView) findViewById(R.id.tvTmpRetirada1);
        tvTmpEntrega   = (TextView) findViewById(R.id.tvTmpEntrega1);
        tvOrigem1   = (TextView) findViewById(R.id.tvOrigem1);
        llLstEndereco2                 = (LinearLayout) findViewById(R.id.llLstEndereco2);
        tvRetorno1 = (TextView) findViewById(R.id.tvRetorno1);
        tvResponsavelOrigem   = (TextView) findViewById(R.id.tvResponsavelOrigem);
        tvObservacaoOrigem   = (TextView) findViewById(R.id.tvObservacaoOrigem);
        llRetorno = (LinearLayout) findViewById(R.id.llRetorno);
        textViewValor = (TextView) findViewById(R.id.textViewValor1);
        textViewFormaPag = (TextView) findViewById(R.id.textViewFormaPag1);

        updateInfo();
    }

    private void updateInfo(){
        tvPedido.setText(requisicao.getPedidoId());
        tvData.setText(requisicao.getDate());
        tvCliente1.setText(requisicao.getUser().getName());
        tvClienteTel1.setText(requisicao.getUser().getPhones());

        tvEncomenda1.setText(requisicao.getPack().getName());
        textViewValor.setText(requisicao.getFormatedValue());
        textViewFormaPag.setText(requisicao.getPayment().getName());

        // The extra package line shows only when the package has attributes, and is hidden
        // otherwise so no leftover text remains.
        if ( requisicao.getPack().hasAttributes() ) {
            tvEncomenComp1.setText(requisicao.getPack().as_string());
            tvEncomenComp1.setVisibility(View.VISIBLE);
        }
        else tvEncomenComp1.setVisibility(View.GONE);

        tvOrigem1.setText(requisicao.getFromPlace().getName());
        tvResponsavelOrigem.setText(requisicao.getFromPlace().getKeeper());
        tvObservacaoOrigem.setText(requisicao.getFromPlace().getObs());

        // A value of 1 shows the return block, with the origin texts copied from the views filled
        // just above; any other value hides it.
        if(requisicao.getReturnToOrigin()==1) {
            tvRetorno1.setText("SIM");
            TextView tvOrigem2   = (TextView) findViewById(R.id.tvOrigem2);
            TextView tvResponsavelOrigem2   = (TextView) findViewById(R.id.tvResponsavelOrigem2);
            TextView tvObservacaoOrigem2   = (TextView) findViewById(R.id.tvObservacaoOrigem2);

            tvOrigem2.setText(tvOrigem1.getText());
            tvResponsavelOrigem2.setText(tvResponsavelOrigem.getText());
            tvObservacaoOrigem2.setText(tvObservacaoOrigem.getText());

            llRetorno.setVisibility(View.VISIBLE);
        }
        else {
            tvRetorno1.setText("NÃO");
            llRetorno.setVisibility(View.GONE);
        }

        long pkTime = requisicao.pickup_time;
        long createdAt = requisicao.getCreatedAt();
        // The long difference is cast to int and then divided by 60 with integer division, so it
        // is treated as seconds and rounded down; for example, 1530 gives "25 min.".
        tvTmpRetirada.setText((int)(pkTime-createdAt)/60+" min. ");

        int nrHoras = requisicao.getMaxDuration();
        // Only exactly 1 takes the singular, so 0 and 2 both read "horas".
        tvTmpEntrega.setText((nrHoras+(nrHoras==1?" hora":" horas")));

        // Old rows are removed first so that a repeat call does not stack duplicates.
        llLstEndereco2.removeAllViews();
        mEndAdapter = new AdapterEndereco(this, R.layout.lista_enderecos, requisicao.getToPlace());
        mEndAdapter.changeDimen(true);

        int max = (requisicao.getToPlace()).length;
        // The adapter serves only as a row factory: each getView call, given no recycled view,
        // builds a fresh row that goes straight into the LinearLayout, one per destination.
        for( int i = 0; i < max; i++) {
            View v = mEndAdapter.getView(i, null, llLstEndereco2);
            llLstEndereco2.addView(v);
        }
    }
}
