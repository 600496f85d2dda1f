/*
 * Tests MapActivity opened by tapping a row in MainActivity's list, by reading the markers and
 * polylines recorded on the GoogleMap from MapFragment. The first test sets
 * MMGeoService.lastLocation before the tap and clears it before the map is built, so the current
 * position must be taken at the tap. Route lines come from the backend's directions URL set in
 * AppTest and arrive asynchronously, so the test waits for them.
 */
package br.art.iai.mymotoboy;

import android.location.Location;
import android.widget.ListView;

import br.art.iai.mymotoboy.services.MMGeoService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** A tap on a request opens its map with here, pickup and destination markers and a route line per leg. */
public class MapTest extends AppTest {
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
		MapActivity a = Robolectric.buildActivity(MapActivity.class, next(m)).setup().get();
		GoogleMap map = ((MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flMapFragmentContainer)).getMap();
		// Markers come in order: current position, pickup, then one per destination.
		assertEquals(3, map.markers.size());
		assertEquals("Você está aqui", map.markers.get(0).getTitle());
		assertEquals("Endereço de retirada", map.markers.get(1).getTitle());
		assertEquals("Rua Augusta, 1500 - Consolação", map.markers.get(1).getSnippet());
		assertEquals("Destino 1:", map.markers.get(2).getTitle());
		// There is one polyline per leg, each added when its directions reply arrives; the first
		// starts at the position set above, -23.5, and the last ends at longitude -46.688.
		waitFor(() -> map.polylines.size() == 2);
		List<LatLng> first = map.polylines.get(0).getPoints(), last = map.polylines.get(1).getPoints();
		assertEquals(-23.5, first.get(0).latitude, 1e-9);
		assertEquals(-46.688, last.get(last.size() - 1).longitude, 1e-9);
	}

	/** A destination without coordinates draws nothing; a route that comes after the map has closed is dropped. */
	@Test
	public void badPlaceOrLateRouteDrawNothing() {
		((JSONObject) ((JSONArray) backend.request("101").data.get("toPlace")).get(0)).remove("lat");
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		ListView lv = m.findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		lv.performItemClick(null, 0, 0);
		MapActivity a = Robolectric.buildActivity(MapActivity.class, next(m)).setup().get();
		assertEquals(0, ((MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flMapFragmentContainer)).getMap().markers.size());
		// Row 1 opens a second request, whose route reply must reach a map that has already been
		// destroyed.
		lv.performItemClick(null, 1, 0);
		synchronized (backend) { // holds the route's reply until the map has closed
			Robolectric.buildActivity(MapActivity.class, next(m)).setup().pause().stop().destroy();
		}
		// finishTasks lets the late reply be handled; the test passes if handling it after the map
		// has closed throws nothing.
		finishTasks();
	}
}
