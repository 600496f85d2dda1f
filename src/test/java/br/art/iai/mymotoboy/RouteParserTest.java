/*
 * Checks UtilRouteParser.parse on a hand-written directions JSON with two routes: the first has
 * two legs, the second one leg with no steps. The result holds one point list per route, each
 * point a map of lat and lng strings.
 */
package br.art.iai.mymotoboy;

import br.art.iai.mymotoboy.util.UtilRouteParser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Polyline decoding: each step decodes from zero, steps of all legs join in one path per route; a missing key throws. */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {
	@Test
	public void parseDecodesLegsAndSteps() throws Exception {
		// The second leg's first step repeats the first step's text, and the expected list shows
		// 38.5,-120.2 again. So each step is decoded from zero, not continued from the previous
		// step's last point.
		List<List<HashMap<String, String>>> r = new UtilRouteParser().parse(new JSONObject("{routes:["
				+ "{legs:[{steps:[{polyline:{points:'_p~iF~ps|U_ulLnnqC_mqNvxq`@'}}]},{steps:[{polyline:{points:'_p~iF~ps|U'}},{polyline:{points:'?@'}}]}]},"
				+ "{legs:[{steps:[]}]}]}"));
		assertEquals(2, r.size());
		// A route whose leg has no steps still gives an entry, an empty path.
		assertEquals(0, r.get(1).size());
		// "?@" gives 0.0 and -1.0E-5 only because it too is decoded from zero; the values are
		// Double.toString text, hence -1.0E-5.
		String[][] want = {{"38.5", "-120.2"}, {"40.7", "-120.95"}, {"43.252", "-126.453"}, {"38.5", "-120.2"}, {"0.0", "-1.0E-5"}};
		assertEquals(want.length, r.get(0).size());
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i][0], r.get(0).get(i).get("lat"));
			assertEquals(want[i][1], r.get(0).get(i).get("lng"));
		}
		// A leg without a steps key makes parse throw JSONException rather than return an empty
		// route.
		assertThrows(JSONException.class, () -> new UtilRouteParser().parse(new JSONObject("{routes:[{legs:[{}]}]}")));
	}
}
