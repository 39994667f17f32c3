/*
 * Boots the game in a headless emulator and checks its lifecycle by sampling GameScreen.frameCount
 * across sleeps: frames advance while running, stop after pauseApp, advance again after startApp,
 * and stay still once destroyApp has cleared GloftRSVE.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LifecycleTest {

	/**
	 * Reads the shared static counter before and after the sleep, so zero means no frame finished
	 * in that window.
	 */
	private static int framesIn(int millis) throws InterruptedException {
		int start = GameScreen.frameCount;
		Thread.sleep(millis);
		return GameScreen.frameCount - start;
	}

	@Test
	public void emulatorStartsPausesResumesAndEnds() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftRSVE"});
		try {
			assertNotNull(GloftRSVE.game);
			assertEquals(0, Minion.leader.id);
			assertTrue(framesIn(500) > 0);
			assertSame(GloftRSVE.game, Display.getDisplay(GloftRSVE.instance).getCurrent());

			GloftRSVE.instance.pauseApp();
			// This wait lets a frame already under way finish before counting starts.
			Thread.sleep(200);
			assertEquals(0, framesIn(300));
			GloftRSVE.instance.startApp();
			assertTrue(framesIn(500) > 0);
		} finally {
			// In finally, so the emulator is shut down even when an assertion fails.
			GloftRSVE.instance.destroyApp(true);
		}
		assertNull(GloftRSVE.instance);
		Thread.sleep(200);
		assertEquals(0, framesIn(300));
	}
}
