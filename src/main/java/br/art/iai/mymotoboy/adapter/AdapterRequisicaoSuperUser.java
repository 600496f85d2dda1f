/*
 * Renders each delivery request as a list row: payment, origin, destination addresses,
 * return-to-origin, package, delivery time and a countdown bar, plus a sub-list of eligible
 * couriers for that request. getView reads the backing array through getItem and rebuilds the
 * nested containers on every bind. Each courier row gets change-value, accept and reject buttons.
 * These call ValorActivity or the Services singleton, and the accept and reject callbacks ask
 * MainActivity to refresh its list. refreshProgBar fills the countdown and can trigger the same
 * refresh once a request has expired.
 */
package br.art.iai.mymotoboy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.ValorActivity;
import br.art.iai.mymotoboy.model.ElegivelData;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.Util;

import java.lang.ref.WeakReference;

public class AdapterRequisicaoSuperUser extends
        ArrayAdapter<RequisicaoData> {

    /**
     * Application context, used only to obtain the Services instance; the caller's own context is
     * kept separately in mWeakCtx.
     */
    private Context c;
    /**
     * Caller's context, held weakly; it inflates rows and sub-rows and launches ValorActivity and
     * the alert screens.
     */
    final WeakReference<Context> mWeakCtx;
    private MainActivity mMainActivity;
    int mLayoutResourceId;
    private DisplayMetrics mMetrics;

    /**
     * Backing array that getCount and getItem read directly, so it must not be null.
     */
    RequisicaoData[] mRequisicoes = null;

    public AdapterRequisicaoSuperUser(Context context, int layoutResourceId,
                                       RequisicaoData[] requisicoes, MainActivity pMainActivity) {
        super(context, layoutResourceId, requisicoes);
        c = context.getApplicationContext();
        mWeakCtx = new WeakReference<Context>(context);
        mMainActivity = pMainActivity;
        mRequisicoes = requisicoes;
        mLayoutResourceId = layoutResourceId;
        mMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getCount() {
        return mRequisicoes.length;
    }

    @Override
    public RequisicaoData getItem(int position) {
        return mRequisicoes[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow array order and are not tied to a request.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old children, which is why each nested container below is
        // cleared before it is refilled.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mWeakCtx.get()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mLayoutResourceId, parent, false);
        }
        RequisicaoData requisicao = getItem(position);

        TextView textViewFormaPag;
        textViewFormaPag = (TextView) v.findViewById(R.id.textViewFormaPag3);
        textViewFormaPag.setText(requisicao.getPayment().getName());

        TextView textViewOrigem;
        textViewOrigem = (TextView) v.findViewById(R.id.textViewOrigem3);
        textViewOrigem.setText(requisicao.getFromPlace().getName());

        LinearLayout llLstEndereco = (LinearLayout) v.findViewById(R.id.llLstEndereco3);
        // Without this clear, a recycled row would show the previous request's addresses followed
        // by the new ones.
        llLstEndereco.removeAllViews();
        // AdapterEndereco serves only as a view factory: every destination gets a fresh view
        // (convertView null), added in the order of getToPlace.
        AdapterEndereco endAdapter = new AdapterEndereco(mWeakCtx.get(),
                R.layout.lista_enderecos_perdidas, requisicao.getToPlace());
        int max = requisicao.getToPlace().length;
        for (int i = 0; i < max; i++) {
            llLstEndereco.addView(endAdapter.getView(i, null, llLstEndereco));
        }

        TextView textViewRetorno;
        textViewRetorno = (TextView) v.findViewById(R.id.textViewRetorno3);
        LinearLayout llRetorno;
        llRetorno = (LinearLayout) v.findViewById(R.id.llRetorno);
        // The label is set here and again in the branch below; the branch also decides whether the
        // return-address block is shown.
        textViewRetorno.setText(requisicao.getReturnToOrigin() == 1 ? "SIM"
                : "NÃO");
        TextView tvEnderecoRetorno;
        tvEnderecoRetorno = (TextView) v.findViewById(R.id.tvEnderecoRetorno);
        // For a return trip the return address shown is the origin's name.
        if (requisicao.getReturnToOrigin() == 1) {
            textViewRetorno.setText("SIM");
            if (llRetorno != null) {
                llRetorno.setVisibility(View.VISIBLE);
                tvEnderecoRetorno.setText(requisicao.getFromPlace().getName());
            }
        } else {
            textViewRetorno.setText("NÃO");
            llRetorno.setVisibility(View.GONE);
        }

        TextView textViewEncomenda;
        textViewEncomenda = (TextView) v.findViewById(R.id.textViewEncomenda3);
        textViewEncomenda.setText(requisicao.getPack().getName());
        TextView tvEncomendComp;
        tvEncomendComp = (TextView) v.findViewById(R.id.tvEncomendComp3);
        // Extra package text is shown only when the pack has attributes, and it is hidden
        // otherwise so a recycled row doesn't keep old text.
        if (requisicao.getPack().hasAttributes()) {
            tvEncomendComp.setText(requisicao.getPack().as_string());
            tvEncomendComp.setVisibility(View.VISIBLE);
        } else {
            tvEncomendComp.setVisibility(View.GONE);
        }

        TextView textViewTmpEntrega;
        textViewTmpEntrega = (TextView) v.findViewById(R.id.textViewTmpEntrega3);
        // Max duration is shown as a count of hours, e.g. 2 becomes "2 horas".
        textViewTmpEntrega.setText(requisicao.getMaxDuration() + " horas");
        LinearLayout llTempoEntrega = (LinearLayout) v.findViewById(R.id.llTempoEntrega4);
        // Screens denser than DENSITY_XHIGH (320 dpi) lay this block out side by side; others
        // stack it.
        llTempoEntrega.setOrientation(mMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);

        // Fills the timer bar and text; while the request is expired this also asks MainActivity
        // to refresh the list.
        refreshProgBar(position, v);

        LinearLayout llLstElegiveis = (LinearLayout) v.findViewById(R.id.llLstElegiveis3);
        llLstElegiveis.removeAllViews();
        ElegivelData[] elegiveis = requisicao.getEligibles();
        // With no eligibles array the section stays empty after the clear above.
        if (elegiveis != null) {
            LayoutInflater inflater = (LayoutInflater) mWeakCtx.get()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0, len = elegiveis.length; i < len; i++) {
                View vAux;
                vAux = inflater.inflate(R.layout.detalhe_elegivel, llLstElegiveis, false);

                TextView tvValor = (TextView) vAux.findViewById(R.id.tvValor3);
                tvValor.setText(elegiveis[i].getFormatedValue());
                TextView tvNome = (TextView) vAux.findViewById(R.id.tvNome3);
                tvNome.setText(elegiveis[i].getMotoboy().getName());
                TextView tvDetMoto = (TextView) vAux.findViewById(R.id.tvDetMoto3);
                tvDetMoto.setText(elegiveis[i].getMotoboy().getMotoDetails().getModel() + " " +
                        elegiveis[i].getMotoboy().getMotoDetails().getColor() + " / " +
                        elegiveis[i].getMotoboy().getMotoDetails().getPlate());

                // Id and value are copied into finals so the click listeners below can capture the
                // values of this loop pass.
                final String eligibleId = "" + elegiveis[i].getId();
                final String eligibleValue = elegiveis[i].getValue();

                ImageView ivAlterar = (ImageView) vAux.findViewById(R.id.ivAlterar3);
                // The change-value icon appears only when the account details allow changing
                // values.
                ivAlterar.setVisibility(MyMotoboyData.getDetails().canChangeValue() ? View.VISIBLE : View.GONE);
                ivAlterar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The weak context must be an Activity, since it receives ValorActivity's
                        // result under request code Util.VALOR.
                        Intent nIntent = new Intent(mWeakCtx.get(),
                                ValorActivity.class);
                        nIntent.putExtra(Util.INTENT_EXTRA_ID,
                                eligibleId);
                        nIntent.putExtra(Util.INTENT_EXTRA_VALUE,
                                eligibleValue);
                        ((Activity) mWeakCtx.get())
                                .startActivityForResult(
                                        nIntent,
                                        Util.VALOR);
                    }
                });

                ImageView ivAceitar = (ImageView) vAux.findViewById(R.id.ivAceitar3);
                ivAceitar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TaskDone td = new TaskDone() {

                            @Override
                            public void taskDone() {
                                // A success screen is shown, then the list is reloaded.
                                alertS(R.string.mmtboy_sent_client);
                                mMainActivity.refreshList();
                            }
                        };
                        Services.getInstance(c).acceptRequest(mWeakCtx.get(), td, eligibleId, eligibleValue);
                    }
                });

                // With a picture URL, the accept icon shows the courier's photo once the
                // asynchronous load calls back, and the accept text labels stay visible; otherwise
                // both labels are hidden and the default accept drawable is used.
                if (elegiveis[i].getMotoboy().getPictureURL() != null) {
                    // Final copy so the image callback can reach the accept icon of this sub-row.
                    final ImageView ivAux = ivAceitar;
                    TaskDone td = new TaskDone() {

                        @Override
                        public void taskDone(Object ob) {
                            ivAux.setImageBitmap((Bitmap) ob);
                        }
                    };
                    Services.getInstance(c).loadImage(mMainActivity, false, td, elegiveis[i]
                            .getMotoboy().getPictureURL().toString());
                } else {
                    TextView tvTxtAceitar = (TextView) vAux.findViewById(R.id.tvTxtImgAceitar3);
                    tvTxtAceitar.setVisibility(View.GONE);
                    TextView tvTxtAceitar1 = (TextView) vAux.findViewById(R.id.tvTxtImgAceitar4);
                    tvTxtAceitar1.setVisibility(View.GONE);
                    ivAceitar.setImageResource(R.drawable.mmtboy_aceitar);
                }

                ImageView ivRecusar = (ImageView) vAux.findViewById(R.id.ivRecusar3);
                ivRecusar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TaskDone td1 = new TaskDone() {

                            @Override
                            public void taskDone() {
                                mMainActivity.refreshList();
                            }
                        };
                        // Reject only reloads the list on completion; no message is shown.
                        Services.getInstance(c).rejectRequest(mWeakCtx.get(), td1, eligibleId);
                    }
                });

                // Each eligible gets a newly inflated sub-row, appended in array order.
                llLstElegiveis.addView(vAux);
            }
        }
        return (v);
    }


    /**
     * Timer values are seconds. Example: startedAt 1000, expiredAt 1300, currentTime 1100,
     * localTime 5000, monotonic now 5050: max 300, elapsed 5050−5000+1100−1000=150, text
     * "02:30/05:00".
     */
    public void refreshProgBar(int position, View v){
        RequisicaoData requisicao = getItem(position);

        TextView tvTempoAceite = (TextView) v
                .findViewById(R.id.tvTempoAceite3);

        ProgressBar pbTempoAceite = (ProgressBar) v
                .findViewById(R.id.pbTempoAceite3);
        pbTempoAceite.setVisibility(View.VISIBLE);
        // The bar's range is the whole acceptance window, expiredAt minus startedAt.
        pbTempoAceite.setMax((int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt()));
        // seconds elapsed since the request started, adjusted to the server clock
        int tmpCur = (int) ((System.nanoTime() / 1000000000) - requisicao.getLocalTime() + requisicao.getCurrentTime() - requisicao
                .getStartedAt());
        // Past expiry the progress is clamped to the window and a list refresh is requested.
        // Example: now 5300 gives 400, clamped to 300, "05:00/05:00". The refresh is requested on
        // every call made while the request stays expired.
        if (tmpCur > (int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt())) {
            tmpCur = (int) (requisicao.getExpiredAt() - requisicao
                    .getStartedAt());
            mMainActivity.refreshList();
        }
        pbTempoAceite.setProgress(tmpCur);
        int tmpMax = (int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt());
        // Shows minutes and seconds, and minutes do not wrap into hours: 3700 seconds reads
        // "61:40".
        String time = String.format("%02d:%02d", tmpCur/60, tmpCur%60)
                + "/"
                + String.format("%02d:%02d", tmpMax/60, tmpMax%60);
        tvTempoAceite.setText(time);
    }

    /**
     * Opens the alert screen whose intent Util builds from the message.
     */
    private void alert(String msg){
        mWeakCtx.get().startActivity(Util.getIntentForAlert(mWeakCtx.get(), msg));
    }

    protected void alert(int msgId){
        String msg = mWeakCtx.get().getResources().getText(msgId).toString();
        alert(msg);
    }

    /**
     * Like alert(int), but opens the success screen.
     */
    protected void alertS(int msgId){
        String msg = mWeakCtx.get().getResources().getText(msgId).toString();
        mWeakCtx.get().startActivity(Util.getIntentForSucess(mWeakCtx.get(), msg));
    }

}
