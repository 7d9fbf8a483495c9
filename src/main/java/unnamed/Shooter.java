package unnamed;

/**
* shooter (enemy) actor
*/
public final class Shooter extends Sprite {

	
	/**
	 * Shared by every Shooter; each constructor call overwrites them.
	 */
	private static GameCanvas world;
	private static GameWorld screen;
	
	
	private boolean onScreen;
	
	
	public int type; // entity type
	private int direction; // faces L (1) or R (2)
	private int targetX;
	private int targetY; // initial coordinates are the "target" to return to on state reset
	private int cooldown; // life
	private int phase; // intangible time after AI attack before respawning
	
	
	/**
	* constructor
	*/
	public Shooter(GameCanvas mainArg, GameWorld screenArg) {
		super(mainArg.hudImage); // game must reference valid <image> or spritesheet will not draw
		
		world = mainArg;
		screen = screenArg;
		
		
		deactivate();
		
	
	}//constructor
	
	
	/**
	* activates and positions enemy
	*/
	public final void spawn(int typeArg, int xArg, int yArg, int targetXArg, int targetYArg, int directionArg) {
		image = world.hudImage;
		
		setPosition(xArg, yArg);
		setVelocity(0, 0);
		frameLimit = 5;
		
		onScreen = true;
		
		
		// type
		type = typeArg;
		direction = directionArg;
		
		targetX = targetXArg;
		targetY = targetYArg;
		
		
		// cooldown timer (life)
		cooldown = 1;
		
		phase = 0;
		
	
		// barrel (static)
		if (type == 2) {
			setFrames(191, 15, 0, 0);
			setSize(12, 9);
		}
		
		// porthole
		else if (type == 3) {
			setFrames(152, 28, 0, 0);
			setSize(10, 4);
			
			// Porthole and sewer always reset to their spawn point, so the given target arguments
			// are ignored.
			targetX = xArg; // coordinates are what it rests on, targeting not needed
			targetY = yArg;
			
		}
		// sewer
		else if (type == 4) {
			setFrames(152, 18, 0, 0);
			setSize(4, 10);
			
			targetX = xArg; // coordinates are what it rests on, targeting not needed
			targetY = yArg;
			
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
		else if (type != 3 && type != 4) { // ambush
			onScreen = false;
			
			
			if (cooldown <= 0) {
				deactivate();
			}
			
		}//off screen
		
		
		
		if (onScreen) {
		
		
			// cannon (static)
			if (type == 2) {
				
				
				// attacked
				if (cooldown > 0) {
				
					
					// alert frame when the player is in range
					if (screen.collider.check(30, 36, x, y, width, height, 0, x + 30) == 1 || screen.collider.check(30, 36, x, y, width, height, x - 30, 0) == 2 || screen.collider.check(10, 36, x, y, width, height, y - 36, 0) == 4) {
						setFrames(191, 24, 0, 0);
					}
					// idle frame
					else {
						setFrames(191, 15, 0, 0);
					}
					
					
					// contact damage
					if (screen.collider.check(type, x, y, width, height) == 2) {
						screen.collider.apply(100, 0, 0, 0);
						// Touching the player destroys the barrel, which explodes on the next
						// update.
						cooldown = 0;
						
					}
					
					
				}
				
				// death (life)
				else {
					
					
					deactivate();
					screen.addEffect(12, x, y, width, height, 0);
					
					
				}
				
				
			}//cannon
			// porthole and sewer (static, despawns and relocates when off screen)
			if (type == 3 || type == 4) {
				
				
				// attacked
				if (cooldown > 0) {
				
					
					// left
					if (type == 3) {
						
						
						// left
						if (direction == 1) {
							setVelocity(-2, 0);
						}
						// right
						else if (direction == 2) {
							setVelocity(2, 0);
						}
						
						
					}
					// down
					else if (type == 4) {
						
						setVelocity(0, 2);
						
					}
					
					
					
					// terminate missile on tile
					if (type == 3 && direction == 1 && world.tileType(x + velocityX, y + height / 2) != 0 || type == 3 && direction == 2 && world.tileType(x + width + velocityX, y + height / 2) != 0 || type == 4 && world.tileType(x + width / 2, y + height + velocityY) != 0) {
						
						phase = 0;
						cooldown = 0;
						
						
					}
					
					
					// contact damage
					if (screen.collider.check(type, x, y, width, height) == 2) {
						
						screen.collider.apply(100, 0, 0, 0);
						phase = 0;
						cooldown = 0;
						
					}
					
					
				}
				
				// respawn (life)
				else {
					
					
					// effect: initiate
					if (phase == 0) {
						
						screen.addEffect(12, x, y, width, height, 0);
						
						// Hidden during the wait; the visibility block will not show it again
						// while it sits at its target.
						visible = false;
						
						setPosition(targetX, targetY);
						setVelocity(0, 0);
						
						phase = 1;
						
					}
					
					
					// timer: earlier numbers are the on-screen freeze phase
					if (phase >= 1) {
						phase++;
					}
					
					
					// effect: finalize (reset state)
					if (phase > 80) {
						
						visible = true;
						
						cooldown = 1;
						phase = 0;
						
					}
					
					
				}//respawn
				
				
			}//porthole, sewer
			
			
			
			
			
			
			
			// visibility
			
			if (active) {
				if (x + width >= world.mapOffsetX + 1 && x <= world.mapOffsetX + world.viewWidth && y + height >= world.mapOffsetY + 1 && y <= world.mapOffsetY + world.viewHeight) {
					
					// variable position management
					if ((type != 3 && type != 4) || (type == 3 && x != targetX) || (type == 4 && y != targetY)) {
						visible = true;
					}
					
				}
				else {
					visible = false;
				}
				
			}//entity has been activated
			
			
		
			
			
			
			
			// update parent
			super.update();
			
			
		}//on screen
		
		
	}//update
	
	
}//Shooter
