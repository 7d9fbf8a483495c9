package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* sprite class
*/
public abstract class Sprite {

	/**
	 * Sprites start active and visible; subclasses call deactivate in their constructors to hold
	 * them until spawned.
	 */
	public boolean active, visible;
	
	public Image image;
	
	public int x, y, scrollX, columns, startX, scrollY, rows, startY, velocityX, velocityY, width, height, stepX, stepY, frameTick, frameLimit;
	
	
	/**
	* constructor
	*/
	public Sprite(Image arg) {
		image = arg;
	
		active = true;
		visible = true;
		
		// main image position, movement, frame selection
		x = 0;
		y = 0;
		
		scrollX = 0; // reference every time images are drawn
		columns = 0;
		startX = 0;
		
		scrollY = 0; // reference every time images are drawn
		rows = 0;
		startY = 0;
		
		velocityX = 0;
		velocityY = 0;
		
		width = 0;
		height = 0;
		
		stepX = 0;
		stepY = 0; // frame selection interval
		
		frameTick = 0; // increment every frame of elapsed time
		frameLimit = 0; // ticks to wait before the next animation frame
	
		
	}//constructor
	
	
	/**
	* updates entity
	*/
	public void update() {
		if (active) {
		
		
			// velocity is simple positional addition 
			x += velocityX;
			y += velocityY;

			// timer
			if (frameTick > frameLimit) {
				frameTick = 0;
					
					
				// scroll over image at <step> intervals
				if (columns > 0) {
					scrollX = scrollX + stepX;
				}
					
				if (rows > 0) {
					scrollY = scrollY + stepY;
				}
					
					
				// step default
				stepX = width;
				stepY = height;
					
					
			}//trigger animation
				
			else {
				frameTick++;
				
			}
			
			
			// frame selection rolls over, resets
			if (scrollX > startX + width * (columns - 1)) {
				scrollX = startX;
			}
			
			if (scrollY > startY + height * (rows - 1)) {
				scrollY = startY;
			}
			
			
		}//active entity
        
        
    }//update
	
	
	/**
	* draws entity
	*/
	public final void paint(Graphics g) {
	
	
		// draws a viewport in image
		if (visible && image != null) {
			// Clipping to the sprite box shows only one frame of the sheet, drawn shifted by the
			// scroll offsets.
			g.setClip(x, y, width, height);
			g.drawImage(image, x - scrollX, y - scrollY, 0);
			
		}
		
		
	}//paint
	
	
	/**
	* deactivates entity
	*/
	public final void deactivate() {
		
		// reset motion / frame selection
		stepX = 0;
		stepY = 0;
	
		active = false;
		visible = false;
		
		
	}//deactivate
	
	
	/**
	* activates entity
	*/
	public final void activate() {
	
		active = true;
		visible = true;
		
		
	}//activate
	
	
	/**
	* position (x, y) of image
	*/
	public final void setPosition(int xArg, int yArg) {
		x = xArg;
		y = yArg;
		
		
	}//setPosition
	
	
	/**
	* frames (x, y) of image
	*/
	public final void setFrames(int scrollXArg, int scrollYArg, int columnsArg, int rowsArg) {
	
	
		// scroll
		scrollX = scrollXArg;
		columns = columnsArg;
		// Start values are the wrap-around point for the frame rollover in update.
		startX = scrollXArg;
		
		scrollY = scrollYArg;
		rows = rowsArg;
		startY = scrollYArg;
	
	
	}//setFrames
	
	
	/**
	* velocity of image
	*/
	public final void setVelocity(int velocityXArg, int velocityYArg) {
		velocityX = velocityXArg;
		velocityY = velocityYArg;
		
		
	}//setVelocity
	
	
	/**
	* size (pixels) of image
	*/
	public final void setSize(int widthArg, int heightArg) {
		width = widthArg;
		height = heightArg;
		
		
	}//setSize
	

}//Sprite
