/*
 * Runs the player sprite on a tile map. Each update turns controls and tile lookups into velocity,
 * animation frames, arc jumps, falls, ducking, edge slides, damage, key doors, target-zone warps
 * and camera scrolling, then calls Sprite.update. The canvas and controls are static and set by
 * the constructor, which leaves the sprite inactive until reset places and activates it. Flags
 * such as onGround, falling, action and combo carry over between ticks and gate one another, so a
 * rule early in update sees the state the previous tick left. The two check overloads answer
 * rectangle tests for other code, and apply reacts to a contact type passed in.
 */
package unnamed;

public final class Player extends Sprite {
    /**
     * Static, so every Player shares the canvas and controls passed to the last constructor call.
     * Update reads and writes map tiles, view offsets, idle counters, keys and lives through it.
     */
    private static GameCanvas world;
    private static GameWorld controls;
    /**
     * Mode 1 takes velocity -2 and the frame columns from 0. Mode 2 takes +2 and the columns from
     * 68. Mode 3 is set while standing in a target zone. Jumping left or right rewrites it to 1 or
     * 2.
     */
    public int mode;
    public boolean spawning;
    public boolean moving;
    private boolean sliding;
    public boolean ducking;
    /**
     * Action 0 means no arc. Action 1 is the arc started by apply types 5 and 6, 2 is the jump
     * from a duck, 3 is a plain jump, and 4 and 5 are jumps that also drift sideways. actionFrame
     * indexes the current arc row, and a value at or past the row length means the arc is over.
     */
    private int action;
    private int actionFrame;
    /**
     * Recomputed after the arc step in each tick, so the first tick of a new action still reads
     * the row chosen for the previous action.
     */
    private int animRow;
    /**
     * Each entry is the vertical velocity for one arc step. The rows hold 16, 26 and 24 steps, and
     * in each row the upward and downward steps cancel, so a finished arc ends at its starting
     * height. Row length / 2 + 2 splits the rising frames from the falling ones and is the
     * earliest step at which update accepts a landing.
     */
    private byte arcOffsets[][] = {{-4, -3, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 3, 4,},
            {-5, -5, -4, -4, -4, -3, -3, -3, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5,},
            {-4, -3, -3, -3, -2, -2, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4,}};
    private boolean falling;
    private boolean onGround;
    private boolean onClimbable;
    /**
     * hurt runs the flicker handled in update, and dead switches update to its death branch.
     */
    public boolean hurt;
    public boolean dead;
    public int frame;
    /**
     * While alive it counts hurt-flicker ticks, and while dead it counts death ticks. loseLife
     * treats any nonzero value as immunity.
     */
    private int timer;
    private boolean attacking;
    /**
     * Counts ticks spent attacking inside a target zone, and 50 triggers a warp. While nonzero it
     * blocks walking, ducking and jumping, and it keeps attacking set after the attack input is
     * released.
     */
    public int combo;
    // Variable level data
    private int firstTarget;
    private int lastTarget;
    private int skipTarget;
    private int cueX;
    private int cueY;
    /**
     * Pixel corners of 32 by 32 target zones, indexed in step with targetY. Example: slot 2 is
     * (16, 128), which is 16 times the cue cell (1, 8) set for stage 4 variant 1.
     */
    private short targetX[] = {
            16,
            16 * 17,
            16,
            16 * 10,
            16 * 12,
            16 * 3,
            16 * 11,
            16 * 15,
            16,
            16 * 8,
            16 * 10,
            16 * 10,
            16,
            16 * 5,
            16 * 8,
            16,
            16 * 15,
            16,
            16 * 9,
            16,
            16 * 17,
            16 * 4,
            16 * 17,
            16 * 13,
            16,};
    private short targetY[] = {
            16 * 12,
            16 * 15,
            16 * 8,
            16 * 14,
            16 * 11,
            16 * 8,
            16 * 8,
            16 * 1,
            16 * 8,
            16 * 12,
            16 * 8,
            16 * 2,
            16 * 8,
            16 * 2,
            16 * 2,
            16 * 17,
            16 * 2,
            16 * 8,
            16 * 12,
            16 * 2,
            16 * 17,
            16,
            16 * 17,
            16 * 11,
            16 * 5,};

    public Player(final GameCanvas world, final GameWorld controls) {
        super(world.hudImage);
        Player.world = world;
        Player.controls = controls;
        deactivate();
    }

    /**
     * Restores every per-life field: the stand frame, a 17 by 18 box, no arc, no combo and no
     * target range, then activates the sprite.
     */
    public final void reset(final int mode, final int posX, final int posY) {
        image = world.hudImage;
        setPosition(posX, posY);
        setFrames(0, 0, 0, 0);
        setVelocity(0, 0);
        setSize(17, 18);
        frameLimit = 0;
        this.mode = mode;
        spawning = true;
        moving = false;
        sliding = false;
        ducking = false;
        action = 0;
        // Set to 26, the longest row length. Update therefore sees no arc in progress, and the
        // landing threshold of every row already counts as passed.
        actionFrame = arcOffsets[1].length;
        animRow = 0;
        falling = false;
        onGround = true;
        onClimbable = false;
        hurt = false;
        dead = false;
        frame = 0;
        timer = 0;
        attacking = false;
        combo = 0;
        firstTarget = -1;
        lastTarget = -1;
        skipTarget = -1;
        cueX = -1;
        cueY = -1;
        activate();
    }

    /**
     * Order matters: input and idle counters come first, then the movement state, targets and
     * warps, tile reactions, ground probes and scrolling. The tile tests further down use the
     * velocity set earlier in the same tick.
     */
    public final void update() {
        if (!dead) {
            // While the player has no velocity and no input is held, world.transition counts up to
            // 120 and idleTimer up to 500. Any motion or input zeroes both, and so do ducking and
            // landing on a floor through apply.
            if (velocityX == 0 && velocityY == 0 && controls.stickX == 0
                    && controls.fire == 0 && controls.left == 0
                    && controls.right == 0 && controls.duck == 0
                    && controls.attack == 0) {
                if (world.transition < 120) {
                    world.transition++;
                }
                if (world.idleTimer < 500) {
                    world.idleTimer++;
                }
            } else {
                world.transition = 0;
                world.idleTimer = 0;
            }
            // While spawning on the ground, the player is held still on the stand frame for its
            // facing. A nonzero velocity first triggers scrollMap code 1.
            if (spawning && onGround) {
                if (velocityX != 0 || velocityY != 0) {
                    world.scrollMap(1, 0, false);
                }
                setVelocity(0, 0);
                if (mode == 1) {
                    setFrames(0, 0, 0, 0);
                } else {
                    setFrames(68, 0, 0, 0);
                }
            }
            // Walking needs ground, no arc and no combo. While sliding, the slide velocity is kept
            // instead of controls.moveX. The walk cycle is used only when stickX matches the
            // facing, and outside walking stickX is forced to 0, which also lets the idle counters
            // run.
            if (moving && !falling && onGround && action == 0 && combo == 0) {
                ducking = false;
                if (!sliding) {
                    setVelocity(controls.moveX, velocityY);
                }
                if (mode == 1) {
                    if (controls.stickX == -1) {
                        setFrames(0, 0, 3, 0);
                    }
                } else {
                    if (controls.stickX == 1) {
                        setFrames(68, 0, 3, 0);
                    }
                }
            } else {
                controls.stickX = 0;
            }
            // One press toggles ducking. Rewriting duck to 2 stops the same press from toggling it
            // again on the next tick. Ducking zeroes velocity and resets the idle counters.
            if (controls.duck == 1 && onGround && mode != 3 && combo == 0) {
                ducking = !ducking;
                controls.duck = 2;
            }
            if (ducking) {
                world.transition = 0;
                world.idleTimer = 0;
                setVelocity(0, 0);
                if (mode == 1) {
                    setFrames(51, 0, 0, 0);
                } else {
                    setFrames(119, 0, 0, 0);
                }
            }
            // A jump needs ground, no climbable tile, no arc, no combo and a mode other than 3.
            // From a duck it becomes action 2 and ends the duck, and the left and right inputs
            // also turn the facing.
            if (onGround && !onClimbable && action == 0 && mode != 3
                    && combo == 0 && (controls.fire == 1 || controls.left == 1
                    || controls.right == 1)) {
                if (ducking) {
                    action = 2;
                    actionFrame = 0;
                    ducking = false;
                } else {
                    action = 3; // Jump
                    actionFrame = 0;
                    if (controls.left == 1) {
                        action = 4; // Jump left
                        mode = 1;
                    } else if (controls.right == 1) {
                        action = 5; // Jump right
                        mode = 2;
                    }
                }
            }
            // Runs the active arc. action 1 comes from apply events 5 and 6 and raises dust
            // on its second frame.
            if (action != 0) {
                if (action == 1 && actionFrame == 1) {
                    GameWorld.spawnDust(x, y + height);
                }
                // Action 2 has its own frame. Other actions show the rising frame up to the row
                // midpoint plus 2 and the falling frame after it. Example: row 2 has 24 steps, so
                // it rises while actionFrame is at most 14.
                if (action == 2) {
                    setFrames(153, 0, 0, 0);
                } else if (actionFrame <= (arcOffsets[animRow].length / 2)
                        + 2) {
                    if (mode == 1) {
                        setFrames(34, 0, 0, 0);
                    } else {
                        setFrames(102, 0, 0, 0);
                    }
                } else { // Fall
                    if (mode == 1) {
                        setFrames(51, 0, 0, 0);
                    } else {
                        setFrames(119, 0, 0, 0);
                    }
                }
                // After the last entry, actionFrame equals the row length, and the action clears
                // to 0 on the next tick.
                if (actionFrame < arcOffsets[animRow].length) {
                    setVelocity(0, arcOffsets[animRow][actionFrame]);
                    actionFrame++;
                } else {
                    action = 0;
                }
                // Drift is 2 pixels per tick in the facing direction for the first 20 steps. It
                // always applies to actions 4 and 5, applies to 1 and 3 only while moving, and
                // never applies to 2.
                if ((moving && action == 1 && actionFrame <= 20)
                        || (moving && action == 3 && actionFrame <= 20)
                        || (action == 4 && actionFrame <= 20)
                        || (action == 5 && actionFrame <= 20)) {
                    if (mode == 1) {
                        setVelocity(-2, velocityY);
                    } else {
                        setVelocity(2, velocityY);
                    }
                } else {
                    setVelocity(0, velocityY);
                }
            }
            // Action 1 uses row 0, action 2 uses row 1, and actions 3, 4, 5 and 0 all use row 2.
            if (action >= 1 && action <= 3) {
                animRow = action - 1;
            } else {
                animRow = 2;
            }
            // With no arc running, a fall drops a fixed 3 pixels per tick.
            if (falling && action == 0) {
                setVelocity(0, 3);
                if (mode == 1) {
                    setFrames(51, 0, 0, 0);
                } else {
                    setFrames(119, 0, 0, 0);
                }
            }
            // The hurt flicker cycles frame 0..2 and ends after 61 ticks. Until then timer is
            // non-zero, which makes loseLife ignore further hits.
            if (hurt) {
                frame++;
                timer++;
                if (frame > 2) {
                    frame = 0;
                }
                if (timer > 60) {
                    hurt = false;
                    frame = 0;
                    timer = 0;
                }
            } else {
                // Outside the flicker, frame stays 0 unless a combo is running, because the mode 3
                // animation below advances frame itself.
                if (combo == 0) {
                    frame = 0;
                }
            }
            // Attacking starts only when the player is standing, idle and not ducking. Releasing
            // attack clears it only once combo is 0.
            if (controls.attack == 1) {
                if (!ducking && !falling && onGround && action == 0
                        && !attacking) {
                    attacking = true;
                }
            } else if (combo == 0) {
                attacking = false;
            }
            // Picks the active target slots and the cue cell for the stage and variant. Stage and
            // variant pairs with no branch, and branches that don't set cueX/cueY, keep the
            // earlier values.
            switch (world.stage) {
                case 4:
                    if (world.variant == 1) {
                        firstTarget = 0;
                        lastTarget = 2;
                        skipTarget = 2;
                        cueX = 1;
                        cueY = 8;
                    }
                    break;
                case 5:
                    if (world.variant == 1) {
                        firstTarget = 3;
                        lastTarget = 3;
                        skipTarget = 3;
                        cueX = 10;
                        cueY = 14;
                    }
                    break;
                case 6:
                    if (world.variant == 1) {
                        firstTarget = 4;
                        lastTarget = 6;
                        skipTarget = 6;
                        cueX = 11;
                        cueY = 8;
                    } else {
                        firstTarget = 7;
                        lastTarget = 8;
                        skipTarget = -1;
                    }
                    break;
                case 7:
                    if (world.variant == 1) {
                        firstTarget = 9;
                        lastTarget = 13;
                        skipTarget = 13;
                        cueX = 5;
                        cueY = 2;
                    } else {
                        firstTarget = 14;
                        lastTarget = 15;
                        skipTarget = -1;
                    }
                    break;
                case 8:
                    if (world.variant == 1) {
                        firstTarget = 16;
                        lastTarget = 17;
                        skipTarget = -1;
                    }
                    break;
                case 9:
                    if (world.variant == 1) {
                        firstTarget = 18;
                        lastTarget = 18;
                        skipTarget = 18;
                        cueX = 9;
                        cueY = 12;
                    } else {
                        firstTarget = 19;
                        lastTarget = 20;
                        skipTarget = -1;
                    }
                    break;
                case 10:
                    if (world.variant == 1) {
                        firstTarget = 21;
                        lastTarget = 21;
                        skipTarget = 21;
                        cueX = 4;
                        cueY = 1;
                    } else if (world.variant == 2) {
                        firstTarget = 22;
                        lastTarget = 24;
                        skipTarget = 24;
                        cueX = 1;
                        cueY = 5;
                    } else {
                        firstTarget = -1;
                        lastTarget = -1;
                        skipTarget = -1;
                    }
                    break;
            }
            // The cue tiles 53 and 54 are written once: bonusType 0 triggers the write and is then
            // set to -1.
            if (cueX != -1 && cueY != -1) {
                if (world.bonusType == 0) {
                    world.setTile(53, cueX, cueY);
                    world.setTile(54, cueX + 1, cueY);
                    world.bonusType = -1;
                }
            }
            // Each tick, while attacking with the box centre inside a zone, combo grows by 1 and
            // the player snaps to the zone's horizontal centre in mode 3. Example: with width 17,
            // slot 0 at x 16 sets x to 16 + 16 - 8 = 24.
            if (firstTarget != -1 && lastTarget != -1) {
                for (int target = firstTarget; target <= lastTarget;
                     target++) {
                    if (attacking && (x + width / 2) >= targetX[target]
                            && (x + width / 2) <= targetX[target] + 16 * 2
                            && (y + height / 2) >= targetY[target]
                            && (y + height / 2) <= targetY[target] + 16 * 2) {
                        // Equivalent to target != skipTarget || bonusType <= 0, so the skip slot
                        // is locked only while bonusType is positive.
                        if (target != skipTarget || target == skipTarget
                                && world.bonusType <= 0) {
                            combo++;
                            setPosition(targetX[target] + 16 - width / 2, y);
                            mode = 3;
                        }
                    }
                    // When combo reaches 50, a slot in a pair (0-1, 4-5, 7-8, 9-10, 11-12, 14-15,
                    // 16-17, 19-20, 22-23) moves the player to the other slot of the pair, centred
                    // with its feet on that zone's bottom edge. The other slots start the stage's
                    // next variant. Example: slot 0 lands at x = 272 + 16 - 8 = 280, y = 240 + 32
                    // - 18 = 254.
                    if (combo == 50) {
                        switch (target) {
                            case 0:
                            case 4:
                            case 7:
                            case 9:
                            case 11:
                            case 14:
                            case 16:
                            case 19:
                            case 22:
                                setPosition(targetX[target + 1] + 16 - width
                                        / 2, targetY[target + 1] + 16 * 2 -
                                        height);
                                break;
                            case 1:
                            case 5:
                            case 8:
                            case 10:
                            case 12:
                            case 15:
                            case 17:
                            case 20:
                            case 23:
                                setPosition(targetX[target - 1] + 16 - width
                                        / 2, targetY[target - 1] + 16 * 2 -
                                        height);
                                break;
                            case 2:
                            case 3:
                            case 6:
                            case 13:
                            case 18:
                            case 21:
                            case 24:
                                world.startLevel(world.stage,
                                        world.variant + 1);
                                break;
                        }
                        // settings[6] gates every sound in this class. The view offsets are then
                        // set so the player's centre sits at the view centre, before combo and
                        // attacking are cleared.
                        if (world.settings[6] != 0) {
                            world.playSound(2, 1);
                        }
                        world.mapOffsetX = x + width / 2 - world.viewWidth
                                / 2;
                        world.mapOffsetY = y + height / 2 - world.viewHeight
                                / 2;
                        world.scrollMap(1, 0, false);
                        attacking = false;
                        combo = 0;
                    }
                }
            }
            // Mode 3 shows the column at 136 and cycles frames 0 to 5 while combo runs. Once combo
            // drops to 0, frame returns to 0 unless the hurt flicker owns it.
            if (mode == 3) {
                setFrames(136, 0, 0, 0);
                if (combo != 0) {
                    frame++;
                    if (frame > 5) {
                        frame = 0;
                    }
                } else {
                    if (!hurt) {
                        frame = 0;
                    }
                }
            }
            // A type 4 tile at the leading edge, 4 pixels above the feet and shifted by this
            // tick's x velocity, stops horizontal motion.
            if ((mode == 1 && world.tileType(x + velocityX, y + (height - 4)) == 4)
                    || (mode == 2 && world.tileType(x + width + velocityX,
                    y + (height - 4)) == 4)) {
                setVelocity(0, velocityY);
            }
            // Walking into type 104 while holding a key spends one key and turns that cell and the
            // cell above it into tile 31. If a type 104 tile is still there afterwards, or there
            // is no key, horizontal motion stops.
            if (onGround && world.keys > 0) {
                if (mode == 1 && world.tileType(x + velocityX,
                        y + (height - 4)) == 104) {
                    world.keys--;
                    world.setTile(31, (x + velocityX) / world.tileX,
                            (y + (height - 4)) / world.tileY - 1);
                    world.setTile(31, (x + velocityX) / world.tileX,
                            (y + (height - 4)) / world.tileY);
                }
                if (mode == 2 && world.tileType(x + width + velocityX,
                        y + (height - 4)) == 104) {
                    world.keys--;
                    world.setTile(31, (x + width + velocityX)
                            / world.tileX, (y + (height - 4))
                            / world.tileY - 1);
                    world.setTile(31, (x + width + velocityX)
                                    / world.tileX,
                            (y + (height - 4)) / world.tileY);
                }
            }
            if ((mode == 1 && world.tileType(x + velocityX, y + (height - 4))
                    == 104) || (mode == 2 && world.tileType(x + width +
                    velocityX, y + (height - 4)) == 104)) {
                setVelocity(0, velocityY);
            }
            // Landing needs one foot probe, 4 pixels in from either side, to find a non-empty tile
            // at the feet with an empty tile 5 pixels up. A feet tile that is neither empty nor
            // type 2, with type 2 five pixels up, also counts. The arc must be past its midpoint
            // plus 2. Setting actionFrame to the row length keeps that threshold met while the
            // player stands.
            if ((world.tileType(x + 4, y + height) != 0 && world.tileType(x
                    + 4, y + (height - 5)) == 0 && actionFrame >= (arcOffsets[animRow].length / 2) + 2)
                    || (world.tileType(x + (width - 4), y + height) != 0
                    && world.tileType(x + (width - 4), y + (height - 5)) == 0
                    && actionFrame >= (arcOffsets[animRow].length / 2) + 2)
                    || (world.tileType(x + 4, y + height) != 0
                    && world.tileType(x + 4, y + height) != 2
                    && world.tileType(x + 4, y + (height - 5)) == 2
                    && actionFrame >= (arcOffsets[animRow].length / 2) + 2)
                    || (world.tileType(x + (width - 4), y + height) != 0
                    && world.tileType(x + (width - 4), y + height) != 2
                    && world.tileType(x + (width - 4), y + (height - 5)) == 2
                    && actionFrame >= (arcOffsets[animRow].length / 2) + 2)) {
                setVelocity(velocityX, 0);
                onGround = true;
                action = 0;
                actionFrame = arcOffsets[animRow].length;
                falling = false;
            }
            // The player leaves the ground when both probes are over empty tiles, or while the arc
            // is still before its midpoint plus 2. falling is raised only with no arc, so an arc
            // keeps control until it lands.
            if ((world.tileType(x + 4, y + height) == 0 || actionFrame <
                    (arcOffsets[animRow].length / 2) + 2) &&
                    (world.tileType(x + (width - 4),
                            y + height) == 0 || actionFrame <
                            (arcOffsets[animRow].length / 2) + 2)) {
                onGround = false;
                if (action == 0) {
                    falling = true;
                }
            }
            // On the ground, a solid tile at the box's bottom row with an empty tile 4 pixels
            // higher lifts the player one pixel per tick. Otherwise a solid tile that is not type
            // 2 at the bottom row, with no arc, starts a fall.
            if (onGround) {
                if ((world.tileType(x + 4, y + (height - 1)) != 0 &&
                        world.tileType(x + 4, y + (height - 5)) == 0)
                        || (world.tileType(x + (width - 4),
                        y + (height - 1)) != 0 &&
                        world.tileType(x + (width - 4),
                                y + (height - 5)) == 0)) {
                    y--;
                } else if (((world.tileType(x + 4, y + (height - 1)) != 0 &&
                        world.tileType(x + 4, y + (height - 1)) != 2) ||
                        (world.tileType(x + (width - 4),
                                y + (height - 1)) != 0 &&
                                world.tileType(x + (width - 4),
                                        y + (height - 1)) != 2)) &&
                        action == 0) {
                    falling = true;
                }
                // Standing on type 101 lifts the player a pixel and costs a life through
                // loseLife.
                if (world.tileType(x + width / 2, y + height + 4) == 101) {
                    y--;
                    loseLife();
                }
                // When facing left, the player slides 1 pixel per tick if the left probe, 1 pixel
                // in, is over type 101, or is over empty while the right probe is over ground.
                // Facing right mirrors this. While sliding, walking no longer takes
                // controls.moveX.
                if ((moving && action == 0 && mode == 1 &&
                        world.tileType(x + 1, y + height + 4) == 101) ||
                        (moving && action == 0 && mode == 1 &&
                                world.tileType(x + 1, y + height + 4) == 0 &&
                                world.tileType(x + (width - 1),
                                        y + height + 4) != 0)) {
                    sliding = true;
                    setVelocity(-1, velocityY);
                } else if ((moving && action == 0 && mode == 2 &&
                        world.tileType(x + (width - 1),
                                y + height + 4) == 101) ||
                        (moving && action == 0 && mode == 2 &&
                                world.tileType(x + 1, y + height + 4) != 0 &&
                                world.tileType(x + (width - 1),
                                        y + height + 4) == 0)) {
                    sliding = true;
                    setVelocity(1, velocityY);
                } else {
                    sliding = false;
                }
            } else {
                sliding = false;
            }
            // A type 4 tile at either top corner marks the player as on a climbable tile, which
            // blocks jumping. A type 4 tile near the feet pushes the player down 2 pixels.
            if (world.tileType(x + 4, y) == 4 || world.tileType(x + (width -
                    4), y) == 4) {
                onClimbable = true;
            } else {
                onClimbable = false;
            }
            if (world.tileType(x + 4, y + (height - 4)) == 4 ||
                    world.tileType(x + (width - 4),
                            y + (height - 4)) == 4) {
                y = y + 2;
            }
            // While spawning, the view pans 4 pixels per tick until the player's centre reaches
            // the 3/4 line (facing left) or the 1/4 line (facing right). While moving, the view
            // follows the velocity once the centre is past those lines, and vertically once the
            // centre leaves a 10 pixel band around the view centre. Codes 2 and 3 go with x, and 4
            // and 5 with y.
            if (mode == 1 && spawning && onGround && x + width / 2 <
                    world.mapOffsetX + world.viewWidth - world.viewWidth / 4) {
                world.scrollMap(2, -4, false);
            }
            if (mode == 2 && spawning && onGround && x + width /
                    2 > world.mapOffsetX + world.viewWidth / 4) {
                world.scrollMap(3, 4, false);
            }
            if (velocityX < 0 && x + width / 2 + velocityX <= world.mapOffsetX +
                    world.viewWidth - world.viewWidth / 4) {
                world.scrollMap(2, velocityX, false);
            }
            if (velocityX > 0 && x + width / 2 + velocityX >= world.mapOffsetX +
                    world.viewWidth / 4) {
                world.scrollMap(3, velocityX, false);
            }
            if (velocityY < 0 && y + height / 2 < world.mapOffsetY +
                    world.viewHeight / 2 - 10) {
                world.scrollMap(4, velocityY, false);
            }
            if (velocityY > 0 && y + height / 2 > world.mapOffsetY +
                    world.viewHeight / 2 + 10) {
                world.scrollMap(5, velocityY, false);
            }
        } else {
            // Dead: the death frame shows with no motion, and once timer passes 40 (41 ticks)
            // playState becomes 5.
            setFrames(170, 0, 0, 0);
            setVelocity(0, 0);
            timer++;
            if (timer > 40) {
                world.playState = 5;
                timer = 0;
            }
        }
        // The sprite is visible only while its box overlaps the view rectangle.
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

    /**
     * Damage applies only while timer is 0, so the 61-tick flicker makes the player immune.
     * Example: with 2 lives, the flicker starts, the sound plays and lives drop to 1. With 1 life,
     * lives drop to 0 and the sound plays with no flicker.
     */
    private void loseLife() {
        if (world.lives > 1 && timer == 0) {
            hurt = true;
            if (world.settings[6] != 0) {
                world.playSound(0, 1);
            }
        }
        if (world.lives > 0 && timer == 0) {
            world.lives--;
        }
        if (world.lives == 0 && timer == 0) {
            if (world.settings[6] != 0) {
                world.playSound(0, 1);
            }
        }
    }

    /**
     * Type 1 returns 1 when a foot probe lies strictly inside the rectangle horizontally, with the
     * feet between 5 above its top and 1 above its bottom; this is tested even when the player is
     * dead. Types 2, 4, 8 to 11, and 3 unless ducking, return 2 on overlap with the box inset by 4
     * pixels. The test uses halved sizes, so an odd rectW reaches one pixel short. Types 5 to 7
     * return 3 when the feet are 7 or more below the top, and 4 when they are in the top 6 pixels.
     */
    public final int check(final int type, final int rectX, final
    int rectY, final int rectW, final int rectH) {
        if (type == 1) {
            if ((active && x + 4 > rectX && y + height > rectY - 5 &&
                    x + 4 < rectX + rectW && y + height < rectY + (rectH - 1))
                    || (active && x + (width - 4) > rectX &&
                    y + height > rectY - 5 && x + (width - 4) <
                    rectX + rectW && y + height < rectY + (rectH - 1))) {
                return 1;
            }
        } else if (type == 2 || (type == 3 && !ducking) || type == 4 || (type
                >= 8 && type <= 11)) {
            if (active && !dead && x + 4 - rectW / 2 <= rectX + rectW / 2 && x
                    + (width - 4) + rectW / 2 >= rectX + rectW / 2 &&
                    y + 4 - rectH / 2 <= rectY + rectH / 2 && y + (height - 4)
                    + rectH / 2 >= rectY + rectH / 2) {
                return 2;
            }
        } else if (type >= 5 && type <= 7) {
            if (active && !dead && x + 4 - rectW / 2 <= rectX + rectW / 2 && x
                    + (width - 4) + rectW / 2 >= rectX + rectW / 2 &&
                    y + height <= rectY + rectH && y + height >= rectY + 7) {
                return 3;
            } else if ((active && !dead && x + 4 > rectX && y + height > rectY
                    && x + 4 < rectX + rectW && y + height < rectY + 6) || (
                    active && !dead && x + (width - 4) > rectX && y + height >
                            rectY && x + (width - 4) < rectX + rectW &&
                            y + height < rectY + 6)) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Type 1 puts the feet on top, shifted by dx and dy, then lets the view follow that carry. It
     * acts only once the arc is past its midpoint minus 2, so early arc steps ignore it; for row 2
     * that means from step 11 of 24. Types 5 and 6 start the action 1 arc, and type 100 costs a
     * life.
     */
    public final void apply(final int type, final int top, final int dx,
                                  final int dy) {
        switch (type) {
            case 1: // Collision with floor
                if (actionFrame > (arcOffsets[animRow].length / 2) - 2) {
                    world.transition = 0;
                    world.idleTimer = 0;
                    sliding = false;
                    onGround = true;
                    falling = false;
                    action = 0;
                    actionFrame = arcOffsets[animRow].length;
                    x = x + dx;
                    y = top - height + dy;
                    if (dx < 0 && x + width / 2 < world.mapOffsetX +
                            world.viewWidth / 2) {
                        world.scrollMap(2, dx, false);
                    }
                    if (dx > 0 && x + width / 2 > world.mapOffsetX +
                            world.viewWidth / 2) {
                        world.scrollMap(3, dx, false);
                    }
                    if (dy < 0 && y + height / 2 < world.mapOffsetY +
                            world.viewHeight / 2) {
                        world.scrollMap(4, dy, false);
                    }
                    if (dy > 0 && y + height / 2 > world.mapOffsetY +
                            world.viewHeight / 2) {
                        world.scrollMap(5, dy, false);
                    }
                    // With no horizontal carry, the same 4-pixel pans used while spawning line the
                    // view up with the facing.
                    if (mode == 1 && dx == 0 && x + width / 2 <
                            world.mapOffsetX + world.viewWidth - world.viewWidth
                                    / 4) {
                        world.scrollMap(2, -4, false);
                    }
                    if (mode == 2 && dx == 0 && x + width /
                            2 > world.mapOffsetX + world.viewWidth / 4) {
                        world.scrollMap(3, 4, false);
                    }
                }
                break;
            case 5:
            case 6:
                action = 1;
                actionFrame = 0;
                falling = false;
                break;
            case 100:
                loseLife();
                break;
        }
    }

    /**
     * The first match wins, and a dead player gets 0. It returns 1 when x is below leftBound and
     * the rectangle's right edge is within hBound left of the centre, and 2 when the right edge of
     * the box is past rightBound and the rectangle's left edge is within hBound right of the
     * centre. Both need the feet between vBound above the rectangle and 2 below its bottom. It
     * returns 3 when y is below leftBound and the rectangle's bottom is within vBound above the
     * feet, and 4 when the feet are past rightBound and its top is within vBound below them.
     */
    public final int check(final int hBound, final int vBound, final int
            rectX, final int rectY, final int rectW, final int rectH, final int
            rightBound, final int leftBound) {
        if (!dead && x < leftBound && rectX + rectW <= x + width / 2 &&
                rectX + rectW + hBound >= x + width / 2 && rectY - vBound <=
                y + height && rectY + rectH + 2 >= y + height) {
            return 1;
        }
        if (!dead && x + width > rightBound && rectX - hBound <= x + width / 2
                && rectX >= x + width / 2 && rectY - vBound <= y + height &&
                rectY + rectH + 2 >= y + height) {
            return 2;
        }
        if (!dead && y < leftBound && rectX - hBound <= x + width / 2 &&
                rectX + rectW + hBound >= x + width / 2 && rectY + rectH <=
                y + height && rectY + rectH + vBound >= y + height) {
            return 3;
        }
        if (!dead && y + height > rightBound && rectX - hBound <= x + width
                / 2 && rectX + rectW + hBound >= x + width / 2 && rectY -
                vBound <= y + height && rectY >= y + height) {
            return 4;
        }
        return 0;
    }
}
