/*
 * Tests the delivery screen end to end against the backend. open logs in, builds EntregaActivity
 * from the intent MainActivity starts, and waits until the screen either shows or finishes. Each
 * test steps through the screen's single action button and checks the request's status and fields
 * on the backend, or follows the dialogs and screens the activity starts through their intents.
 * The location shadow supplies GPS fixes and lists the registered listeners, so the tests can
 * check that GPS requests end.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import br.art.iai.mymotoboy.services.LocationTimer;
import br.art.iai.mymotoboy.services.MMGeoService;
import br.art.iai.mymotoboy.services.Services;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeliveryTest extends AppTest {
	@After
	public void hide() {
		// The field is static and would outlive the test; AppTest also clears it before each test.
		EntregaActivity.isVisible = false;
	}

	ActivityController<MainActivity> main;
	ActivityController<EntregaActivity> ent;

	EntregaActivity open() {
		main = startLoggedIn("marcos@mail.example", "marcos123");
		EntregaActivity e = (ent = Robolectric.buildActivity(EntregaActivity.class, next(main.get()))).setup().get();
		// The screen either loads and shows flMain, or finishes, as it does with an expired offer;
		// waiting on both lets the caller check which one happened.
		waitFor(() -> e.findViewById(R.id.flMain).getVisibility() == View.VISIBLE || e.isFinishing());
		return e;
	}

	/**
	 * Clicks the action button and waits until its label reads t, which shows the step went
	 * through.
	 */
	void step(EntregaActivity e, String t) {
		e.findViewById(R.id.ivRetirar1).performClick();
		waitFor(() -> t.equals(text(e, R.id.tvRetirar1)));
	}

	static Intent to(Activity a, String s) {
		// Matches s against the intent's string form plus its extras, so a test can pick an intent
		// by target class, by action, or by a message passed as an extra.
		return next(a, i -> (i + "" + i.getExtras()).contains(s));
	}

	/** GPS listeners of class c (and its inner classes). */
	long gpsListeners(Class<?> c) {
		// Filtering on the class-name prefix also counts anonymous and inner listener classes,
		// whose names start with the outer class name.
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
				.stream().filter(l -> l.getClass().getName().startsWith(c.getName())).count();
	}

	/** An expired offer alerts and closes; else details and countdown, confirm, collected, delivered, rating, then main lists the open requests again. */
	@Test
	public void deliveryRunsToRating() {
		// Moving request 104's expiry back by 900 makes it expired when opened; it is moved
		// forward again before the second open.
		backend.request("104").expiredAt -= 900;
		EntregaActivity x = open();
		to(x, app.getString(R.string.mmtboy_err_expired));
		assertTrue(x.isFinishing());
		backend.request("104").expiredAt += 900;
		EntregaActivity e = open();
		assertEquals("Farmácia Bem Estar", text(e, R.id.tvCliente1));
		// Right after opening, the countdown has the form 01:ss out of 15:00.
		assertTrue(text(e, R.id.tvTempoRetirar1).matches("01:\\d\\d/15:00"));
		step(e, "A RETIRAR");
		// Each step moves the backend status on: 6 after confirming, 7 after collecting, 8 once
		// delivered.
		assertEquals(6, backend.request("104").status);
		assertEquals("30 min. ", text(e, R.id.tvTmpRetirada1));
		step(e, "A ENTREGAR");
		assertEquals(7, backend.request("104").status);
		e.findViewById(R.id.ivRetirar1).performClick();
		waitFor(() -> e.findViewById(R.id.flEntregaRealizadaDialog).getVisibility() == View.VISIBLE);
		assertEquals(8, backend.request("104").status);
		((RatingBar) e.findViewById(R.id.ratingBarEvalUser)).setRating(4);
		e.findViewById(R.id.flBtConcluirAvaliacao).performClick();
		waitFor(e::isFinishing);
		assertEquals(4, backend.request("104").rating);
		// Pausing and resuming main makes it list the open requests again; once this delivery is
		// done, three are listed.
		main.pause().resume();
		ListView lv = main.get().findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(3, lv.getAdapter().getCount());
	}

	/** Cancelar, yes, a reason picked: the request is cancelled with it and main opens; the closed screen keeps no GPS listener. */
	@Test
	public void cancelWithReason() {
		EntregaActivity e = open();
		step(e, "A RETIRAR");
		e.findViewById(R.id.ivCancelar1).performClick();
		Intent q = to(e, app.getString(R.string.mmtboy_conf_cancel));
		DlgActivity d = Robolectric.buildActivity(DlgActivity.class, q).setup().get();
		d.findViewById(R.id.imgCancel1).performClick();
		// DlgActivity is built on its own, so its result is handed back to EntregaActivity by
		// hand, as the system would do on return.
		shadowOf(e).receiveResult(q, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		CancelReasonActivity c = Robolectric.buildActivity(CancelReasonActivity.class, to(e, "CancelReasonActivity")).setup().get();
		ListView lv = c.findViewById(R.id.lvReasons1);
		// List position 1 is the reason the backend stores with id "2"; the toast shows that
		// reason's text.
		shadowOf(lv).performItemClick(1);
		c.findViewById(R.id.imgConcluir3).performClick();
		to(c, "MainActivity");
		assertEquals("Entrega cancelada: Endereço não encontrado.", ShadowToast.getTextOfLatestToast());
		assertEquals(9, backend.request("104").status);
		assertEquals("2", backend.request("104").reasonId);
		// Destroying the screen must leave none of its GPS listeners registered.
		ent.pause().stop().destroy();
		assertEquals(0, gpsListeners(EntregaActivity.class));
	}

	/** The route buttons open the maps app from here to the destination or the pickup; before the first fix, they wait for it. */
	@Test
	public void routeInMapsApp() {
		EntregaActivity e = open();
		// With no last fix, the route click waits; simulateLocation then delivers a fix, and the
		// maps intent is built from it.
		MMGeoService.lastLocation = null;
		e.findViewById(R.id.ivBtRota).performClick();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-23.5, -46.6));
		// ivBtRota sends the target as a URL-encoded address in daddr; btRota below sends
		// coordinates instead.
		assertEquals("http://maps.google.com/maps?saddr=-23.5,-46.6&daddr=Rua%20Cardeal%20Arcoverde%2C%20500%20-%20Pinheiros", to(e, "VIEW").getData().toString());
		e.findViewById(R.id.btRota).performClick();
		assertEquals("http://maps.google.com/maps?saddr=-23.5,-46.6&daddr=-23.561,-46.682", to(e, "VIEW").getData().toString());
	}

	/** The delivery screen sends the position; LocationTimer re-arms and sends a new one. */
	@Test
	public void positionReports() {
		// Zeroing the last sent position makes the first fix far enough away to be sent.
		Services.lastLat = Services.lastLng = 0;
		at(-23.5, -46.6);
		open();
		// fromScreen tells the senders apart: it is true after the delivery screen's report and
		// false after LocationTimer's.
		waitFor(() -> backend.motoboy(5).lat != null && backend.motoboy(5).fromScreen);
		assertEquals(-23.5, backend.motoboy(5).lat, 0);
		at(-23.51, -46.6);
		// Fires LocationTimer the way its alarm would; it sends the new fix and schedules its next
		// alarm, which must be more than 15 s ahead.
		app.sendBroadcast(new Intent(app, LocationTimer.class));
		waitFor(() -> !backend.motoboy(5).fromScreen);
		assertEquals(-23.51, backend.motoboy(5).lat, 0);
		ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(LocationTimer.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(a.triggerAtTime > System.currentTimeMillis() + 15000);
	}

	/** LocationTimer sends a position only when it moved over 5 m from the last one sent; a fix ends the GPS requests of its wakes. */
	@Test
	public void sendsOnlyOverFiveMetres() {
		startLoggedIn("carlos@mail.example", "carlos123");
		waitFor(() -> Services.getInstance(app).getSessionId() != null);
		// The last sent position is the point that the loop below moves away from.
		Services.lastLat = -23.5;
		Services.lastLng = -46.6;
		// One degree of latitude is about 111 km, so 0.00004 is about 4.4 m and 0.00006 is about
		// 6.7 m; only the second passes 5 m, which the assertion encodes as d > 0.00005.
		for (double d : new double[] { 0.00004, 0.00006 }) {
			at(-23.5 + d, -46.6);
			// Called directly with a null intent; finishTasks then waits for any send it queued.
			new LocationTimer().onReceive(app, null);
			finishTasks();
			assertEquals(d > 0.00005, backend.motoboy(1).lat != null && backend.motoboy(1).lat == -23.5 + d);
		}
		// A fix delivered to the listeners LocationTimer registered makes them unregister, leaving
		// none.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-23.5, -46.6));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, gpsListeners(LocationTimer.class));
	}
}
