package jp.telnono.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the title screen, and Play opening problem 1 read from data/. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTitleAndPlayOpensProblemOne() throws IOException {
		GameDriver game = new GameDriver().start();
		assertTrue(game.scene() instanceof InitialScene);
		assertTrue(game.texts().contains(game.activity.getString(R.string.is_btn_play)));

		// This declines the first start's tutorial offer so Play can be tapped.
		game.tapButton(game.activity.getString(R.string.is_tt1));
		game.tapButton(game.activity.getString(R.string.is_btn_play));
		game.idle(2);
		assertTrue(game.scene() instanceof MainScene);

		// Problem 1 of the first course is data/easy/open360; the course renames the kinds, so
		// tiles of one kind in the file are tiles of one kind on the board.
		DataInputStream in = new DataInputStream(game.activity.getAssets().open("data/easy/open360"));
		// A 4-byte header, then two bytes a tile: the kind, then a byte not used here.
		in.skipBytes(4);
		HashMap<Integer, ITextureRegion> kinds = new HashMap<Integer, ITextureRegion>();
		for (int i = 0; i < 136; i++) {
			int kind = in.readUnsignedByte();
			in.readUnsignedByte();
			Sprite tile = (Sprite) game.scene().getChildByTag(10 + i);
			assertNotNull("tile " + i, tile);
			ITextureRegion region = kinds.get(kind);
			if (region == null) {
				kinds.put(kind, tile.getTextureRegion());
			} else {
				assertEquals("tile " + i, region, tile.getTextureRegion());
			}
		}
		// There are 34 kinds in the file and 34 distinct images, so the renaming is one-to-one.
		assertEquals(34, kinds.size());
		assertEquals(34, new java.util.HashSet<ITextureRegion>(kinds.values()).size());
	}
}
