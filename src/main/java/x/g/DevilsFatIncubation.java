package x.g;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
* the MIDlet: shows the game canvas and starts its loop
*/
public final class DevilsFatIncubation extends MIDlet {

	private GameCanvas canvas;


	public final void startApp() {
		// the phone calls startApp again on resume; the canvas is created once
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(canvas);
		// Runs on every startApp, resume included, not only on the first start.
		canvas.startGame();
		
		
	}//startApp


	public final void pauseApp() {
	}


	public final void destroyApp(boolean unconditional) {
	}


}//DevilsFatIncubation
