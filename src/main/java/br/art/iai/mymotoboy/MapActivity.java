/*
 * Hosts a map fragment built from four intent extras: a request type (-1 when missing), a JSON
 * request string, and latitude and longitude strings. A back icon finishes the activity.
 */
package br.art.iai.mymotoboy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import br.art.iai.mymotoboy.util.Util;

public class MapActivity extends FragmentActivity {

	private ImageView ivBack1;
	
	/**
	 * Reads the launching intent each time it is called and passes the values unchanged to
	 * MapFragment.newInstance.
	 */
	protected Fragment createFragment() {
		int tp = getIntent().getIntExtra(Util.INTENT_MAPPARAM_REQUEST_TYPE, -1);
		String jsonreq = getIntent().getStringExtra(Util.INTENT_MAPPARAM_EXTRA_JSONREQ);
		String lat = getIntent().getStringExtra(Util.INTENT_MAPPARAM_LOCAL_LAT);
		String lng = getIntent().getStringExtra(Util.INTENT_MAPPARAM_LOCAL_LONG);
		return MapFragment.newInstance(tp, jsonreq, lat, lng);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		ivBack1 = (ImageView) findViewById(R.id.ivBack1);
		ivBack1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapActivity.this.finish();
			}
		});

		FragmentManager manager = this.getSupportFragmentManager();
		Fragment fragment = null;
		fragment = manager.findFragmentById(R.id.flMapFragmentContainer);
		// The fragment is created only when none is already in the container, so a fragment that
		// the manager restores after recreation is reused rather than added a second time.
		if (fragment == null) {
			fragment = createFragment();
			manager.beginTransaction().add(R.id.flMapFragmentContainer, fragment).commit();
		}
	}
}
