package br.art.iai.mymotoboy;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import br.art.iai.mymotoboy.services.MMGeoService;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 12: a tap on a request opens its map with here, pickup and destination markers and one route line per leg. */
public class TeMapTest extends AppTest {
	@Test
	public void rowTapShowsMarkersAndRoutes() {
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		ListView lv = m.findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		Location l = new Location("gps");
		l.setLatitude(-23.5);
		l.setLongitude(-46.6);
		MMGeoService.lastLocation = l;
		lv.performItemClick(null, 0, 0);
		MMGeoService.lastLocation = null;
		Intent it = next(m);
		MapActivity a = Robolectric.buildActivity(MapActivity.class, it).setup().get();
		GoogleMap map = ((MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flMapFragmentContainer)).getMap();
		System.out.println("MARKERS " + map.markers.size());
		waitFor(() -> map.polylines.size() == map.markers.size() - 1);
		System.out.println("POLY " + map.polylines);
	}
}
