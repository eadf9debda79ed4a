/*
 * Checks the English start: loading, splash and title screens in order, and the pound key on the
 * title handing the manifest's purchase URL to platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start(0);
	}

	@Test
	public void startPassesLoadingAndSplashToTheTitle() {
		// screens is static and grows with every start in the JVM, so only its end is checked.
		assertTrue(Game.screens.toString(), Game.screens.toString().endsWith("581"));
		assertEquals("Clear the maze!", Game.canvas.text.introText);
	}

	@Test
	public void poundOnTheTitleHandsThePurchaseUrlToThePlatform() throws Exception {
		Game.key(Canvas.KEY_POUND);
		assertEquals(Game.manifest("NAMCO-PURCHASE-URL"), Game.purchaseRequest);
		Game.frames(2);
		assertEquals(1, PacmanCanvas.vars[3]);
	}
}
