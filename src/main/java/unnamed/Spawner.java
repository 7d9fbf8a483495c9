/*
 * Plays a 17 by 11 animated effect at a given point and then deactivates itself. spawn places,
 * resets and activates the sprite. Each update checks whether the animation has finished, culls
 * the sprite against the view, and then calls Sprite.update.
 */
package unnamed;

public final class Spawner extends Sprite {
    private static GameCanvas world;

    public Spawner(final GameCanvas world, final GameWorld controls) {
        super(world.hudImage);
        Spawner.world = world;
        deactivate();
    }

    public final void spawn(final int spawnX, final int spawnY) {
        image = world.hudImage;
        setPosition(spawnX, spawnY);
        setFrames(111, 39, 2, 0);
        setVelocity(0, 0);
        setSize(17, 11);
        frameLimit = 5;
        activate();
    }

    public final void update() {
        // Deactivates once scrollX reaches the last frame column, which is startX plus width times
        // (columns - 1), and frameTick has reached frameLimit, which spawn sets to 5.
        if (scrollX >= (startX + width * (columns - 1)) && frameTick >=
                frameLimit) {
            deactivate();
        }
        if (active) {
            if (x + width >= world.mapOffsetX + 1 && x <= world.mapOffsetX +
                    world.viewWidth && y + height >= world.mapOffsetY + 1 &&
                    y <= world.mapOffsetY + world.viewHeight) {
                visible = true;
            } else {
                visible = false;
            }
        }
        super.update();
    }
}
