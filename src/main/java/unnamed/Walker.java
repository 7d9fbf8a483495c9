package unnamed;

/**
* walker/guard (enemy) actor
*/
public final class Walker extends Sprite {

	
	/**
	 * Shared by every Walker: each constructor call overwrites them, so all walkers use the last
	 * world and screen passed in.
	 */
	private static GameCanvas world;
	private static GameWorld screen;
	
	
	private boolean onScreen;
	
	
	public int type; // entity type
	private int direction; // faces L (1) or R (2)
	private int minX;
	private int maxX; // x-axis boundaries
	private int cooldown; // life
	private int pause; // time between directional changes
	
	
	/**
	* constructor
	*/
	public Walker(GameCanvas mainArg, GameWorld screenArg) {
		// The base constructor makes the sprite active and visible; the deactivate call below
		// undoes that, so a new walker stays idle until spawn.
		super(mainArg.hudImage); // game must reference valid <image> or spritesheet will not draw
		
		world = mainArg;
		screen = screenArg;
		
		
		deactivate();
		
	
	}//constructor
	
	
	/**
	* activates and positions enemy
	*/
	public final void spawn(int typeArg, int xArg, int yArg, int minXArg, int maxXArg, int directionArg) {
		image = world.hudImage;
		
		setPosition(xArg, yArg);
		setVelocity(0, 0);
		// Ticks to wait between frame steps: the frame advances only once frameTick exceeds this,
		// so roughly every sixth update.
		frameLimit = 5;
		
		onScreen = true;
		
		
		// type
		type = typeArg;
		direction = directionArg;
		
		minX = minXArg;
		maxX = maxXArg;
		
		
		// cooldown timer (life)
		cooldown = 1;
		
		pause = 0;
		
	
		
		// childish guard
		if (type == 5) {
			// Columns and rows are zero, so no animation cycles; the frame is picked only by
			// setting scrollX/scrollY directly.
			setFrames(0, 18, 0, 0);
			setSize(19, 14);
			
			cooldown = 3;
		}
		
		// pro guard
		else if (type == 6) {
			setFrames(76, 18, 0, 0);
			setSize(19, 14);
			
			cooldown = 2;
		}
		
		// chef
		else if (type == 7) {
			setFrames(0, 32, 0, 0);
			setSize(25, 18);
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
		else {
			onScreen = false;
			
			
			// Only dead walkers are removed off screen; a live one is kept and resumes when the
			// view returns.
			if (cooldown <= 0) {
				deactivate();
			}
			
		}//off screen
		
		
		
		// Off-screen walkers freeze: no movement, no collision and no parent update until back
		// within the margin.
		if (onScreen) {
		
		
			// guards and chef
			if (type >= 5 && type <= 7) {
				
				
				// moving
				if (cooldown > 0) {
				
				
					// pause on tile before continuing or turning around
					if (pause == 0) {
					
						// left
						if (direction == 1) {
							setVelocity(-2, 0);
							
							if (type == 5) {
								setFrames(0, 18, 0, 0);
							}
							else if (type == 6) {
								setFrames(76, 18, 0, 0);
								
								// faster when the range check hits
								if (screen.collider.check(50, -height / 2, x, y, width, height, minX, 0) == 2) {
									setVelocity(-3, 0);
								}
								
							}
							else if (type == 7) {
								setFrames(0, 32, 0, 0);
							}
							
							
						}
						
						// right
						else if (direction == 2) {
							setVelocity(2, 0);
							
							if (type == 5) {
								setFrames(19, 18, 0, 0);
							}
							else if (type == 6) {
								setFrames(95, 18, 0, 0);
								
								// faster when the range check hits
								if (screen.collider.check(50, -height / 2, x, y, width, height, 0, maxX) == 1) {
									setVelocity(3, 0);
								}
								
							}
							else if (type == 7) {
								setFrames(25, 32, 0, 0);
							}
							
							
						}
						
						
					}
					
					// tile pause timer
					else {
						// While pause counts down, velocity from the last branch is kept, so a
						// stopped chef stays stopped and a struck guard keeps its knockback speed.
						pause--;
						
					}
					
				
					// contact damage
					if (screen.collider.check(type, x, y, width, height) == 3) {
						// Touching the player kills the walker outright by zeroing life, whatever
						// hits it had left.
						screen.collider.apply(100, 0, 0, 0);
						cooldown = 0;
						
					}
					// struck
					else if (screen.collider.check(type, x, y, width, height) == 4 && (type == 5 || type == 6)) {
						
						
						// randomize direction and switch to idle sprite
						int random = world.randomInt(0, 2);
						// Set to 5 on every strike; the cooldown decrement below depends on this
						// still being 5.
						pause = 5;
						
						
						// left
						if (random == 1) {
							direction = 1;
						}
						
						// right
						else if (random == 2) {
							direction = 2; 
						}
						
						// idle
						else {
							// Result 0 keeps the current direction but stops movement for the
							// pause.
							setVelocity(0, 0);
						}
						
					
						// sprite: left
						if (direction == 1) {
						
							// re-initiate movement
							if (random != 0) {
								setVelocity(-3, 0);
							}
							
							if (type == 5) {
								setFrames(38, 18, 0, 0);
							}
							else if (type == 6) {
								setFrames(114, 18, 0, 0);
							}
						
						}
						
						// sprite: right
						else if (direction == 2) {
							
							// re-initiate movement
							if (random != 0) {
								setVelocity(3, 0);
							}
							
							if (type == 5) {
								setFrames(57, 18, 0, 0);
							}
							else if (type == 6) {
								setFrames(133, 18, 0, 0);
							}
							
							
						}
						
						
						screen.collider.apply(type, 0, 0, 0);
						
						// cooldown (life)
						if (pause == 5) {
							// Always true here since pause was just set to 5, so every strike
							// costs one life point.
							cooldown--;
						}
						
						if (world.settings[6] != 0) {world.playSound(0, 1);}
					
						
					}
					
					
					// tile patrol
					if (direction == 1) {
						// Patrol bounds are checked against the next position, so the walker turns
						// before crossing minX or maxX.
						if (x + velocityX <= minX) {
							direction = 2;
					
							
							// Only the chef stops for 30 ticks at an edge; guards turn around
							// without pausing.
							if (velocityX < 0 && type == 7) {
								setVelocity(0, 0);
								pause = 30;
							}
							
							
						}
						
					}
					else if (direction == 2) {
						if (x + width + velocityX >= maxX) {
							direction = 1;
						
							
							if (velocityX > 0 && type == 7) {
								setVelocity(0, 0);
								pause = 30;
							}
							
						}
						
					}
					
					
				}
				
				// death (life)
				else {
					
					
					// Deactivating before spawning effects still leaves x, y, width and height
					// readable for them.
					deactivate();
					screen.addEffect(12, x, y, width, height, 0);
					
					
					
					// loot drop: extra life chance depends on current lives
					int randomSpread;
					
					// Fewer lives means better odds: 1 in 11 with one life, 1 in 26 with two, 1 in
					// 51 otherwise, assuming randomInt is inclusive of both ends.
					if (world.lives == 1) {
						randomSpread = world.randomInt(0, 10);
					}
					else if (world.lives == 2) {
						randomSpread = world.randomInt(0, 25);
					}
					else {
						randomSpread = world.randomInt(0, 50);
					}
					
					
					// extra life between two point sacks
					if (randomSpread == 0) {
						
						// The last argument sets each drop's horizontal velocity, so the three
						// drops spread left, straight and right.
						screen.addEffect(11, x, y, width, height, -2);
						screen.addEffect(10, x, y, width, height, 0);
						screen.addEffect(11, x, y, width, height, 2);
						
					}
					
					// three point sacks
					else {
					
						screen.addEffect(11, x, y, width, height, -2);
						screen.addEffect(11, x, y, width, height, 0);
						screen.addEffect(11, x, y, width, height, 2);
						
					}
					
					
					
					
				}
				
				
			}//guards, chef
			
			
			
			
			
			
			
			
			// visibility
			
			if (active) {
				// Visibility uses the exact view with no margin, unlike the 32/16 pixel margin
				// used for updating.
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
	
	
}//Walker
