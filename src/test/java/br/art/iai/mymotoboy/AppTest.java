/*
 * Sets up every app test: before each test it starts a new backend, clears static fields so no
 * state leaks from the previous test, and points the Services singleton's URLs at the backend;
 * after each test it stops the backend. The helpers let tests drive asynchronous app code step by
 * step: waitFor idles the main looper until a condition holds, finishTasks drains the serial
 * AsyncTask queue, and next reads the intents an activity started. at and startLoggedIn seed the
 * GPS fix and the saved login before a screen is built.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.SrvGCM;

import backend.Backend;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh backend stand-in on loopback for each test, the app's static
 * state cleared (Robolectric keeps it between tests), and Services pointed at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		// A new backend per test, so whatever one test changes on its requests or motoboys is gone
		// in the next.
		backend = Backend.start(0);
		app = RuntimeEnvironment.getApplication();
		// Clearing the singleton before getInstance below means Services is built again for this
		// test's application instead of being reused.
		setStatic(Services.class, "instance", null);
		setStatic(MyMotoboyData.class, "sMyMotoboyData", null);
		MyMotoboyData.setRequisicaoFeita(null);
		SrvGCM.sSharedInstance = null;
		SrvGCM.sRegDevId = "";
		MainActivity.currentInstace = null;
		MainActivity.isVisible = EntregaActivity.isVisible = false;
		Services s = Services.getInstance(app);
		// Both bases point at the backend, so requests reach it whichever of them is in use.
		s.MyMotoboyUrlBasePROD = s.MyMotoboyUrlBaseDEV = backend.base() + "motoboy/";
		s.MapsDirectionsUrl = backend.directionsUrl();
		s.setProd();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Writes a static field through reflection, so private fields can be reset too; a value of
	 * null clears it.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until cond holds; the app's AsyncTasks work on real threads. */
	protected static void waitFor(BooleanSupplier cond) {
		// The deadline is ten seconds from now; once it passes with cond still false, the assert
		// fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the callbacks that background threads posted to the main thread, which
			// cond usually waits on; the short sleep gives those threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the AsyncTasks queued so far have run, then runs what they posted. */
	protected static void finishTasks() {
		boolean[] done = {false};
		// The serial executor runs tasks in the order they were queued, so this marker runs only
		// after every AsyncTask queued earlier has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor(() -> done[0]);
		// One more idle runs whatever the last task posted while the marker was running.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that a started, and returns its intent. */
	protected static Intent next(Activity a) {
		return next(a, i -> true);
	}

	/** Waits for an activity started by a that matches, passing over the others. */
	protected static Intent next(Activity a, Predicate<Intent> match) {
		Intent[] i = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so intents that fail match are
		// dropped and the wait moves on to later ones.
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && match.test(i[0]));
		return i[0];
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sets the last GPS fix that the location services know. */
	protected Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return l;
	}

	/** Starts MainActivity with a saved login, as after an earlier session. */
	protected ActivityController<MainActivity> startLoggedIn(String user, String password) {
		// commit() writes the values before the activity is built; setup() then runs create, start
		// and resume on it.
		app.getSharedPreferences("art.br.iai.mymotoboy.motoboyPreferences", 0).edit()
				.putString("art.br.iai.mymotoboy.username", user)
				.putString("art.br.iai.mymotoboy.comp", password).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
}
