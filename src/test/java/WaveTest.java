/*
 * Runs waves on map 1 by setting the spawn countdown close to its end and then watching each
 * enemy's row in game.enemies, where index 1 is health, 7 and 8 the column and row, and 12 the
 * speed. Towers are built beside the spawn so their first hits can be checked against worked
 * numbers, and escapes and wins are driven by setting counters on the paint thread. Every test
 * starts a new run of map 1, or of map 4 for the last one, through playMap.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Waves on map 1, whose enemies enter at 15,0 and walk to the crystal at 15,30. */
public class WaveTest extends Harness {
	/** A finished tower beside the spawn, and the countdown nearly over. */
	static void towerBesideSpawn(int type) throws Exception {
		playMap(1);
		build(type, 16, 1);
		between(() -> {
			game.towerGrid[16][1][1] = 40;
			// The first enemy enters once the countdown passes 199, so 195 leaves only a few ticks
			// to wait.
			game.spawnTick = 195;
		});
	}

	@Test
	public void enemiesEnterOneByOneAtTheSpawnAndWalkAroundATower() throws Exception {
		playMap(1);
		// A tower at 15,3 stands in the enemies' column; the first enemy must never stand on it
		// and must pass row 4, by when the second has entered.
		build(0, 15, 3);
		between(() -> game.spawnTick = 195);
		waitFor(() -> game.enemies[0][5] == 1, 5000);
		assertEquals(15, game.enemies[0][7]);
		assertEquals(0, game.enemies[0][8]);
		assertEquals(0, game.enemies[1][5]);
		waitFor(() -> {
			assertFalse(game.enemies[0][7] == 15 && game.enemies[0][8] == 3);
			return game.enemies[0][8] > 4;
		}, 10000);
		assertEquals(1, game.enemies[1][5]);
		assertEquals(1, game.enemies[0][0]);
	}

	@Test
	public void oneHitTakesTheAttackLessTheDefence() throws Exception {
		towerBesideSpawn(0);
		waitFor(() -> game.enemies[0][1] < 100, 5000);
		// Attack 3 less defence 1: one hit takes health from 100 to 98.
		assertEquals(100 - (3 - 1), game.enemies[0][1]);
	}

	@Test
	public void eachTowerAddsItsEffect() throws Exception {
		// Fire: a hit of 5 less defence 1, then a burn of 2.
		towerBesideSpawn(1);
		// 100 less the hit of 4 is 96, and the burn of 2 leaves 94.
		waitFor(() -> game.enemies[0][1] < 100, 5000);
		frames(2);
		assertEquals(1, game.enemies[0][16]);
		assertEquals(94, game.enemies[0][1]);
		// Water: the wave's speed 4 halves.
		towerBesideSpawn(2);
		// The slow flag at 17 is set, and the speed falls from 4 to 2.
		waitFor(() -> game.enemies[0][17] != 0, 5000);
		waitFor(() -> game.enemies[0][12] == 2, 5000);
		// Lightning: the hit on enemy 1 chains 3 to enemy 2, still waiting at the spawn.
		towerBesideSpawn(3);
		between(() -> {
			game.enemies[0][0] = 0;
			game.enemies[0][1] = 0;
		});
		// enemies[2] loses 3, from 100 to 97, while it has not yet entered, and enemies[0], taken
		// off first with no health, stays at 0.
		waitFor(() -> game.enemies[2][1] < 100, 8000);
		assertEquals(0, game.enemies[2][5]);
		assertEquals(97, game.enemies[2][1]);
		assertEquals(0, game.enemies[0][1]);
		// Greedy: a kill pays the reward of 10 and 5 more.
		towerBesideSpawn(4);
		// Health 1 makes the next hit kill; coins are read a frame later so that the kill's 10
		// plus 5 is the only change.
		between(() -> game.enemies[0][1] = 1);
		frames(1);
		int coins = game.coins;
		waitFor(() -> game.enemies[0][0] == 0, 5000);
		frames(1);
		assertEquals(coins + 15, game.coins);
	}

	@Test
	public void slowWearsOffBackToTheWaveSpeed() throws Exception {
		playMap(1);
		between(() -> game.spawnTick = 199);
		waitFor(() -> game.enemies[0][5] == 1, 5000);
		// As a water tower's hit leaves it.
		between(() -> {
			// Slowed with the counter at 18 at 0, the speed halves to 2 and returns to 4 once 17
			// clears.
			game.enemies[0][17] = 1;
			game.enemies[0][18] = 0;
		});
		waitFor(() -> game.enemies[0][12] == 2, 5000);
		waitFor(() -> game.enemies[0][17] == 0, 10000);
		assertEquals(4, game.enemies[0][12]);
	}

	@Test
	public void twentiethEscapeFailsTheMission() throws Exception {
		playMap(1);
		// The third wave, with all of the first two and four of this one through.
		between(() -> {
			// Escapes so far are 10 and 5 from the first two waves plus the 4 marked here, 19; the
			// entering enemy, moved to row 29 beside the crystal, makes 20 and shows step 13.
			game.levelIndex = 2;
			game.escapedCounts[0] = 10;
			game.escapedCounts[1] = 5;
			for (int i = 1; i <= 4; i++) {
				game.enemies[i][13] = 1;
				game.enemies[i][0] = 0;
			}
			game.spawnTick = 199;
		});
		waitFor(() -> game.enemies[0][5] == 1, 5000);
		assertEquals(19, game.escapedTotal);
		between(() -> game.enemies[0][8] = 29);
		waitFor(() -> game.stateStep == 13, 5000);
		assertEquals(20, game.escapedTotal);
		assertEquals(1, game.enemies[0][13]);
		assertEquals(0, game.enemies[0][0]);
		// FIVE returns to the title and clears the wave, the escape counts and the map.
		press(FIVE);
		assertEquals(GameCanvas.STATE_SPLASH, game.state);
		assertEquals(0, game.stateStep);
		assertEquals(0, game.levelIndex);
		assertArrayEquals(new byte[10], game.escapedCounts);
		assertNull(game.mapTiles);
	}

	@Test
	public void clearedWaveOpensTheShopWithTheNextBonusThenTheNextWave() throws Exception {
		playMap(1);
		waveEnd();
		frames(1);
		// Clearing the first wave adds a bonus of 20 to the 500; the next wave's enemies start at
		// 300 health, and the countdown and banner restart below their limits.
		assertEquals(500 + 20, game.coins);
		press(SOFT_LEFT);
		assertEquals(0, game.stateStep);
		assertEquals(1, game.levelIndex);
		assertTrue(game.spawnTick < 200);
		assertTrue(game.bannerTick < 10);
		assertEquals(300, game.enemies[0][1]);
		between(() -> game.spawnTick = 199);
		waitFor(() -> game.enemies[0][5] == 1, 5000);
	}

	@Test
	public void tenthWaveWonUnlocksTheNextMapAndSaves() throws Exception {
		playMap(1);
		// Winning wave index 9, the tenth, unlocks map 2 and saves record 1 as the byte 1; FIVE
		// then opens map select at step 1 with map 2 chosen.
		between(() -> {
			game.levelUnlocked = new boolean[] {true, false, false, false, false};
			game.levelIndex = 9;
		});
		clearWave();
		waitFor(() -> game.stateStep == 14, 5000);
		frames(1);
		assertTrue(game.levelUnlocked[1]);
		RecordStore store = RecordStore.openRecordStore("benbendatou", false);
		assertArrayEquals(new byte[] {1}, store.getRecord(1));
		store.closeRecordStore();
		press(FIVE);
		assertEquals(GameCanvas.STATE_SPLASH, game.state);
		assertEquals(1, game.stateStep);
		assertEquals(1, game.selectedIndex);
		press(SOFT_LEFT);
		assertEquals(2, game.mapNumber);
	}

	@Test
	public void winningTheFourthMapLeavesAMapToStart() throws Exception {
		playMap(4);
		between(() -> game.levelIndex = 9);
		clearWave();
		waitFor(() -> game.stateStep == 14, 5000);
		// After the fourth map, FIVE leads to step 0, from which FIVE and two left soft keys start
		// map 4 again; the finally clears levelUnlocked[4] for the other tests.
		try {
			press(FIVE);
			assertEquals(0, game.stateStep);
			press(FIVE);
			press(SOFT_LEFT);
			press(SOFT_LEFT);
			waitFor(() -> game.state == GameCanvas.STATE_GAME && game.stateStep == 0, 10000);
			assertEquals(4, game.mapNumber);
		} finally {
			between(() -> game.levelUnlocked[4] = false);
		}
	}
}
