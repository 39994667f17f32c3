/*
 * Acts as the MIDlet entry point: the first startApp creates and starts the single GameScreen,
 * later starts resume it with showNotify, and pauseApp calls hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRSVE extends MIDlet {

	public static GloftRSVE instance = null;
	public static GameScreen game = null;

	public GloftRSVE() {
		instance = this;
	}

	@Override
	public final void startApp() {
		if (game == null) {
			game = new GameScreen();
			game.startGame();
		} else {
			game.showNotify();
		}
	}

	@Override
	public final void pauseApp() {
		game.hideNotify();
		this.notifyPaused();
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
		instance = null;
	}

}
