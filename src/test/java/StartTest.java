import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet starts in the host, shows both logos and then the title menu; Quit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Harness {
	@Test
	public void startShowsBothLogosThenTheTitle() throws Exception {
		start();
		assertEquals(0, game.stateStep);
		assertTrue(centreColours.contains(colourOf("/logo1.png")));
		assertTrue(centreColours.contains(colourOf("/logo2.png")));
	}

	@Test
	public void titleQuitEndsTheMidlet() throws Exception {
		toTitle();
		press(LEFT);
		assertEquals(3, game.titleSelection);
		press(FIRE);
		waitFor(() -> !GameCanvas.running, 5000);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);
	}
}
