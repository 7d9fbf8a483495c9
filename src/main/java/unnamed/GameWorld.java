package unnamed;

import javax.microedition.lcdui.Graphics;

/**
* the running level's world: the player, the sprite pools and the input state
*/
public final class GameWorld {

	
	/**
	 * Static, so a new GameWorld replaces the world and player that every static method uses, and
	 * refills the pools with new sprites.
	 */
	private static GameCanvas world;
	
	
	public static Player player;
	public Player collider; // the same player, as the sprites test against it
	
	
	/**
	 * Fixed pool sizes: an add that finds no inactive slot spawns nothing.
	 */
	private static Walker[] walkers = new Walker[8];
	private static Shooter[] shooters = new Shooter[8];
	private static Patroller[] patrollers = new Patroller[4];
	private static Pickup[] pickups = new Pickup[24];
	private static Spawner[] spawners = new Spawner[4];
	
	
	/**
	 * Vertical speeds, one per tick, of a dropped collectible: up, then down, summing to zero
	 * like the player's jump arcs.
	 */
	public int path[] = {-4, -3, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 3, 4};
	
	
	private boolean[] held = new boolean[5]; // left, right, up, down, fire
	
	public int stickX; // -1 left, 1 right
	public int moveX; // walking speed
	public int fire; // jump
	public int left;
	public int right; // jump to a side
	public int duck; // 1 pressed, 2 used, 0 released
	public int attack; // up held
	
	
	/**
	* constructor
	*/
	public GameWorld(GameCanvas mainArg) {
		world = mainArg;
		
		player = new Player(mainArg, this);
		collider = player;
		
		for (int i = 0; i < walkers.length; i++) {walkers[i] = new Walker(mainArg, this);}
		for (int i = 0; i < shooters.length; i++) {shooters[i] = new Shooter(mainArg, this);}
		for (int i = 0; i < patrollers.length; i++) {patrollers[i] = new Patroller(mainArg, this);}
		for (int i = 0; i < pickups.length; i++) {pickups[i] = new Pickup(mainArg, this);}
		for (int i = 0; i < spawners.length; i++) {spawners[i] = new Spawner(mainArg, this);}
		
		
	}//constructor
	
	
	/**
	* spawns a free effect or collectible
	*/
	public final void addEffect(int type, int x, int y, int width, int height, int value) {
		// Effects share the pickup pool; width, height and value arrive as its a, b and c.
		addPickup(type, x, y, width, height, value);
		
		
	}//addEffect
	
	
	/**
	* sprite records of the level file
	*/
	public static void addPatroller(int type, int x, int y, int a, int b, int c) {
		for (int i = 0; i < patrollers.length; i++) {
			if (!patrollers[i].active) {
				patrollers[i].spawn(type, x, y, a, b, c);
				return;
			}
		}
		
		
	}//addPatroller
	
	
	public static void addShooter(int type, int x, int y, int a, int b, int c) {
		for (int i = 0; i < shooters.length; i++) {
			if (!shooters[i].active) {
				shooters[i].spawn(type, x, y, a, b, c);
				return;
			}
		}
		
		
	}//addShooter
	
	
	public static void addWalker(int type, int x, int y, int a, int b, int c) {
		for (int i = 0; i < walkers.length; i++) {
			if (!walkers[i].active) {
				walkers[i].spawn(type, x, y, a, b, c);
				return;
			}
		}
		
		
	}//addWalker
	
	
	public static void addPickup(int type, int x, int y, int a, int b, int c) {
		for (int i = 0; i < pickups.length; i++) {
			if (!pickups[i].active) {
				pickups[i].spawn(type, x, y, a, b, c);
				return;
			}
		}
		
		
	}//addPickup
	
	
	/**
	* dust where the player lands a bounce
	*/
	public static void spawnDust(int x, int y) {
		for (int i = 0; i < spawners.length; i++) {
			if (!spawners[i].active) {
				spawners[i].spawn(x, y);
				return;
			}
		}
		
		
	}//spawnDust
	
	
	/**
	* key 0 left, 1 right, 2 up, 3 down, 4 fire
	*/
	public final void setKey(int key, boolean pressed) {
		if (pressed) {
			player.spawning = false;
			
			// Reads held[3] before it is updated below, so only a fresh press of down sets duck,
			// not a repeated press event.
			if (key == 3 && !held[3]) {
				duck = 1;
			}
		}
		else if (key == 3) {
			duck = 0;
		}
		
		// key must be 0 to 4, or the array index throws.
		held[key] = pressed;
		
		
	}//setKey
	
	
	/**
	* once a game frame: controls, player, active sprites
	*/
	public final void update() {
		
		
		// controls from the held keys
		stickX = 0;
		moveX = 0;
		player.moving = false;
		
		// Left wins when both sides are held.
		if (held[0]) {
			stickX = -1;
			moveX = -2;
			player.moving = true;
			player.mode = 1;
		}
		else if (held[1]) {
			stickX = 1;
			moveX = 2;
			player.moving = true;
			player.mode = 2;
		}
		
		fire = held[4] ? 1 : 0;
		// Side jumps need fire together with a direction key.
		left = held[4] && held[0] ? 1 : 0;
		right = held[4] && held[1] ? 1 : 0;
		attack = held[2] ? 1 : 0;
		
		
		// Set before player.update so the player sees its death this frame.
		if (world.lives <= 0) {
			player.dead = true;
		}
		
		
		// The player moves first, so the sprites test against its new position.
		player.update();
		
		for (int i = 0; i < walkers.length; i++) {if (walkers[i].active) {walkers[i].update();}}
		for (int i = 0; i < shooters.length; i++) {if (shooters[i].active) {shooters[i].update();}}
		for (int i = 0; i < patrollers.length; i++) {if (patrollers[i].active) {patrollers[i].update();}}
		for (int i = 0; i < pickups.length; i++) {if (pickups[i].active) {pickups[i].update();}}
		for (int i = 0; i < spawners.length; i++) {if (spawners[i].active) {spawners[i].update();}}
		
		
	}//update
	
	
	/**
	* before a level's sprites load
	*/
	public final void reset() {
		player.deactivate();
		
		for (int i = 0; i < walkers.length; i++) {walkers[i].deactivate();}
		for (int i = 0; i < shooters.length; i++) {shooters[i].deactivate();}
		for (int i = 0; i < patrollers.length; i++) {patrollers[i].deactivate();}
		for (int i = 0; i < pickups.length; i++) {pickups[i].deactivate();}
		for (int i = 0; i < spawners.length; i++) {spawners[i].deactivate();}
		
		// Held keys are cleared so a key down across a level change does not carry on.
		for (int i = 0; i < held.length; i++) {held[i] = false;}
		duck = 0;
		
		
	}//reset
	
	
	/**
	* paints the sprites in map coordinates
	*/
	public static void draw(Graphics g) {
		// Example: view at 0 and map offset 100 translate by -100, so a sprite at map x 150 draws
		// at 50.
		int dx = world.viewX - world.mapOffsetX;
		int dy = world.viewY - world.mapOffsetY;
		
		g.translate(dx, dy);
		
		// The order is the layering: later pools draw over earlier ones, the player last.
		for (int i = 0; i < patrollers.length; i++) {patrollers[i].paint(g);}
		for (int i = 0; i < shooters.length; i++) {shooters[i].paint(g);}
		for (int i = 0; i < walkers.length; i++) {walkers[i].paint(g);}
		
		for (int i = 0; i < pickups.length; i++) {
			// rising score: its number in small digits
			if (pickups[i].type == 13) {
				if (pickups[i].visible) {
					String number = String.valueOf(pickups[i].points);
					world.drawNumber(g, number, pickups[i].x, pickups[i].y, number.length(), 1);
				}
			}
			else {
				pickups[i].paint(g);
			}
		}
		
		for (int i = 0; i < spawners.length; i++) {spawners[i].paint(g);}
		
		// a hurt player flickers
		if (!player.hurt || player.frame == 0) {
			player.paint(g);
		}
		
		// Undone so later drawing is in screen coordinates again.
		g.translate(-dx, -dy);
		
		
	}//draw
	
	
}//GameWorld
