/*
 * The title's settings popups are driven through the app, and each choice is checked in the
 * yyyshisen preferences and where it takes effect. That covers the sound-effect volume (volSe),
 * the board margin (setteiYohaku) and the same-tile blink. A second start then shows each choice
 * as already selected. Last, the tutorial demo's tile positions are measured against the yohaku
 * margin for the saved choice.
 */
package jp.telnono.shisen;

import static jp.telnono.shisen.TitleTest.settings;
import static jp.telnono.shisen.TitleTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;

import org.andengine.audio.sound.Sound;
import org.andengine.entity.IEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sound-effect volume, board margin and same-tile blink from the title's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reads a static field only (get with null), including private ones thanks to setAccessible.
	 */
	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Taps the entity tagged -1 on the topmost scene to close the open settings popup.
	 */
	private static void close(GameDriver g) {
		g.tap(g.byTag(g.top(), -1));
	}

	@Test
	public void choicesAreSavedReadBackAndUsed() throws Exception {
		GameDriver g = TitleTest.title();
		SharedPreferences sp = TitleTest.prefs("yyyshisen");
		String[] vol = g.activity.getResources().getStringArray(R.array.strVolume);
		String[] margin = g.activity.getResources().getStringArray(R.array.strYohaku);
		String on = str(R.string.same_tile_menu, str(R.string.menu_on));
		String off = str(R.string.same_tile_menu, str(R.string.menu_off));

		settings(g);
		g.tapButton(str(R.string.sc_settei0));
		// A popup gives no button for the current choice, so vol[1] missing means index 1 is the
		// starting volume.
		assertNull(g.button(g.top(), vol[1]));
		// Choosing off (index 0) stores 0 and shows an alert that must be dismissed with
		// rs_popup_btn.
		g.tapButton(vol[0]);
		assertTrue(g.texts().contains(str(R.string.sc_alert_sound)));
		assertEquals(0f, sp.getFloat("volSe", -1), 0);
		g.tapButton(str(R.string.rs_popup_btn));
		assertNull(g.button(g.top(), vol[0]));
		Sound se = ((Sound[]) get(ResourceUtil.class, "ses"))[0];
		int played = se.getPlayCount();
		// Index 3 stores 0.75, sets it on the first effect sound and plays that sound once as a
		// preview.
		g.tapButton(vol[3]);
		assertEquals(0.75f, sp.getFloat("volSe", -1), 0);
		assertEquals(0.75f, se.getVolume(), 0);
		assertEquals(played + 1, se.getPlayCount());
		assertNull(g.button(g.top(), vol[3]));
		close(g);

		g.tapButton(str(R.string.sc_settei1));
		assertNull(g.button(g.top(), margin[0]));
		g.tapButton(margin[3]);
		assertEquals(3, sp.getInt("setteiYohaku", -1));
		close(g);

		g.tapButton(str(R.string.same_tile));
		assertTrue(g.texts().contains(on));
		g.tapButton(str(R.string.btn_off));
		assertTrue(g.texts().contains(off));
		g.tapButton(str(R.string.btn_on));
		assertTrue(g.texts().contains(on));
		g.tapButton(str(R.string.btn_off));
		TitleTest.stop(g);

		// g is reassigned here, which is why the lambda below needs the final copy d.
		g = new GameDriver().start();
		// At startup the saved volume is also passed to the ads SDK.
		assertEquals(0.75f, (Float) get(MobileAds.class, "appVolume"), 0);
		settings(g);
		g.tapButton(str(R.string.sc_settei0));
		assertNull(g.button(g.top(), vol[3]));
		close(g);
		g.tapButton(str(R.string.sc_settei1));
		assertNull(g.button(g.top(), margin[3]));
		assertNotNull(g.button(g.top(), margin[0]));
		close(g);
		g.tapButton(str(R.string.same_tile));
		assertTrue(g.texts().contains(off));
		close(g);

		// The tutorial demo's 5-wide board sits centred in a 17-wide area that starts at the margin.
		g.tapButton(str(R.string.sc_settei_tutorial));
		g.tapButton(g.activity.getResources().getStringArray(R.array.menuTuto)[0]);
		GameDriver d = g;
		// Tile entities are tagged 10 plus their index; this waits up to 10 seconds for the second
		// tile.
		d.waitFor(() -> d.byTag(d.scene(), 11) != null, 10);
		IEntity t0 = g.byTag(g.scene(), 10);
		int x = (int) t0.getX(), nx = (int) g.byTag(g.scene(), 11).getX() - x;
		// nx is the step between the first two tiles; with nx 40, tile 10 must sit at margin plus
		// six columns (240) plus half a column (20).
		assertEquals(g.activity.getResources().getIntArray(R.array.yohaku)[3], x - nx / 2 - 6 * nx);
	}
}
