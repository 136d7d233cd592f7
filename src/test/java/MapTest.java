import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Each of the four map files loads through the game's own loadMap. */
public class MapTest extends Harness {
	@Test
	public void eachMapLoadsItsSizeSpawnAndCrystal() throws Exception {
		for (int n = 1; n <= 4; n++) {
			byte[] file = new byte[12];
			new DataInputStream(MapTest.class.getResourceAsStream("/map0" + n + ".dat")).readFully(file);
			playMap(n);
			assertEquals(file[0], game.mapCols);
			assertEquals(file[1], game.mapRows);
			// The last cell comes from the -2 repeat of the first cell's triple.
			assertEquals(file[2], game.mapTiles[29][34]);
			assertEquals(file[3], game.mapBuildable[29][34]);
			assertEquals(file[8], game.spawnX);
			assertEquals(file[9], game.spawnY);
			assertArrayEquals(new byte[] {file[10], file[11]}, game.crystalTiles[n - 1]);
		}
	}
}
