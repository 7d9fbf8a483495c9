package unnamed;

/**
* pickup (objects) actor
*/
public final class Pickup extends Sprite {

	
	private static GameCanvas world;
	private static GameWorld screen;
	
	
	private boolean onScreen;
	
	
	public int type; // entity type
	/**
	 * Also used as the velocity, effect number or score value, depending on type at spawn.
	 */
	public int points; // score value handed on to the next effect on despawn
	private int alive; // progress for effects and despawn (can be temporary or collectible)
	private int animTick; // progress for on-map oscillation
	private int pathIndex; // collectible path array value tracker
	
	
	/**
	* constructor
	*/
	public Pickup(GameCanvas mainArg, GameWorld screenArg) {
		// The base constructor leaves the sprite active; deactivate keeps new pickups idle until
		// spawn.
		super(mainArg.hudImage); // game must reference valid <image> or spritesheet will not draw
		
		world = mainArg;
		screen = screenArg;
		
		
		deactivate();
		
		
	}//constructor
	
	
	/**
	* activates and positions actor
	*/
	public final void spawn(int typeArg, int xArg, int yArg, int widthArg, int heightArg, int pointsArg) {
		image = world.hudImage;
		
		setPosition(xArg, yArg);
		setVelocity(0, 0);
		frameLimit = 5;
		
		onScreen = true;
		
		
		// type
		type = typeArg;
		
		// progressive spawn, etc
		alive = 1;
		animTick = 0;
		pathIndex = 0;
		points = 0;
		
		
	
		// life in a can (temporary)
		if (type == 8) {
			setFrames(180, 18, 0, 0);
			setSize(11, 15);
		}
		// key (temporary)
		else if (type == 9) {
			setFrames(171, 41, 0, 0);
			setSize(13, 9);
		}
		// extra life (collectible)
		else if (type == 10) {
			setFrames(166, 18, 0, 0);
			
			// For collectibles the last spawn argument is the horizontal speed, not a score.
			setVelocity(pointsArg, 0); // initial direction
			
			setSize(14, 14);
			
		}
		// point sack (collectible)
		else if (type == 11) {
			setFrames(156, 18, 0, 0);
			
			setVelocity(pointsArg, 0); // initial direction
			
			setSize(10, 9);
			
		}
		// effects
		else if (type == 12) {
			points = pointsArg; // effect number
			
			setFrames(50, 32, 2, 0);
			setSize(19, 18);
			
		}
		// points text
		else if (type == 13) {
			points = pointsArg; // score as value
			
			setVelocity(0, -1);
			
			// Width grows by 7 pixels per digit: 6 for one digit, 13 for two, up to 27 for four.
			if (points <= 9) { // 1
				setSize(6, 7);
			}
			else if (points >= 10 && points <= 99) { // 10, 99
				setSize(13, 7);
			}
			else if (points >= 100 && points <= 999) { // 100, 999
				setSize(20, 7);
			}
			else { // 1000, 9999
				setSize(27, 7);
			}
			
		}
		
		
		// centering
		if (type >= 10 && type <= 13) {
			
			if (widthArg > 0) {
				if (width > widthArg) {
					x = x - (width / 2 - widthArg / 2);
				}
				else if (width < widthArg) {
					x = x + (widthArg / 2 - width / 2);
				}
			}
			
			
			if (heightArg > 0) {
				if (height > heightArg) {
					y = y - (height / 2 - heightArg / 2);
				}
				else if (height < heightArg) {
					y = y + (heightArg / 2 - height / 2);
				}
			}
			
			
		}//adjust center
		
		
		
		// activate
		activate();
		
		
	}//spawn
	
	
	/**
	* actor updating
	*/
	public final void update() {
		
		
		
		// check if spawn is within view
		if (x + width > world.mapOffsetX - 32 && x < world.mapOffsetX + world.viewWidth + 32 && y + height > world.mapOffsetY - 16 && y < world.mapOffsetY + world.viewHeight + 16) {
			onScreen = true;
		}
		else if (type != 10 && type != 11) { // can go off screen, path is limited in length for free falling
			onScreen = false;
			
			
			if (alive <= 0) {
				deactivate();
			}
			
		}//off screen
		
		
		
		if (onScreen) {
		
		
			// objects and currencies
			if (type >= 8 && type <= 11) {
				
				
				// idle
				if (alive > 0) {
					
					
					// idle oscillation
					if (type >= 8 && type <= 9) {
						
						
						// oscillation timer (3 pixels)
						animTick++;
						
						// Cycles 1 to 6: three ticks up a pixel, three down, so the item bobs
						// within 3 pixels of its spawn height.
						if (animTick > 6) {animTick = 1;}
						
						// up
						if (animTick >= 1 && animTick <= 3) {
							
							setPosition(x, y - 1);
							
						}
						
						// down
						else if (animTick >= 4 && animTick <= 6) {
							
							setPosition(x, y + 1);
							
						}
						
						
					}//oscillation
					
					
					// currencies: free fall along the path
					if (type >= 10 && type <= 11 && pathIndex < screen.path.length) {
						
						setVelocity(velocityX, screen.path[pathIndex]);
						
						pathIndex++;
						
					}
					
					// player contact
					else if ((screen.collider.check(type, x, y, width, height) == 2)) {
						
						if (world.settings[6] != 0) {world.playSound(1, 1);}
						alive = 0;
						
						
					}
					
					
					// currencies: tiles and despawn
					if (type == 10 || type == 11) {
						
						//tile: walls
						if (world.tileType(x + velocityX, y + height / 2) == 4 || world.tileType(x + velocityX, y + height / 2) == 2 || world.tileType(x + width + velocityX, y + height / 2) == 4 || world.tileType(x + width + velocityX, y + height / 2) == 2) {
							
							velocityX = -velocityX;
							
						}
						// tile: ground
						if (pathIndex >= screen.path.length / 2 + 2 && world.tileType(x + width / 2, y + height) != 0 && world.tileType(x + width / 2, y + (height - 4)) == 0 || world.tileType(x + width / 2, y + height) != 0 && world.tileType(x + width / 2, y + (height - 4)) == 2) {
							
							setVelocity(0, 0);
							
							y--; // just off tile edge
							// Ending the path stops the fall and enables player contact checks.
							pathIndex = screen.path.length;
							
						}
						
						
						// despawn after 150 ticks
						if (animTick < 150) {
							animTick++;
						}
						else {
							
							deactivate();
							screen.addEffect(12, x, y, width, height, 0);
							
						}
						
						
					}//currencies
					
					
					
				}//idle
				
				// collected
				else {
					
					
					deactivate();
					
					
					
					// temporary items
					if (type == 8) {
						
						world.ammo--;
						world.bonusType--;
						
						points = 900; // setup for effect number
						
					}
					else if (type == 9) {
						
						world.keys++;
						points = 500; // setup for effect number
						
					}
					// currencies (points value)
					else if (type == 10) {
						
						world.lives++;
						points = 100; // setup for effect number
						
					}
					else if (type == 11) {
						
						
						// Assuming randomInt is inclusive, this gives 11 values and 1000 to 2000
						// points in steps of 100.
						int random = world.randomInt(0, 10);
						
						switch (random) {
							
							case (0):
								points = 1000;
							break;
							
							case (1):
								points = 1100;
							break;
							
							case (2):
								points = 1200;
							break;
							
							case (3):
								points = 1300;
							break;
							
							case (4):
								points = 1400;
							break;
							
							case (5):
								points = 1500;
							break;
							
							case (6):
								points = 1600;
							break;
							
							case (7):
								points = 1700;
							break;
							
							case (8):
								points = 1800;
							break;
							
							case (9):
								points = 1900;
							break;
							
							case (10):
								points = 2000;
							break;
							
							
						}
						
						
						
					}
					
					
					// The explosion carries the points and hands them on as floating score text
					// when it ends.
					screen.addEffect(12, x, y, width, height, points);
					
					
					
				}
				
				
			}//items, currencies
			// effect: explosion
			else if (type == 12) {
				
				
				// animation count
				if (alive > 0) {
				
					
					// any rate animation loop limit
					if (scrollX >= startX + width * (columns - 1) && frameTick >= frameLimit) {
						alive = 0;
					}
					
					
				}//active
				
				else {
					
					
					deactivate();
				
				
					// pass effect number to points
					if (points > 0) {
						screen.addEffect(13, x, y, width, height, points);
					}
					
					
				}
				
				
				
				
			}//explosion
			// effect: points text
			else if (type == 13) {
				
				
				// animation count
				alive++;
				
				
				// award score on spawn
				if (alive == 2) {
					world.score = world.score + points;
				}
				
				
				// despawning
				else if (alive > 20) {
					deactivate();
				}
				
				
				
			}//points text
			
			
			
			
			
			
			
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
	
	
}//Pickup
