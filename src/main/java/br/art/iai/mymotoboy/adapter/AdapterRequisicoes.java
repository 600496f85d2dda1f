/*
 * Adds request-level controls to the rows that AdapterRequisicaoBase builds: the accept,
 * change-value and reject buttons, and the acceptance countdown. getView lets the base class
 * create or recycle the row, then reveals the button and time sections and wires the buttons to
 * the Services singleton or ValorActivity. Accept and change-value require the account to be
 * active. A successful accept cancels MainActivity's list, while a reject reloads it. mWeakCtx,
 * getItem, alert and alertS are not declared here, so they come from the base class.
 */
package br.art.iai.mymotoboy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.ValorActivity;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.Util;

public class AdapterRequisicoes extends AdapterRequisicaoBase {

    private Context c;
    private MainActivity mMainActivity;
    private DisplayMetrics mMetrics;

    public AdapterRequisicoes(Context context, int layoutResourceId,
                              RequisicaoData[] requisicoes, MainActivity pMainActivity) {
        super(context, layoutResourceId, requisicoes);
        // Application context, used only to obtain the Services instance.
        c = context.getApplicationContext();
        mMainActivity = pMainActivity;
        mMetrics = context.getResources().getDisplayMetrics();
        // Assigns the inherited layout field the address-list row layout; this runs after super()
        // has completed.
        layout = R.layout.lista_enderecos_requisicao;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and fills the shared fields; the code below
        // only adds controls.
        View v = super.getView(position, convertView, parent);
        final RequisicaoData requisicao = getItem(position);

        LinearLayout llBtnGroup;
        llBtnGroup = (LinearLayout) v.findViewById(R.id.llBtnGroup1);
        // Both sections are set visible on every bind.
        llBtnGroup.setVisibility(View.VISIBLE);
        LinearLayout llTempoEntrega = (LinearLayout) v.findViewById(R.id.llTempoEntrega1);
        llTempoEntrega.setVisibility(View.VISIBLE);

        // <LinearLayout llTempoEntrega2>
        LinearLayout llTempoEntrega2 = (LinearLayout) v
                .findViewById(R.id.llTempoEntrega2);
        // Screens denser than DENSITY_XHIGH (320 dpi) lay this block out side by side; others
        // stack it.
        llTempoEntrega2
                .setOrientation(mMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH ? LinearLayout.HORIZONTAL
                        : LinearLayout.VERTICAL);
        // </LinearLayout llTempoEntrega2>

        refreshProgBar(position, v);

        // <ImageView imgViewAceitar>
        ImageView imgViewAceitar = (ImageView) v
                .findViewById(R.id.imgViewAceitar1);
        imgViewAceitar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An inactive account gets an alert, and no request is sent.
                if (!MyMotoboyData.getDetails().isActive()) {
                    alert(R.string.mmtboy_must_be_active);
                } else {
                    TaskDone td = new TaskDone() {

                        @Override
                        public void taskDone() {
                            alertS(R.string.mmtboy_sent_client);
                            // On success the list is cancelled instead of being refreshed.
                            mMainActivity.cancelList();
                        }
                    };
                    // Sends the request's own id and getValue, where the super-user adapter sends
                    // an eligible courier's id and value.
                    Services.getInstance(c).acceptRequest(mWeakCtx.get(), td, requisicao.getId(), requisicao.getValue());
                }
            }
        });
        // </ImageView imgViewAceitar>
        // <ImageView imgViewAlterar>
        ImageView imgViewAlterar = (ImageView) v
                .findViewById(R.id.imgViewAlterar1);
        // The icon is visible only when the account details allow changing values.
        imgViewAlterar.setVisibility(MyMotoboyData.getDetails().canChangeValue() ? View.VISIBLE : View.GONE);
        imgViewAlterar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!MyMotoboyData.getDetails().isActive()) {
                    alert(R.string.mmtboy_must_be_active);
                } else {
                    Intent nIntent = new Intent(mWeakCtx.get(),
                            ValorActivity.class);
                    nIntent.putExtra(Util.INTENT_EXTRA_ID,
                            requisicao.getId());
                    // The editor receives getMotoboyValue, while accept sends getValue.
                    nIntent.putExtra(Util.INTENT_EXTRA_VALUE,
                            requisicao.getMotoboyValue());
                    ((Activity) mWeakCtx.get())
                            .startActivityForResult(
                                    nIntent,
                                    Util.VALOR);
                }
            }
        });
        // </ImageView imgViewAlterar>
        // <ImageView imgViewRecusar>
        ImageView imgViewRecusar = (ImageView) v
                .findViewById(R.id.imgViewRecusar1);
        imgViewRecusar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskDone td1 = new TaskDone() {

                    @Override
                    public void taskDone() {
                        mMainActivity.refreshList();
                    }
                };
                // Reject has no active-status check and reloads the list on completion.
                Services.getInstance(c).rejectRequest(mWeakCtx.get(), td1, requisicao.getId());
            }
        });
        // </ImageView imgViewRecusar>

        return v;
    }

    /**
     * Same timing arithmetic as the super-user adapter, applied to the views with suffix 1.
     * Example: window 1000..1300 with an adjusted elapsed time of 45 seconds shows "00:45/05:00".
     */
    public void refreshProgBar(int position, View v){
        RequisicaoData requisicao = getItem(position);
        TextView tvTempoAceite = (TextView) v
                .findViewById(R.id.tvTempoAceite1);
        ProgressBar pbTempoAceite = (ProgressBar) v
                .findViewById(R.id.pbTempoAceite1);
        pbTempoAceite.setVisibility(View.VISIBLE);
        pbTempoAceite.setMax((int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt()));
        // seconds elapsed since the request started, adjusted to the server clock
        int tmpCur = (int) ((System.nanoTime() / 1000000000) - requisicao.getLocalTime() + requisicao.getCurrentTime() - requisicao
                .getStartedAt());
        // Once expired, progress is held at the window length and a list refresh is requested on
        // every such call.
        if (tmpCur > (int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt())) {
            tmpCur = (int) (requisicao.getExpiredAt() - requisicao
                    .getStartedAt());
            mMainActivity.refreshList();
        }
        pbTempoAceite.setProgress(tmpCur);
        int tmpMax = (int) (requisicao.getExpiredAt() - requisicao
                .getStartedAt());
        String time = String.format("%02d:%02d", tmpCur/60, tmpCur%60)
                + "/"
                + String.format("%02d:%02d", tmpMax/60, tmpMax%60);
        tvTempoAceite.setText(time);
    }

}
