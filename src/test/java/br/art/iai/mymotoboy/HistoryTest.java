/*
 * Tests the history screen reached from MainActivity's menu. open logs in, waits until main has
 * loaded its list, runs before, and then builds HistoricoActivity from the intent the menu click
 * started. before lets a test change the backend between main's load and the history load, for
 * example by dropping the session so the history request fails.
 */
package br.art.iai.mymotoboy;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History screen, opened from the main screen's menu. */
public class HistoryTest extends AppTest {
	HistoricoActivity open(String user, String pw, Runnable before) {
		MainActivity m = startLoggedIn(user, pw).get();
		// The list appears only after main's login has finished, so the menu is used with a
		// session in place.
		waitFor(() -> ((ListView) m.findViewById(R.id.listViewRequisicoes1)).getAdapter() != null);
		before.run();
		m.findViewById(R.id.llMenuHistorico1).performClick();
		return Robolectric.buildActivity(HistoricoActivity.class, next(m)).setup().get();
	}

	/** Accepted tab with status icon and expanding row, lost tab; no data toasts and closes. */
	@Test
	public void historyTabsAndExpand() {
		HistoricoActivity h = open("carlos@mail.example", "carlos123", () -> {});
		ListView lv = h.findViewById(R.id.listViewRequisicoes1);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// The row's status icon is identified by the resource its drawable was created from.
		assertEquals(R.drawable.historico_icon_concluido, shadowOf(((ImageView) row.findViewById(R.id.imgViewAlterar1)).getDrawable()).getCreatedFromResId());
		// Rows start collapsed; a click on llCelList1 shows the llReqBase details.
		assertEquals(View.GONE, row.findViewById(R.id.llReqBase).getVisibility());
		row.findViewById(R.id.llCelList1).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.llReqBase).getVisibility());
		// The lost tab swaps the adapter's data; its single row is identified by its origin
		// address.
		h.findViewById(R.id.tvPerdidas).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Rua 25 de Março, 900 - Centro", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.textViewOrigem1)).getText().toString());
		// Clearing this motoboy's sid on the backend after main has loaded makes the history
		// request fail, so the screen shows an error toast and finishes.
		HistoricoActivity none = open("pedro@mail.example", "pedro123", () -> backend.motoboy(2).sid = null);
		waitFor(none::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro ao buscar"));
	}

	/** The banner shows and opens its link; the profile picture shows and is cached in imageDir. */
	@Test
	public void bannerAndPicture() {
		HistoricoActivity h = open("carlos@mail.example", "carlos123", () -> {});
		ImageView banner = h.findViewById(R.id.imgvBanner), pic = h.findViewById(R.id.ivUserPicture1);
		// Both images load asynchronously; the picture counts as loaded only once its drawable is
		// a BitmapDrawable.
		waitFor(() -> banner.getVisibility() == View.VISIBLE && pic.getDrawable() instanceof BitmapDrawable);
		assertEquals(480, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		banner.performClick();
		Intent i = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.example.com/promocoes", i.getDataString());
		// The cached file is named after the photo value the backend holds for the motoboy.
		assertTrue(new File(h.getDir("imageDir", 0), backend.motoboy(1).photo).exists());
	}
}
