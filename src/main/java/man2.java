import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class man2 extends MIDlet {
	Game game;

	protected void startApp() {
		SplashCanvas splash = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(splash);
		splash.showSplash();
		// Loading replaces the buffer that the splash drew into, so the splash is painted first.
		splash.serviceRepaints();
		game = new Game();
		game.midlet = this;
		new ResourceLoader(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
