/*
 * Drives the screens before a map with the same key presses a player uses and checks the game's
 * fields after each one: the title menu, the help and about pages, map select, the shop, the saved
 * unlock record and the image-pack reader. Every test works on the one shared emulated game,
 * reaching its screen through start or toTitle and setting any field it relies on through between,
 * on the thread that paints, so no frame sees a half-made change.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The screens before a map: title, help, about, map select, shop; saved progress; image packs. */
public class MenuTest extends Harness {
	@Test
	public void titleCyclesRoundBothEndsAndOpensTheChosenEntry() throws Exception {
		toTitle();
		// Four RIGHT presses from entry 0 give 1, 2, 3 and then 0, so the selection wraps past the
		// last of the four entries.
		for (int i = 1; i <= 4; i++) {
			press(RIGHT);
			assertEquals(i % 4, game.titleSelection);
		}
		press(LEFT);
		assertEquals(3, game.titleSelection);
		// From 3, two LEFTs reach entry 1, which FIRE opens at step 2.
		press(LEFT);
		press(LEFT);
		press(FIRE);
		assertEquals(2, game.stateStep);
		// The left soft key opens the chosen entry as FIRE does: entry 2 gives step 3.
		toTitle();
		press(RIGHT);
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(3, game.stateStep);
	}

	@Test
	public void helpAndAboutPageOnAndBack() throws Exception {
		// Entries 1 and 2 each open a paged screen at step entry + 1; FIRE and DOWN turn forward,
		// UP turns back, and the right soft key returns to the title with the page reset to 0.
		for (int entry = 1; entry <= 2; entry++) {
			toTitle();
			for (int i = 0; i < entry; i++) {
				press(RIGHT);
			}
			press(FIVE);
			assertEquals(entry + 1, game.stateStep);
			press(FIRE);
			assertEquals(1, game.pageIndex);
			press(UP);
			assertEquals(0, game.pageIndex);
			press(DOWN);
			assertEquals(1, game.pageIndex);
			press(SOFT_RIGHT);
			assertEquals(0, game.stateStep);
			assertEquals(0, game.pageIndex);
		}
	}

	@Test
	public void mapSelectMovesAmongUnlockedMapsOnly() throws Exception {
		start();
		between(() -> {
			try {
				// Deleting the record store first keeps an unlock saved by another test from being
				// read back when map select opens; on a first run the store is missing and the
				// exception is ignored.
				RecordStore.deleteRecordStore("benbendatou");
			} catch (Exception firstRun) {
			}
			game.levelUnlocked = new boolean[] {true, false, false, false, false};
			game.selectedIndex = 0;
		});
		toTitle();
		press(FIVE);
		assertEquals(1, game.stateStep);
		// With only map 1 unlocked, both DOWN and UP leave the cursor at 0.
		press(DOWN);
		assertEquals(0, game.selectedIndex);
		press(UP);
		assertEquals(0, game.selectedIndex);
		between(() -> game.levelUnlocked[1] = true);
		// With two maps unlocked the cursor wraps: 0 to 1, 1 to 0, then 0 back to 1.
		press(DOWN);
		assertEquals(1, game.selectedIndex);
		press(DOWN);
		assertEquals(0, game.selectedIndex);
		press(UP);
		assertEquals(1, game.selectedIndex);
		// The shop is step 10, with mapNumber one more than the selected index; each right soft
		// key steps back one screen.
		press(SOFT_LEFT);
		assertEquals(10, game.stateStep);
		assertEquals(2, game.mapNumber);
		press(SOFT_RIGHT);
		assertEquals(1, game.stateStep);
		press(SOFT_RIGHT);
		assertEquals(0, game.stateStep);
	}

	@Test
	public void shopSellsWhatTheCoinsCoverThenStartsTheMap() throws Exception {
		toTitle();
		press(FIVE);
		between(() -> game.selectedIndex = 0);
		press(SOFT_LEFT);
		between(() -> game.shopIndex = 0);
		// The shop's five entries wrap, so UP from 0 gives 4.
		press(UP);
		assertEquals(4, game.shopIndex);
		press(DOWN);
		assertEquals(0, game.shopIndex);
		press(UP);
		// Item 4 takes all 500 starting coins: the first buy counts one and leaves 0, and the
		// second is refused with boughtOk cleared.
		assertEquals(500, game.coins);
		press(FIVE);
		frames(1);
		assertEquals(1, game.shopCounts[4][2]);
		assertEquals(0, game.coins);
		assertTrue(game.boughtOk);
		press(FIVE);
		frames(1);
		assertFalse(game.boughtOk);
		assertEquals(1, game.shopCounts[4][2]);
		assertEquals(0, game.coins);
		// Going back to map select and starting again keeps the bought item.
		press(SOFT_RIGHT);
		assertEquals(1, game.stateStep);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		waitFor(() -> game.state == GameCanvas.STATE_GAME && game.stateStep == 0, 10000);
		assertEquals(1, game.shopCounts[4][2]);
	}

	@Test
	public void secondMapUnlockIsSavedAndReadBackAtStart() throws Exception {
		start();
		// The flag is cleared in memory after saving, so only reading the record back can set it
		// again.
		between(() -> {
			game.levelUnlocked[1] = true;
			game.saveProgress();
			game.levelUnlocked[1] = false;
		});
		RecordStore store = RecordStore.openRecordStore("benbendatou", false);
		assertArrayEquals(new byte[] {1}, store.getRecord(1));
		store.closeRecordStore();
		toTitle();
		// Opening map select reads the saved record.
		press(FIVE);
		assertTrue(game.levelUnlocked[1]);
	}

	@Test
	public void imagePackGivesTheNamedImageOrNull() throws Exception {
		start();
		// The pack holds a leading int written as 0, a count byte, then for each entry a
		// name-length byte, the name in ISO-8859-1, a 4-byte length and the PNG bytes.
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB), "png", small);
		byte[][] images = {small.toByteArray(), Files.readAllBytes(Paths.get(MenuTest.class.getResource("/logo1.png").toURI()))};
		File pack = new File(new File(MenuTest.class.getResource("/").toURI()), "test.pack");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pack))) {
			out.writeInt(0);
			out.writeByte(2);
			for (int i = 0; i < 2; i++) {
				out.writeByte(4);
				out.write(("img" + i).getBytes("ISO-8859-1"));
				out.writeInt(images[i].length);
				out.write(images[i]);
			}
		}
		// Lookup goes by name: img1 is the logo, 16 wide, img0 the 1 by 2 image, and a name not in
		// the pack gives null.
		Image second = game.loadImageFromPack("img1", "/test.pack");
		assertEquals(16, second.getWidth());
		assertEquals(2, game.loadImageFromPack("img0", "/test.pack").getHeight());
		assertNull(game.loadImageFromPack("img2", "/test.pack"));
	}
}
