package br.art.iai.mymotoboy;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import br.art.iai.mymotoboy.model.MyMotoboyData;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeliveryTest extends AppTest {
	EntregaActivity open() {
		EntregaActivity e = Robolectric.buildActivity(EntregaActivity.class, next(startLoggedIn("marcos@mail.example", "marcos123").get())).setup().get();
		waitFor(() -> e.findViewById(R.id.flMain).getVisibility() == View.VISIBLE || e.isFinishing());
		return e;
	}

	void step(EntregaActivity e, int state) {
		e.findViewById(R.id.ivRetirar1).performClick();
		waitFor(() -> MyMotoboyData.getCurState() == state);
	}

	/** Job 9: details and countdown shown; confirm, collected, delivered, then the rating closes the screen. */
	@Test
	public void deliveryRunsToRating() {
		EntregaActivity e = open();
		assertEquals("Farmácia Bem Estar", ((TextView) e.findViewById(R.id.tvCliente1)).getText().toString());
		assertTrue(((TextView) e.findViewById(R.id.tvTempoRetirar1)).getText().toString().endsWith("/15:00"));
		step(e, 6);
		assertEquals(6, backend.request("104").status);
		step(e, 7);
		assertEquals(7, backend.request("104").status);
		step(e, 0);
		assertEquals(8, backend.request("104").status);
		assertEquals(View.VISIBLE, e.findViewById(R.id.flEntregaRealizadaDialog).getVisibility());
		((RatingBar) e.findViewById(R.id.ratingBarEvalUser)).setRating(4);
		e.findViewById(R.id.flBtConcluirAvaliacao).performClick();
		waitFor(e::isFinishing);
		assertEquals(4, backend.request("104").rating);
	}
}
