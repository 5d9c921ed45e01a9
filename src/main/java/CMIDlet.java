import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one menu screen, shown on the display and driven by its own thread.
 */
public final class CMIDlet extends MIDlet {

	private WormsFortsMenu screen;

	protected void startApp() {
		// The screen is kept across pause and resume, so the battle state survives a pause.
		if (this.screen == null) {
			this.screen = new WormsFortsMenu(this);
		}
		Display.getDisplay(this).setCurrent(this.screen);
		this.screen.startThread();
	}

	protected void pauseApp() {
		// Only reached after startApp, so the screen is set.
		this.screen.stopThread();
	}

	protected void destroyApp(boolean unconditional) {
		if (this.screen != null) {
			this.screen.stopThread();
		}
	}

	public void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
