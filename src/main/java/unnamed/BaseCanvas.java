package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
* base canvas: screen size, region drawing and sounds
*/
public abstract class BaseCanvas extends javax.microedition.lcdui.game.GameCanvas {

	public int screenWidth, screenHeight;
	
	public boolean doubleBuffered;
	
	// 0 hit, 1 pickup, 2 target jump
	private javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[3];
	
	
	/**
	* constructor
	*/
	public BaseCanvas() {
		// Passing false keeps keyPressed and keyReleased called; true would leave only
		// getKeyStates polling.
		super(false); // key events on
		
		setFullScreenMode(true);
		
		// Read after full screen mode is set, since that changes the canvas size.
		screenWidth = getWidth();
		screenHeight = getHeight();
		doubleBuffered = isDoubleBuffered();
		
		
	}//constructor
	
	
	/**
	* keeps the size in step with the canvas, once a frame
	*/
	public final void beginFrame() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		
	}//beginFrame
	
	
	/**
	* draws the width x height part of image at (srcX, srcY) at (x, y)
	*/
	public final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
		// Example: srcX 16 and x 100 draw the image at 84, so source column 16 lands at 100. The
		// clip stays set after return.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		
		
	}//drawImageRegion
	
	
	/**
	* draws the whole image at (x, y) inside the clip rectangle
	*/
	public final void copyImageRegion(Graphics g, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		
		
	}//copyImageRegion
	
	
	/**
	* creates one player per sound
	*/
	public final void initResources() {
		for (int i = 0; i < sounds.length; i++) {
			try {
				// Slot i loads sonido(i + 1); a sound that fails stays null and the rest still
				// load.
				InputStream in = getClass().getResourceAsStream("/x/g/sonido" + (i + 1) + ".wav");
				sounds[i] = Manager.createPlayer(in, "audio/x-wav");
				sounds[i].realize();
				sounds[i].prefetch();
			} catch (Exception e) {
				System.out.println(e + " sonido" + (i + 1) + ".wav");
			}
		}
		
		
	}//initResources
	
	
	/**
	* plays a sound loops times
	*/
	public final void playSound(int sound, int loops) {
		try {
			// Stopping and rewinding restarts a sound already playing; a null slot throws and is
			// only printed.
			sounds[sound].stop();
			sounds[sound].setMediaTime(0);
			sounds[sound].setLoopCount(loops);
			sounds[sound].start();
		} catch (Exception e) {
			System.out.println(e);
		}
		
		
	}//playSound
	
	
}//BaseCanvas
