/*
 * Plays the demo level in the emulator, checking movement, doors, hazards, enemies, items, the
 * HUD, the end states, pausing, sound and controls. Each test gets a new game from Phone, freezes
 * the game loop, then drives GameWorld itself. setKey changes held keys, step runs world.update
 * once per frame, and put moves the player and the camera. Sprite pools and private fields are
 * read by reflection. A few tests thaw the loop and let the real game run on to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 15 in the demo level; each test starts a new game and steps the world itself. */
public class PlayTest {
    GameCanvas canvas;
    GameWorld world;
    Player player;

    @Before
    public void newGame() throws Exception {
        // Every test starts from a new game frozen as play begins, so only step advances the world
        // and results do not depend on timing.
        Phone.toMenu();
        Phone.newGame();
        Phone.freeze();
        canvas = Phone.canvas;
        world = (GameWorld) Phone.staticField("gameWorld");
        player = GameWorld.player;
    }

    /**
     * Each update is one game frame, e.g. with right held moveX is 2, so ten steps move the player
     * 20 px.
     */
    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            world.update();
        }
    }

    void put(int x, int y) {
        player.setPosition(x, y);
        // Centres the map offset on the new point, e.g. x 216 gives 216 - viewWidth / 2, before
        // calling scrollMap.
        canvas.mapOffsetX = x - canvas.viewWidth / 2;
        canvas.mapOffsetY = y - canvas.viewHeight / 2;
        canvas.scrollMap(1, 0, true);
    }

    static Sprite[] pool(String name) throws Exception {
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        // The arrays are static, so get takes null. The cast works because the pools hold Sprite
        // subclasses.
        return (Sprite[]) f.get(null);
    }

    static int count(String pool, int type) throws Exception {
        int n = 0;
        for (Sprite s : pool(pool)) {
            // Counts only active sprites, looking up type as a public field on each sprite's own
            // class.
            Field f = s.getClass().getField("type");
            if (s.active && f.getInt(s) == type) {
                n++;
            }
        }
        return n;
    }

    Walker walker(int type) throws Exception {
        // Returns the first walker of that type, whether active or not.
        for (Sprite s : pool("walkers")) {
            if (((Walker) s).type == type) {
                return (Walker) s;
            }
        }
        throw new AssertionError("no walker " + type);
    }

    /** Job 7: the demo banner, then play in the demo level with its six cans. */
    @Test
    public void newGameStartsTheDemo() throws Exception {
        assertEquals(6, canvas.ammo);
        assertEquals(3, canvas.lives);
        assertEquals(56, Phone.num("mapCols"));
        assertEquals(6, count("pickups", 8));
        assertEquals(1, count("pickups", 9));
        assertEquals(3, count("walkers", 5) + count("walkers", 6) + count("walkers", 7));
        assertEquals(3, count("shooters", 2) + count("shooters", 3) + count("shooters", 4));
        assertEquals(1, count("patrollers", 1));
        assertEquals(32, player.x);
    }

    /** Job 8: walk, the camera follows, the wall stub stops you, a side jump clears it. */
    @Test
    public void walkJumpAndWall() throws Exception {
        // The key press also ends the spawn. Ten steps at 2 px take x from 32 to 52.
        world.setKey(1, true);
        step(10);
        assertEquals(52, player.x);
        assertTrue(canvas.mapOffsetX > 0);
        // Sixty more steps walk into the wall stub, and the player's right side stays at or before
        // 176.
        step(60);
        assertTrue(player.x + player.width <= 176);
        assertTrue(player.x > 150);
        // Fire held for one frame while right is held makes a side jump. Its top is 24 px above
        // the floor at 190, and it lands past 176.
        world.setKey(4, true);
        step(1);
        world.setKey(4, false);
        int top = player.y;
        for (int i = 0; i < 22; i++) {
            step(1);
            top = Math.min(top, player.y);
        }
        world.setKey(1, false);
        step(10);
        assertTrue(player.x > 176);
        assertEquals(190 - 24, top);
        assertEquals(190, player.y);
    }

    /** Job 8: down toggles the duck; fire from a duck jumps higher than a plain jump. */
    @Test
    public void duckAndHighJump() throws Exception {
        player.spawning = false;
        // Down toggles the duck on each fresh press: the first press ducks, and a second press
        // after a release stands up.
        world.setKey(3, true);
        step(2);
        assertTrue(player.ducking);
        world.setKey(3, false);
        step(1);
        world.setKey(3, true);
        step(1);
        assertFalse(player.ducking);
        // A release and a press within one frame still count as a new press, because setKey sets
        // duck to 1 whenever down is pressed while not already held.
        world.setKey(3, false);
        world.setKey(3, true);
        step(1);
        world.setKey(3, false);
        world.setKey(4, true);
        int top = player.y;
        // Fire from the duck rises more than 30 px above 190, higher than the 24 px of a plain
        // jump, and ends the duck.
        for (int i = 0; i < 40; i++) {
            step(1);
            top = Math.min(top, player.y);
        }
        assertTrue(top < 190 - 30);
        assertFalse(player.ducking);
    }

    /** Job 8: walking off the platform falls and lands on the floor. */
    @Test
    public void fallAndLand() throws Exception {
        // Set on the platform at 158, the player stays there for five steps. Then 20 steps right
        // at 2 px carry it off the edge, and it falls to 190.
        put(440, 158);
        step(5);
        assertEquals(158, player.y);
        world.setKey(1, true);
        step(20);
        world.setKey(1, false);
        step(20);
        assertEquals(190, player.y);
        assertTrue(player.x > 456);
    }

    /** Job 8: the locked door holds without a key and opens with one. */
    @Test
    public void keyOpensTheDoor() throws Exception {
        byte[][] map = (byte[][]) Phone.get("tileMap");
        put(470, 190);
        world.setKey(1, true);
        step(10);
        // Without a key, the door at map[12][31] (tile 19) stops the player before x 496. With
        // canvas.keys at 1, both door tiles become 31, the key is used up and the player walks
        // through.
        assertTrue(player.x + player.width <= 496);
        assertEquals(19, map[12][31]);
        canvas.keys = 1;
        step(20);
        assertEquals(31, map[11][31]);
        assertEquals(31, map[12][31]);
        assertEquals(0, canvas.keys);
        assertTrue(player.x > 496);
    }

    /** Job 8: standing on a hazard costs one life, then a grace time. */
    @Test
    public void hazardCostsALife() throws Exception {
        put(216, 190);
        // Thirty frames on the hazard cost only one life, because the hurt state gives a grace
        // time.
        step(30);
        assertEquals(2, canvas.lives);
        assertTrue(player.hurt);
    }

    /** Job 9: landing on the guard bounces the player and hurts the guard. */
    @Test
    public void landingOnAGuardBounces() throws Exception {
        Walker guard = walker(5);
        // The player starts 20 px above the guard and drops onto it. rose records any frame where
        // velocityY turns negative.
        put(guard.x, guard.y - 20);
        guard.setPosition(guard.x, guard.y);
        boolean rose = false;
        for (int i = 0; i < 6; i++) {
            step(1);
            rose |= player.velocityY < 0;
        }
        assertTrue(rose);
        assertTrue(guard.scrollX == 38 || guard.scrollX == 57);
        // Lives stay at 3, because a landing from above hurts the guard, not the player.
        assertEquals(3, canvas.lives);
    }

    /** Job 9: touching a guard costs a life; the defeated guard bursts into pickups. */
    @Test
    public void touchingAGuardCostsALifeAndItDrops() throws Exception {
        Walker guard = walker(5);
        // Overlapping the guard on the floor costs a life in one step. On the next step the guard
        // is gone, leaving one type 12 pickup and three of types 10 or 11.
        put(guard.x + 2, 190);
        step(1);
        assertEquals(2, canvas.lives);
        step(1);
        assertFalse(guard.active);
        assertEquals(1, count("pickups", 12));
        assertEquals(3, count("pickups", 10) + count("pickups", 11));
    }

    /** Job 10: a key, an extra life and a point sack. */
    @Test
    public void itemsCount() throws Exception {
        put(380, 190);
        step(5);
        assertEquals(1, canvas.keys);
        // Lives start at 2 so the extra life can show. width and height go in as the a and b
        // arguments, with 0 as the last.
        canvas.lives = 2;
        world.addEffect(10, player.x, player.y - 10, player.width, player.height, 0);
        world.addEffect(11, player.x, player.y - 10, player.width, player.height, 0);
        int score = canvas.score;
        boolean rising = false;
        for (int i = 0; i < 60; i++) {
            step(1);
            rising |= count("pickups", 13) > 0;
        }
        assertEquals(3, canvas.lives);
        assertTrue(rising);
        // Takes off 500 and 100, then requires a multiple of 100 between 1000 and 2000, e.g. 1300
        // passes and 1350 fails.
        int gained = canvas.score - score - 500 - 100;
        assertTrue("gained " + gained, gained >= 1000 && gained <= 2000 && gained % 100 == 0);
    }

    /** Job 11: the HUD shows one heart per life. */
    @Test
    public void hudHearts() throws Exception {
        canvas.transition = 120;
        int heart = 0xdc3ca0;
        // pixel repaints on each call, so the change to lives shows at once: the heart at viewX +
        // 20 goes, while the one at + 12 stays.
        assertEquals(heart, Phone.pixel(canvas.viewX + 20, canvas.viewY + 4));
        canvas.lives = 2;
        assertFalse(heart == Phone.pixel(canvas.viewX + 20, canvas.viewY + 4));
        assertEquals(heart, Phone.pixel(canvas.viewX + 12, canvas.viewY + 4));
        assertEquals(0xffffff, Phone.pixel(canvas.viewX + canvas.viewWidth - 40, canvas.viewY + 4));
    }

    /** Job 12: losing the last life shows the death pose, game over, then the menu. */
    @Test
    public void losingEveryLifeEndsTheGame() throws Exception {
        canvas.lives = 1;
        put(216, 190);
        // thaw gives stepping back to the game loop, which runs the death, game over and return to
        // the menu. optionMin 1 afterwards leaves out item 0.
        Phone.thaw();
        Phone.waitFor("game over", () -> canvas.playState == 5);
        assertTrue(player.dead);
        assertEquals(170, player.scrollX);
        Phone.waitFor("menu", () -> Phone.num("phase") == 5 && Phone.num("screenState") == 2);
        assertEquals(1, Phone.num("optionMin"));
    }

    /** Job 13: the last can ends the demo and opens the menu. */
    @Test
    public void lastCanEndsTheDemo() throws Exception {
        canvas.ammo = 1;
        // With one can left and right held, walking reaches a can, and that ends the demo in play
        // state 6.
        world.setKey(1, true);
        Phone.thaw();
        Phone.waitFor("the end", () -> canvas.playState == 6);
        assertEquals(0, canvas.ammo);
        Phone.waitFor("menu", () -> Phone.num("phase") == 5 && Phone.num("screenState") == 2);
        assertEquals(1, Phone.num("optionMin"));
    }

    /** Job 14: hiding the game opens the menu with resume; resume returns to the same place. */
    @Test
    public void pauseAndResume() throws Exception {
        put(300, 100);
        Phone.thaw();
        canvas.hideNotify();
        canvas.showNotify();
        Phone.waitFor("menu", () -> Phone.num("phase") == 5 && Phone.num("screenState") == 2);
        // After a hide and show, the menu opens on item 0. A short freeze reads a still position,
        // and FIRE's resume keeps it.
        assertEquals(0, Phone.menuItem());
        Phone.freeze();
        int x = player.x, y = player.y;
        Phone.thaw();
        Phone.press(Phone.FIRE);
        Phone.waitFor("game", () -> Phone.num("screenState") == 4);
        assertEquals(x, player.x);
        // With idleTimer at 499, the game returns to the menu without any key, again on item 0.
        canvas.idleTimer = 499;
        Phone.waitFor("idle menu", () -> Phone.num("screenState") == 2);
        assertEquals(0, Phone.menuItem());
    }

    /** Job 15: a pickup plays its sound while sound is on, and nothing while it is off. */
    @Test
    public void soundOnPickup() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // The proxy records each Player method name. Methods returning long, such as setMediaTime,
        // get 0L because null cannot be unboxed to long.
        Object sound = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {javax.microedition.media.Player.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return m.getReturnType() == long.class ? 0L : null;
                });
        Field sounds = BaseCanvas.class.getDeclaredField("sounds");
        sounds.setAccessible(true);
        Object[] players = (Object[]) sounds.get(canvas);
        // Slot 1 is the pickup sound. With settings[6] at 0, the can at 76 plays nothing; at 1,
        // the can at 124 reaches start.
        players[1] = sound;
        GameCanvas.settings[6] = 0;
        put(76, 190);
        step(3);
        assertEquals(5, canvas.ammo);
        assertFalse(calls.contains("start"));
        GameCanvas.settings[6] = 1;
        put(124, 190);
        step(3);
        assertEquals(4, canvas.ammo);
        assertTrue(calls.contains("start"));
    }

    /** The held keys become the controls the player reads; the first press ends the spawn. */
    @Test
    public void controlsFromKeys() throws Exception {
        assertTrue(player.spawning);
        world.setKey(3, true);
        assertFalse(player.spawning);
        assertEquals(1, world.duck);
        // One update later duck reads 2, and releasing down sets it to 0 at once.
        step(1);
        assertEquals(2, world.duck);
        world.setKey(3, false);
        assertEquals(0, world.duck);
        world.setKey(0, true);
        step(1);
        assertEquals(-1, world.stickX);
        assertEquals(-2, world.moveX);
        assertEquals(1, player.mode);
        assertTrue(player.moving);
        world.setKey(4, true);
        step(1);
        assertEquals(1, world.fire);
        assertEquals(1, world.left);
        assertEquals(0, world.right);
        world.setKey(0, false);
        world.setKey(4, false);
        step(1);
        assertFalse(player.moving);
        world.setKey(2, true);
        step(1);
        assertEquals(1, world.attack);
        // reset clears every held key, so the next update drops attack to 0 even though up was
        // never released.
        world.reset();
        step(1);
        assertEquals(0, world.attack);
    }

    /** Job 9: the guard patrols to its bound and turns; the vacuum bot carries the player. */
    @Test
    public void guardPatrolsAndBotCarries() throws Exception {
        Walker guard = walker(5);
        player.spawning = false;
        canvas.mapOffsetX = 220;
        int farthest = 0;
        for (int i = 0; i < 80; i++) {
            step(1);
            farthest = Math.max(farthest, guard.x);
        }
        // The guard's farthest x plus its width stays within 2 px of 352 and past 320, and the
        // guard ends left of that point, so it turned.
        assertTrue(farthest + guard.width <= 352 + 2 && farthest > 320);
        assertTrue(guard.x < farthest);
        Sprite bot = pool("patrollers")[0];
        // For 50 frames while the bot moves, the player keeps its x offset and stands on the bot's
        // top, at y = bot.y - height.
        put(bot.x + 4, bot.y - 20);
        step(2);
        int offset = player.x - bot.x, botX = bot.x;
        boolean moved = false;
        for (int i = 0; i < 50; i++) {
            step(1);
            moved |= bot.x != botX;
            assertEquals(offset, player.x - bot.x);
            assertEquals(bot.y - player.height, player.y);
        }
        assertTrue(moved);
    }

    /** Job 9: the barrel alerts when the player is near; the sewer shot falls and re-arms. */
    @Test
    public void barrelAndShots() throws Exception {
        Sprite barrel = null, sewer = null;
        for (Sprite s : pool("shooters")) {
            if (((Shooter) s).type == 2) {
                barrel = s;
            } else if (((Shooter) s).type == 4) {
                sewer = s;
            }
        }
        player.spawning = false;
        put(771, 190);
        step(2);
        assertEquals(24, barrel.scrollY);
        put(700, 100);
        step(2);
        assertEquals(15, barrel.scrollY);
        int lowest = 0;
        boolean rearmed = false;
        // Over 200 frames the sewer shot falls past 190 but stays below 208, and at some frame it
        // is back at y 16 and visible.
        for (int i = 0; i < 200; i++) {
            step(1);
            lowest = Math.max(lowest, sewer.y);
            rearmed |= lowest > 190 && sewer.y == 16 && sewer.visible;
        }
        assertTrue(lowest > 190 && lowest < 208);
        assertTrue(rearmed);
    }
}
