package jp.telnono.shisen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric with the game-server stand-in, played for a few seconds,
 * then what the screen shows printed. Run by `mvn -q test -Dtest=StartApp` (not part of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		GameDriver game = new GameDriver().start();
		// -Dseconds sets how long it runs; the default is 5.
		game.idle(Double.parseDouble(System.getProperty("seconds", "5")));
		System.out.println(game.dump());
	}
}
