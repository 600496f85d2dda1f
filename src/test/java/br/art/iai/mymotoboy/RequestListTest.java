package br.art.iai.mymotoboy;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.Services;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RequestListTest extends AppTest {
	/** Lays the list out and returns the row of request id (null when not listed). */
	static View row(ListView lv, String id) {
		lv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(30000, EXACTLY));
		lv.layout(0, 0, 1080, 30000);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((RequisicaoData) lv.getItemAtPosition(i)).getId().equals(id))
				return lv.getChildAt(i);
		return null;
	}

	static String dlg(MainActivity m) {
		Intent i = next(m);
		assertEquals(DlgActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("MessageText");
	}

	ListView list(MainActivity m, int n) {
		ListView lv = m.findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		return lv;
	}

	/** Job 6: countdown, the inactive mistake, reject, change value and accept of a motoboy's list. */
	@Test
	public void motoboyList() {
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		ListView lv = list(m, 3);
		TextView t = row(lv, "101").findViewById(R.id.tvTempoAceite1);
		String before = t.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(before, t.getText().toString());

		m.findViewById(R.id.ivAtivo1).performClick();
		waitFor(() -> !backend.motoboy(1).available);
		row(lv, "101").findViewById(R.id.imgViewAceitar1).performClick();
		assertEquals(m.getString(R.string.mmtboy_must_be_active), dlg(m));
		m.findViewById(R.id.ivAtivo1).performClick();
		waitFor(() -> backend.motoboy(1).available);

		row(lv, "103").findViewById(R.id.imgViewRecusar1).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertNull(row(lv, "103"));
		assertTrue(backend.request("103").rejected.contains(1));

		row(lv, "101").findViewById(R.id.imgViewAlterar1).performClick();
		ShadowActivity.IntentForResult v = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(40, v.requestCode);
		row(lv, "102").findViewById(R.id.imgViewAceitar1).performClick();
		assertEquals(m.getString(R.string.mmtboy_sent_client), dlg(m));
		waitFor(() -> lv.getAdapter() == null);
		assertEquals("32.00", backend.request("102").offer(1).value);

		ValorActivity va = Robolectric.buildActivity(ValorActivity.class, v.intent).setup().get();
		va.findViewById(R.id.ivMaisl).performClick();
		va.findViewById(R.id.ivMenos2).performClick();
		va.findViewById(R.id.ivContinue1).performClick();
		waitFor(va::isFinishing);
		assertEquals("18.99", backend.request("101").offer(1).value);
		shadowOf(m).receiveResult(v.intent, shadowOf(va).getResultCode(), shadowOf(va).getResultIntent());
		assertNull(lv.getAdapter());
	}

	/** Job 7: a super user rejects one eligible, sees the change-value screen, gives the delivery to another. */
	@Test
	public void superUserList() {
		MainActivity m = startLoggedIn("ana@mail.example", "ana123").get();
		ListView lv = list(m, 3);
		ViewGroup el = row(lv, "102").findViewById(R.id.llLstElegiveis3);
		assertEquals(2, el.getChildCount());
		assertEquals("Lucas Rocha", ((TextView) el.getChildAt(1).findViewById(R.id.tvNome3)).getText().toString());
		el.getChildAt(1).findViewById(R.id.ivAlterar3).performClick();
		ShadowActivity.IntentForResult v = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ValorActivity.class.getName(), v.intent.getComponent().getClassName());
		assertEquals("28.50", v.intent.getStringExtra("art.br.iai.mymotoboy.delivery_value"));
		el.getChildAt(1).findViewById(R.id.ivRecusar3).performClick();
		waitFor(() -> backend.request("102").rejected.contains(4));
		ViewGroup el2 = row(list(m, 3), "102").findViewById(R.id.llLstElegiveis3);
		waitFor(() -> el2.getChildCount() == 1);
		el2.getChildAt(0).findViewById(R.id.ivAceitar3).performClick();
		assertEquals(m.getString(R.string.mmtboy_sent_client), dlg(m));
		waitFor(() -> backend.motoboy(2).status == 5);
		assertEquals(2, backend.request("102").motoboy);
		list(m, 2);
	}

	/** Job 8: the switch turns the motoboy off and on at the stand-in, and its image follows. */
	@Test
	public void activeSwitch() {
		MainActivity m = startLoggedIn("carlos@mail.example", "carlos123").get();
		list(m, 3);
		ImageView iv = m.findViewById(R.id.ivAtivo1);
		iv.performClick();
		waitFor(() -> !backend.motoboy(1).available);
		waitFor(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.mmtboy_nao);
		assertFalse(app.getSharedPreferences("art.br.iai.mymotoboy.motoboyPreferences", 0).getBoolean("art.br.iai.mymotoboy.inactive", true));
		iv.performClick();
		waitFor(() -> backend.motoboy(1).available);
		waitFor(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.mmtboy_sim);
	}

	/** Job 16: with no network MainActivity alerts and opens the delivery cached by Services.getRequest. */
	@Test
	public void offlineShowsCachedDelivery() {
		MainActivity m = startLoggedIn("marcos@mail.example", "marcos123").get();
		Intent e = next(m);
		assertEquals(EntregaActivity.class.getName(), e.getComponent().getClassName());
		Robolectric.buildActivity(EntregaActivity.class, e).setup();
		File f = new File(app.getFilesDir(), "pedidoAtualCache.bin");
		waitFor(f::exists);
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent i = next(m);
		Intent c = i.getComponent().getClassName().equals(DlgActivity.class.getName()) ? next(m) : i;
		assertEquals(PedidoCacheActivity.class.getName(), c.getComponent().getClassName());
		PedidoCacheActivity p = Robolectric.buildActivity(PedidoCacheActivity.class, c).setup().get();
		assertEquals("#5104", ((TextView) p.findViewById(R.id.tvPedido)).getText().toString());
		assertEquals("Farmácia Bem Estar", ((TextView) p.findViewById(R.id.tvCliente1)).getText().toString());
	}
}
