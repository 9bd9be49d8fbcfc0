/*
 * Shows a splash picture full screen: showSplash creates the shared 128 by 160 buffer in Game on
 * its first call, clears it to white and draws the picture chosen by lang at its centre, and paint
 * copies that buffer once it exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	byte lang = 0;
	boolean initialized = false;

	public SplashCanvas(man2 midlet) {
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		// Nothing is drawn until showSplash has created the buffer.
		if (initialized) {
			g.drawImage(Game.screenImages[0], 0, 0, 0);
		}
	}
	final void showSplash() {
		if (!initialized) {
			initialized = true;
			Game.screenImages[0] = Image.createImage(128, 160);
			Game.screenGraphics[0] = Game.screenImages[0].getGraphics();
		}
		try {
			Game.screenGraphics[0].setColor(0x00ffffff);
			Game.screenGraphics[0].fillRect(0, 0, 128, 160);
			Game.screenGraphics[0].drawImage(
			Image.createImage(new StringBuffer().append("/l").append(lang).toString()),
			64, 80,
			Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
		}
		repaint();
	}
}
