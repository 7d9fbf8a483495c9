package unnamed;

/**
* patroller (hazards) actor
*/
public final class Patroller extends Sprite {

	
	/**
	 * Shared by every Patroller; the last constructor call sets them for all.
	 */
	private static GameCanvas world;
	private static GameWorld screen;
	
	
	private boolean onScreen;
	
	
	public int type; // entity type
	private int direction; // faces L (1) R (2) or U (3) D (4)
	private int minBound;
	private int maxBound; // patrol limit in map
	private int timer; // time between directional changes
	
	
	/**
	* constructor
	*/
	public Patroller(GameCanvas mainArg, GameWorld screenArg) {
		super(mainArg.hudImage); // game must reference valid <image> or spritesheet will not draw
		
		world = mainArg;
		screen = screenArg;
		
		
		deactivate();
		
	
	}//constructor
	
	
	/**
	* activates and positions enemy
	*/
	public final void spawn(int typeArg, int xArg, int yArg, int minBoundArg, int maxBoundArg, int directionArg) {
		image = world.hudImage;
		
		setPosition(xArg, yArg);
		setVelocity(0, 0);
		// Zero means the frame would advance every second update, but columns and rows are zero
		// here so nothing cycles.
		frameLimit = 0;

		onScreen = true;
		
		
		// type
		type = typeArg;
		direction = directionArg;
		
		minBound = minBoundArg;
		maxBound = maxBoundArg;
		
		
		timer = 0;
		
		
	
		// vacuum bot (i)
		if (type == 1) {
			setFrames(184, 40, 0, 0);
			setSize(28, 10);
		}
		
		
		
		// activate
		activate();
		
		
	}//spawn
	
	
	/**
	* enemy updating
	*/
	public final void update() {
		
		
		
		// check if spawn is within view
		if (x + width > world.mapOffsetX - 32 && x < world.mapOffsetX + world.viewWidth + 32 && y + height > world.mapOffsetY - 16 && y < world.mapOffsetY + world.viewHeight + 16) {
			onScreen = true;
		}
		else if (type != 1) { // type 1 keeps updating off screen
			onScreen = false;
		}
		
		
		if (onScreen) {
		
		
			// enemies
			if (type == 1) {
				
				
				timer++;
				
				
				// idle before movement
				if (timer < 40) {
					setVelocity(0, 0);
				}
				
				
				// left - right
				else if (direction == 1) {
							
					setVelocity(-2, 0);
					
					// reverse at patrol bound
					if (x + velocityX <= minBound) {
						
						timer = 0;
						
						direction = 2;
						
					}	
					
							
				}//left
				else if (direction == 2) {
							
					setVelocity(2, 0);
					
					// reverse at patrol bound
					if (x + width + velocityX >= maxBound) {
						
						timer = 0;
						
						direction = 1;
						
					}
					
							
				}//right
				// up - down
				else if (direction == 3) {
							
					setVelocity(0, -2);
					
					// reverse at patrol bound
					if (y + velocityY <= minBound) {
						
						timer = 0;
						
						direction = 4;
						
					}
					
							
				}//up
				else if (direction == 4) {
							
					setVelocity(0, 2);
					
					// reverse at patrol bound
					if (y + height + velocityY >= maxBound) {
						
						timer = 0;
						
						direction = 3;
						
					}
					
							
				}//down
			
				
				// contact damage
				if (screen.collider.check(type, x, y, width, height) == 1) {
					// Passes the current velocity on so the collider can push the player along
					// with the bot.
					screen.collider.apply(type, y, velocityX, velocityY);
				}
				
				
			}//enemies
			
			
			
			
			
			
			
			
			// visibility
			
			if (active) {
				if (x + width >= world.mapOffsetX + 1 && x <= world.mapOffsetX + world.viewWidth && y + height >= world.mapOffsetY + 1 && y <= world.mapOffsetY + world.viewHeight) {
					visible = true;
				}
				else {
					visible = false;
				}
				
			}//entity has been activated
			
			
		
			
			
			
			
			// update parent
			super.update();
			
			
		}//on screen
		
		
	}//update
	
	
}//Patroller
