/*
 * Shows a prompt whose button sends the user to the store page of Google Play Services. Clicking
 * it sets LoginActivity.googlePlayServices, opens the market URI through an ACTION_VIEW intent and
 * closes this activity.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Activity de atualização do Google Play Services
 */
public class AtualizarGooglePlayServicesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_google_play_services);

        //Configurar botão
        TextView tvUpdate = (TextView) findViewById(R.id.tvAtualizarGooglePlayServices);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                LoginActivity.googlePlayServices = true;

                url = "market://details?id=com.google.android.gms";

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                // Finished right after launching the store, so going back does not return to this
                // prompt.
                finish();
            }
        });
    }
}
