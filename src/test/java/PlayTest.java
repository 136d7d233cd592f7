/*
 * Plays map 1 through key presses and checks the game's fields and, where state alone cannot show
 * it, the pixels of the last painted frame in Harness.screen. The tests cover walking and
 * scrolling, building and its refusals, upgrading, equipping items into a tower's slots, a big
 * tower's cells across waves, the pause menu and swapped soft keys. The helpers read that 240 by
 * 320 screen: inkBelow counts label pixels in the bottom strip, onScreen looks for a colour
 * anywhere, and shownAttack copies the area the items tab draws its attack number in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** On a map: walking, building, upgrading, equipping, pausing and the soft keys. */
public class PlayTest extends Harness {
	/**
	 * How many lit pixels the bottom strip holds between x0 and x1, where soft-key labels go. The
	 * bottom bar's colour is not counted, so a narrow font's label still shows.
	 */
	static int inkBelow(int x0, int x1) throws Exception {
		// The bar's colour is the top-left pixel of its art.
		int bottom = colourOf("/bottom.png");
		int count = 0;
		// Rows 296 to 319 are the bottom 24 of the 320 rows; each row starts at y times 240.
		for (int y = 296; y < 320; y++) {
			for (int x = x0; x < x1; x++) {
				// Only the low 24 bits are compared, so alpha does not matter; black and the bar
				// colour are both skipped.
				if ((screen[y * 240 + x] & 0xFFFFFF) != 0 && (screen[y * 240 + x] & 0xFFFFFF) != bottom) {
					count++;
				}
			}
		}
		return count;
	}

	static boolean onScreen(int colour) {
		// Scans all 76800 pixels, 240 times 320.
		for (int pixel : screen) {
			if ((pixel & 0xFFFFFF) == colour) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void walkingMovesOneTileAndScrollsButTurnsOnlyAtTheEdge() throws Exception {
		// Map 1 puts the player at 17,8 with the view starting at column 9; one step right moves
		// both by one, to 18 and 10, and leaves the row at 8.
		playMap(1);
		assertEquals(17, game.playerTileX);
		assertEquals(9, game.viewTileX);
		press(RIGHT);
		waitFor(() -> game.playerTileX == 18 && game.moveStep == 1, 5000);
		assertEquals(10, game.viewTileX);
		assertEquals(8, game.playerTileY);
		// At column 0 LEFT cannot move the player, who still turns to face left.
		between(() -> game.playerTileX = 0);
		press(LEFT);
		frames(3);
		assertEquals(0, game.playerTileX);
		assertEquals(GameCanvas.MOVE_LEFT, game.moveDirection);
		// The right soft key during play opens the pause menu, step 2.
		press(SOFT_RIGHT);
		assertEquals(2, game.stateStep);
	}

	@Test
	public void buildPaysForATowerOnOpenGroundOrRefuses() throws Exception {
		playMap(1);
		// The tower's colour is absent right after building and present once index 1 of the tile
		// reaches 40, so the tower is drawn only when finished.
		int tower = colourOf("/tnormal.png");
		press(FIVE);
		assertEquals(1, game.stateStep);
		// The build menu is step 1; tab 0 opens tower choice at build stage 2, where UP wraps from
		// type 0 to 5.
		pressUntil(LEFT, () -> game.menuCursor == 0);
		press(FIVE);
		assertEquals(2, game.buildStage);
		pressUntil(DOWN, () -> game.towerChoice == 0);
		press(UP);
		assertEquals(5, game.towerChoice);
		press(DOWN);
		// Type 0 costs 25 of the 500 coins, leaving 475, and play resumes at step 0.
		press(FIVE);
		frames(1);
		assertEquals(0, game.towerGrid[17][8][0]);
		assertEquals(475, game.coins);
		assertEquals(0, game.stateStep);
		assertFalse(onScreen(tower));
		waitFor(() -> game.towerGrid[17][8][1] >= 40, 10000);
		frames(2);
		assertTrue(onScreen(tower));
		// A tile that has a tower: the menu opens on upgrade, and the build tab refuses.
		press(FIVE);
		// LEFT then two FIVEs try the build tab on the occupied tile: failShown is set and nothing
		// is charged.
		assertEquals(1, game.menuCursor);
		press(LEFT);
		press(FIVE);
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(475, game.coins);
		press(SOFT_RIGHT);
		assertEquals(1, game.buildStage);
		press(SOFT_RIGHT);
		assertEquals(0, game.stateStep);
		// Too few coins for the big tower on open ground.
		between(() -> {
			game.failShown = false;
			game.playerTileX = 20;
		});
		// At 20,8 with 475 coins, UP takes the choice to type 5, the big tower, and the buy is
		// refused with the tile left at -1.
		press(FIVE);
		press(FIVE);
		press(UP);
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(-1, game.towerGrid[20][8][0]);
		assertEquals(475, game.coins);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		// With the coins, it takes four cells.
		between(() -> game.startingCoins = 3000);
		press(FIVE);
		press(FIVE);
		press(FIVE);
		frames(1);
		assertEquals(0, game.coins);
		assertEquals(5, game.towerGrid[20][8][0]);
		assertEquals(2008 + 1000, game.towerGrid[21][8][0]);
		assertEquals(2008 + 1000, game.towerGrid[20][9][0]);
		assertEquals(2008 + 1000, game.towerGrid[21][9][0]);
	}

	/** A finished type 0 tower on the player's tile, 17,8, and the build menu open on its tab. */
	static void overFinishedTower(int tab) throws Exception {
		playMap(1);
		build(0, 17, 8);
		// Setting index 1 to 40 finishes the tower at once, the count the build test waits for.
		between(() -> game.towerGrid[17][8][1] = 40);
		press(FIVE);
		pressUntil(RIGHT, () -> game.menuCursor == tab);
		press(FIVE);
	}

	@Test
	public void upgradePaysAndRaisesTheLevelUpToTheTop() throws Exception {
		overFinishedTower(1);
		// Tab 1 is upgrade: it costs 50, taking coins from 475 to 425, and index 2 reads -1 until
		// the upgrade completes and then 0.
		assertEquals(1, game.menuMode);
		press(FIVE);
		frames(1);
		assertEquals(425, game.coins);
		assertEquals(0, game.stateStep);
		assertEquals(-1, game.towerGrid[17][8][2]);
		waitFor(() -> game.towerGrid[17][8][2] == 0, 10000);
		// At the top level it refuses.
		between(() -> game.towerGrid[17][8][2] = 5);
		press(FIVE);
		press(FIVE);
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(425, game.coins);
		assertEquals(-1, game.towerGrid[17][8][4]);
		// With too few coins it refuses.
		between(() -> {
			// Below the top again but with startingCoins 0, a single FIVE is refused for want of
			// coins.
			game.towerGrid[17][8][2] = 0;
			game.startingCoins = 0;
			game.failShown = false;
		});
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(-1, game.towerGrid[17][8][4]);
	}

	/** The attack number the items tab shows. */
	static int[] shownAttack() {
		// A 40 by 16 block from x 196, y 258, copied row by row.
		int[] shown = new int[40 * 16];
		for (int y = 0; y < 16; y++) {
			System.arraycopy(screen, (258 + y) * 240 + 196, shown, y * 40, 40);
		}
		return shown;
	}

	@Test
	public void equipPutsAnOwnedItemInAnEmptySlot() throws Exception {
		overFinishedTower(2);
		// Slot 0 is empty but no item is owned, so equipping fails; once item 0 is owned it goes
		// to index 5, the count falls to 0 and the drawn attack changes.
		pressUntil(RIGHT, () -> game.slotCursor == 0);
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(-1, game.towerGrid[17][8][5]);
		between(() -> {
			game.shopCounts[0][2] = 1;
			game.failShown = false;
		});
		frames(1);
		int[] before = shownAttack();
		press(FIVE);
		frames(1);
		assertEquals(0, game.towerGrid[17][8][5]);
		assertEquals(0, game.shopCounts[0][2]);
		assertFalse(java.util.Arrays.equals(before, shownAttack()));
		// A filled slot refuses.
		between(() -> game.shopCounts[1][2] = 1);
		press(FIVE);
		assertTrue(game.failShown);
		assertEquals(0, game.towerGrid[17][8][5]);
		assertEquals(1, game.shopCounts[1][2]);
	}

	@Test
	public void equipTakesTheItemUnderTheCursorAfterTheListShrinks() throws Exception {
		overFinishedTower(2);
		pressUntil(RIGHT, () -> game.slotCursor == 0);
		between(() -> {
			game.shopCounts[0][2] = 1;
			game.shopCounts[1][2] = 1;
		});
		// Slots are indices 5, 6 and 7. With items 0 and 1 owned, the cursor at 1 puts item 1 in
		// slot 0; the list shrinks to item 0 alone, and the next equip in slot 1 still takes it.
		pressUntil(DOWN, () -> game.itemCursor == 1);
		press(FIVE);
		assertEquals(1, game.towerGrid[17][8][5]);
		press(RIGHT);
		press(FIVE);
		assertEquals(0, game.towerGrid[17][8][6]);
		assertEquals(0, game.shopCounts[0][2]);
		assertEquals(0, game.shopCounts[1][2]);
		// Up with no items, then an item bought at the next shop.
		press(RIGHT);
		// In slot 2, UP on an empty list must still let an item owned later be equipped.
		press(UP);
		between(() -> game.shopCounts[2][2] = 1);
		press(FIVE);
		assertEquals(2, game.towerGrid[17][8][7]);
		assertEquals(0, game.shopCounts[2][2]);
	}

	@Test
	public void bigTowerCellsStayClosedAfterTheNextWave() throws Exception {
		playMap(1);
		// The big tower at 14,10 covers columns 14 and 15 and rows 10 and 11; after the next wave
		// begins, each of those cells reads buildable 1 and refuses all ten enemies.
		build(5, 14, 10);
		waveEnd();
		press(SOFT_LEFT);
		assertEquals(1, game.levelIndex);
		for (int x = 14; x <= 15; x++) {
			for (int y = 10; y <= 11; y++) {
				assertEquals(1, game.mapBuildable[x][y]);
				for (int e = 0; e < 10; e++) {
					assertFalse(game.canEnemyEnter(x, y, e));
				}
			}
		}
	}

	@Test
	public void pauseMenuResumesShowsHelpOrLeavesTheRun() throws Exception {
		playMap(1);
		// startingCoins 100 lets the return to the title be seen resetting it to 500.
		between(() -> game.startingCoins = 100);
		press(SOFT_RIGHT);
		assertEquals(2, game.stateStep);
		// The pause menu's three entries wrap, UP from 0 giving 2; entry 0 resumes play.
		pressUntil(DOWN, () -> game.pauseSelection == 0);
		press(UP);
		assertEquals(2, game.pauseSelection);
		press(DOWN);
		assertEquals(0, game.pauseSelection);
		press(FIVE);
		assertEquals(0, game.stateStep);
		// Hidden during play, as by an incoming call.
		Display display = Display.getDisplay(GameMidlet.instance);
		// Showing another screen hides the canvas, which pauses the game at step 2 with no key
		// pressed.
		display.setCurrent(new Form("call"));
		waitFor(() -> game.stateStep == 2, 5000);
		display.setCurrent(game);
		// Entry 1 shows help at step 5, and its right soft key returns to pause; entry 2 leaves
		// the run for the title and drops the map.
		press(DOWN);
		press(FIVE);
		assertEquals(5, game.stateStep);
		press(SOFT_RIGHT);
		assertEquals(2, game.stateStep);
		press(DOWN);
		press(FIVE);
		assertEquals(GameCanvas.STATE_SPLASH, game.state);
		assertEquals(0, game.stateStep);
		assertEquals(500, game.startingCoins);
		assertNull(game.mapTiles);
	}

	@Test
	public void swappedSoftKeysTradeMeaningsAndLabels() throws Exception {
		playMap(1);
		waveEnd();
		// After a wave ends the left label area has ink and the right has none; swapped, the label
		// moves right, the right soft key starts the next wave and the left opens pause.
		assertTrue(inkBelow(0, 80) > 0);
		assertEquals(0, inkBelow(160, 240));
		between(() -> game.swapSoftKeys = true);
		try {
			frames(1);
			assertEquals(0, inkBelow(0, 80));
			assertTrue(inkBelow(160, 240) > 0);
			press(SOFT_RIGHT);
			assertEquals(1, game.levelIndex);
			assertEquals(0, game.stateStep);
			press(SOFT_LEFT);
			assertEquals(2, game.stateStep);
		} finally {
			// Restored in finally, so the other tests on the shared game see the keys unswapped.
			between(() -> game.swapSoftKeys = false);
		}
	}
}
