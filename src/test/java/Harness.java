import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMidlet in MicroEmulator's headless mode, once per JVM, and plays it as a player
 * does: keys in, then waits for the frames the game paints.
 */
public class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

	static GameCanvas game;
	/** Frames the emulator has finished painting. */
	static volatile int painted;
	/** The last painted screen, 240 wide, and every colour the middle of the screen has shown. */
	static volatile int[] screen;
	static final Set<Integer> centreColours = ConcurrentHashMap.newKeySet();

	static GameCanvas start() throws Exception {
		if (game == null) {
			Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "GameMidlet"}));
			host.setDaemon(true);
			host.start();
			waitFor(() -> GameCanvas.instance != null, 30000);
			game = GameCanvas.instance;
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
					.addDisplayRepaintListener(image -> {
						BufferedImage shown = (BufferedImage) ((J2SEMutableImage) image).getImage();
						screen = shown.getRGB(0, 0, 240, 320, null, 0, 240);
						centreColours.add(screen[160 * 240 + 120] & 0xFFFFFF);
						painted++;
					});
			waitFor(() -> game.state == GameCanvas.STATE_SPLASH, 30000);
		}
		return game;
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the game has painted n more frames, the first of them perhaps already begun. */
	static void frames(int n) {
		final int target = painted + n;
		waitFor(() -> painted >= target, 5000 + n * 500);
	}

	/** The key is held for exactly one frame: one step when walking, one action elsewhere. */
	static void press(int key) {
		final int[] mark = new int[1];
		between(() -> {
			game.keyPressed(key);
			mark[0] = painted;
		});
		waitFor(() -> painted > mark[0], 5000);
		between(() -> game.keyReleased(key));
		frames(1);
	}

	/** Presses the key until the condition holds, a few times at most. */
	static void pressUntil(int key, BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("no change", i < 6);
			press(key);
		}
	}

	/** Runs a set-up between two frames, on the thread that paints them. */
	static void between(Runnable setup) {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameMidlet.instance).callSerially(() -> {
			setup.run();
			done.countDown();
		});
		waitFor(() -> done.getCount() == 0, 5000);
	}

	/** The title menu on its first entry, as after the logos. */
	static void toTitle() throws Exception {
		start();
		between(() -> {
			game.state = GameCanvas.STATE_SPLASH;
			game.stateStep = 0;
			game.titleSelection = 0;
			game.buildStage = 1;
			game.keyAction = 8888;
		});
		frames(1);
	}

	/** From the title: Start, map n chosen in map select, the shop's start key; waits for the map. */
	static void playMap(int n) throws Exception {
		toTitle();
		press(FIVE);
		between(() -> {
			game.levelUnlocked[n - 1] = true;
			game.selectedIndex = n - 1;
		});
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		waitFor(() -> game.state == GameCanvas.STATE_GAME && game.stateStep == 0, 10000);
	}

	/** Stands the player on a tile and builds a tower there through the build menu, paid for. */
	static void build(int type, int x, int y) {
		between(() -> {
			game.playerTileX = (short) x;
			game.playerTileY = (short) y;
			game.startingCoins += 5000;
		});
		press(FIVE);
		pressUntil(LEFT, () -> game.menuCursor == 0);
		press(FIVE);
		pressUntil(DOWN, () -> game.towerChoice == type);
		press(FIVE);
		assertEquals(type, game.towerGrid[x][y][0]);
		between(() -> game.startingCoins -= 5000);
	}

	/** Takes every enemy of the wave off the map, as if all were killed. */
	static void clearWave() {
		between(() -> {
			for (int i = 0; i < 10; i++) {
				game.enemies[i][0] = 0;
			}
		});
	}

	/** Clears the wave, then waits out the curtain to the shop. */
	static void waveEnd() {
		clearWave();
		waitFor(() -> game.stateStep == 9 && game.wonTicks == 11, 10000);
		frames(1);
	}

	static int colourOf(String art) throws Exception {
		return ImageIO.read(Harness.class.getResource(art)).getRGB(0, 0) & 0xFFFFFF;
	}
}
