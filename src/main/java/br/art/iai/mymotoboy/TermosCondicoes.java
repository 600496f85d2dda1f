/*
 * Shows the terms page in a WebView, loaded from the service base URL with "terms" appended;
 * tapping the back image finishes the activity.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import br.art.iai.mymotoboy.services.Services;

public class TermosCondicoes extends Activity {

    ImageView imgBackTerms1;
    WebView webViewTerms1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termos_condicoes);

        imgBackTerms1 = (ImageView) findViewById(R.id.imgBackTerms1);
        webViewTerms1 = (WebView) findViewById(R.id.webViewTerms1);

        // The address is plain string concatenation, so the base URL must end with a path
        // separator for the page path to come out right.
        webViewTerms1.loadUrl(Services.getInstance(getApplicationContext()).MyMotoboyUrlBase + "terms");

        imgBackTerms1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TermosCondicoes.this.finish();
            }
        });
    }
}
