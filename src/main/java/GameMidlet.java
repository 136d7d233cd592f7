import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the first start makes the one GameCanvas and shows it, and a start after a
 * pause shows the same one again.
 */
public class GameMidlet 
extends MIDlet 
{
	public static GameMidlet instance = null;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (GameCanvas.instance == null) {
			new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	protected void pauseApp() {
	}

	/**
	 * Called by the game loop when Quit clears running; the MIDlet then ends.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
