/*
 * Runs the menus, the loading sequence, an unlock-code screen and the level play of a tile-map
 * game on one canvas, driven by a thread that repeats a fixed-delay frame loop. Each frame, run()
 * picks the work from screenState: states 1 and 3 only set the view size, state 2 runs the menu
 * screens through updateScreen and paintScreen, and state 4 runs play through updateGame,
 * paintGame and the shared GameWorld. Key events and polled key states are turned into the codes
 * 4, 6, 2 and 8 for directions, 5 for select and 123 for other keys. Images, number tables, sprite
 * lists, maps and texts are read from /x/g/ resources, most behind an 11-character header and some
 * with a rotating byte offset. The static settings array is kept one value per record store, and
 * the map is pre-rendered into one full-size image or, when memory runs out, into a view-sized
 * window redrawn one tile strip at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import x.g.DevilsFatIncubation;

/**
 * Runnable so that startGame can run run() on its own thread; most state is per instance, but the
 * world, the midlet, the texts, the code tables, the option index and settings are static so
 * static helpers such as loadRecord, saveRecord, releaseKey and getText can reach them.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
   /**
    * Kept only so that quit() can call notifyDestroyed; since it is static, each new canvas
    * replaces it.
    */
   private static DevilsFatIncubation midlet;
   /**
    * Made at the end of the constructor. The canvas passes key state to it through setKey slots 0
    * to 4 (codes 4, 6, 2, 8 and 5 in that order), calls reset before a level is loaded and update
    * once per play frame.
    */
   private static GameWorld gameWorld;
   /**
    * Selects the menu screen while screenState is 2: 1 palette slideshow, 2 one image for 30
    * frames, 3 language grid, 4 loading, 5 option carousel, 6 and 7 scrollable text pages, 9 code
    * entry.
    */
   private int phase;
   /**
    * Progress counter shared by two users: the loading steps 1 to 5 of phase 4 and the
    * one-step-per-frame confirmations of new game, continue and exit, which run up to 6;
    * paintBackdrop(8) draws one dot per step.
    */
   private int step;
   private boolean keyEventsSeen;
   /**
    * Counts presses in screenState 2 until a release. keyPressed acts only when the count reaches
    * 1, so repeats and overlapping presses do nothing until keyReleased sets it back to 0.
    */
   private int anyKeyCount;
   /**
    * These five counters do the same job for polled key states: one per direction, and one shared
    * by fire and GAME_A to GAME_D.
    */
   private int leftKeyCount;
   private int rightKeyCount;
   private int upKeyCount;
   private int downKeyCount;
   private int fireKeyCount;
   /**
    * Ticker width in pixels plus 16. The first drawText call in mode 2 fixes it, and it is 0
    * before that; textX is the ticker's left edge, moved one pixel per frame in phase 5 while the
    * text is wider than the view.
    */
   private int textWidth;
   private int textX;
   private boolean newGameChosen;
   private boolean continueChosen;
   private boolean languageConfirmed;
   /**
    * 1-based language number. It names the text file idioma<n>.utf and the language-specific
    * images of set 9; cursorCol and cursorRow mark the same cell in the grid, so
    * moveLanguageCursor changes all three together.
    */
   private int languageIndex;
   /**
    * Grid size, recomputed on every frame of phase 3 from the language image, which is cut into
    * cells 24 wide and 17 high.
    */
   private int languageCount;
   private int languageCols;
   private int languageRows;
   private int cursorCol;
   private int cursorRow;
   /**
    * Parallel tables read from xgx2 and xgx3. Entry i of codeHints is shown as six digits, and
    * entry i of codeAnswers is the string that must be typed; codeIndex picks the pair.
    */
   private static String[] codeHints;
   private static String[] codeAnswers;
   /**
    * The digits typed so far, built by appending one character per select and limited to six.
    */
   private static String codeEntered = "";
   private int codeIndex;
   private int codeMax;
   /**
    * 0 while fewer than six digits are typed, 1 when six digits do not match, 2 after a match;
    * paintScreen draws a different mark for 1 and 2.
    */
   private int codeStatus;
   /**
    * Frames counted after a match: the flag is saved on frame 1, and the screen is left once the
    * count reaches 25.
    */
   private int codeMatchFrames;
   /**
    * Advanced by paintScreen once per painted frame, and runs from 0 to 7 to blink the input box.
    */
   private int blinkTimer;
   /**
    * 1 shows the two-choice screen, 2 shows the keypad.
    */
   private int codeStep;
   /**
    * On the two-choice screen it holds 1 or 2; on the keypad it holds 0 to 9 for digits, 10 for
    * delete and 11 for going back.
    */
   private int codeCursor;
   /**
    * Set by a select press in phase 9 and used up by the next updateScreen. While it is set,
    * moveCodeCursor ignores input, so the cursor cannot move before the choice is applied.
    */
   private boolean actionPending;
   private static final Random random = new Random();
   /**
    * Play sub-state: 1 start banner, 2 playing, 3 choosing what follows the level, 4 moving to the
    * next stage, 5 and 6 end-of-run banners.
    */
   public int playState;
   /**
    * Counts rejected draws in randomInt; updateGame zeroes it every frame, so the limit of 1000
    * applies per frame.
    */
   private static int randomCalls;
   /**
    * True only while a level can be left for the options. It is set when the start banner ends and
    * when a menu item returns to play, and cleared by banners, by running out of ammo and by
    * opening the options, so the switch happens once.
    */
   private boolean actionReady;
   /**
    * updateGame opens the options once this reaches 500 while actionReady is set; this class only
    * ever sets it back to 0.
    */
   public int idleTimer;
   /**
    * Set to 120 by startLevel. paintHud draws the HUD only at 120 or more, and paint draws a small
    * corner marker below 120, so exactly one of the two appears.
    */
   public int transition;
   /**
    * Per-level state. stage runs from 1 to 10 and, with variant, names the level files; paintHud
    * clamps lives to 0-3, ammo to 0-10, keys to 0-2 and score to 0-999999.
    */
   public int stage;
   public int variant;
   public int lives;
   public int ammo;
   public int bonusType;
   public int keys;
   public int score;
   /**
    * Created once by startGame, and run() loops while running is true. running is volatile because
    * startGame and quit may write it from outside the loop thread, and volatile makes those writes
    * visible to the loop.
    */
   public Thread gameThread;
   public volatile boolean running;
   /**
    * 1 and 3 are one-frame states that set the view size for the menus or for play and then step
    * to 2 or 4; enterOptions and the menu items switch between menus and play by setting 1 or 3.
    */
   private int screenState;
   /**
    * Set by pause and cleared by resume, both synchronized; while it is set, run() skips input and
    * update but still repaints.
    */
   private boolean paused;
   /**
    * Frame counter reused by each phase and play state for timing. Code that changes phase or
    * playState usually sets it back to 0.
    */
   private int stepTimer;
   /**
    * View size requested by setViewport before it is fitted to the screen. viewX, viewY, viewWidth
    * and viewHeight are the resulting centred rectangle that every screen, the HUD and the map
    * draw into.
    */
   private int scaledWidth;
   private int scaledHeight;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   /**
    * Scroll window for the text pages. The margins place the window inside the view, the range
    * fields give its size, the overflow fields say how far the laid-out text reaches past it, and
    * scrollX and scrollY are the text origin that updateScroll clamps.
    */
   private int scrollMarginX;
   private int scrollMarginY;
   private int scrollOverflowX;
   private int scrollOverflowY;
   private int scrollX;
   private int scrollY;
   private int scrollRangeX;
   private int scrollRangeY;
   /**
    * Set to 1 to 4 by onKeyAction from keys 4, 6, 2 and 8 in phases 6 and 7, and zeroed by
    * resetKeyCount, so a page scrolls only until a key is released.
    */
   private int scrollDirection;
   /**
    * drawText mode 3 computes the layout only while this is false; opening a page clears it, so
    * each page is laid out once.
    */
   private boolean textLayoutDone;
   /**
    * Per-character page layout, filled by drawText mode 3 and indexed like the page text. drawText
    * reads these arrays on every frame of phases 6 and 7, and closing the page releases them.
    */
   private int[] charX = null;
   private int[] charY = null;
   private int[] charSrcX = null;
   private int[] charWidth = null;
   /**
    * Five arrow flags that paintScreen turns into arrow sprites. In phase 5, flag 0 marks an item
    * that acts on select, flags 1 and 2 show that the speed can still rise or fall, and flags 3
    * and 4 show that the list can still move up or down.
    */
   private boolean[] navArrows = {false, false, false, false, false};
   private static String gameTitle = "devil's fat incubation";
   private static String siteUrl = " www.acmesoft.example";
   private static String[] copyrightLines = {" acmesoft", "www.acmesoft.example", "\u00a9 2003 acmesoft ",
         "\u00a9 2005 devil's fat incubation "};
   /**
    * Off-screen frame, used only when the platform does not double-buffer and the allocation
    * succeeded.
    */
   private Graphics backBufferGraphics;
   private Image backBuffer;
   private Graphics mapGraphics;
   private Image mapBuffer;
   private Image splashImage;
   private Image languageImage;
   private Image titleImage;
   private Image tileImage;
   private Image panelImage;
   private Image footerImage;
   private Image digitsImage;
   private Image borderImage;
   private Image uiImage;
   private Image fontImage;
   private Image smallFontImage;
   private Image tilesetImage;
   public Image hudImage;
   private Image codeDigitImage;
   private Image codeIntroImage;
   private Image codeEntryImage;
   private Image testImage;
   /**
    * Result of the 82x109 allocation probe in loadScreenImages; the border image is loaded only
    * when the probe succeeds.
    */
   private boolean hasLargeBuffer;
   /**
    * Read from xgx1 in the constructor and released by clearData when phase 1 ends.
    */
   private int[] paletteData = null;
   /**
    * 1-based number of the slideshow image on show, used in the name imagen<n>.png; it is 0 until
    * phase 1 starts.
    */
   private int introFrame;
   /**
    * Index of the red value of the current colour triple in paletteData. It starts at 2, after the
    * two leading values, and grows by 3 per image, so image 2 reads entries 5, 6 and 7.
    */
   private int paletteOffset;
   /**
    * Map size in tiles and tile size in pixels, all taken from the header of the last .map file
    * loaded.
    */
   private int mapCols;
   private int mapRows;
   public int tileX;
   public int tileY;
   /**
    * Window size of the fallback map buffer, rounded up to whole tiles; the image itself is one
    * tile larger in each direction.
    */
   private int bufferWidth;
   private int bufferHeight;
   /**
    * Map pixel shown at the view's top-left corner. It is negative when a map smaller than the
    * view is centred by scrollMap.
    */
   public int mapOffsetX;
   public int mapOffsetY;
   /**
    * Tile column and row of the previous offset; in buffer mode 2, scrollMap redraws only when the
    * offset enters a different tile.
    */
   private int lastTileX;
   private int lastTileY;
   /**
    * 1 means the whole map is pre-rendered into mapBuffer, 2 means mapBuffer is a window redrawn
    * by tile strips.
    */
   private int mapBufferMode;
   /**
    * Tile numbers indexed [row][col], made fresh by loadMap and changed by setTile.
    */
   private byte[][] tileMap = null;
   /**
    * Strings from the language file, looked up by number: option labels, banners, page lines and
    * then the font tables that drawText reads. getText does no bounds check.
    */
   private static String[] texts;
   /**
    * Range that optionIndex may take in phase 5; enterOptions sets optionMin to 0 only when the
    * return-to-play item should be offered.
    */
   private int optionMin;
   private int optionMax;
   private static int optionIndex;
   private static String recordPrefix = "devilsfatincubation";
   /**
    * Persisted values, one record store each: 0 the flag set by an accepted code, 1 stage, 2
    * lives, 3 score, 4 best score, 5 frame delay in ms, 6 an on/off value toggled by menu item 3.
    */
   public static int[] settings = {0, 1, 3, 0, 0, 44, 1};
   /**
    * Copies of settings 1, 4, 5 and 6 as they were last loaded or written; the exit item compares
    * against them to decide whether anything needs saving.
    */
   private int savedLevel;
   private int savedBestStage;
   private int savedSpeed;
   private int savedMusic;
   /**
    * Set when exit is chosen with changed settings, which starts the stepped save in phase 5.
    */
   private boolean saveRequested;

   /**
    * Gives every counter its start value, loads the slideshow table and creates the world. The
    * view starts as the full screen until setViewport narrows it.
    */
   public GameCanvas(DevilsFatIncubation midlet) {
      GameCanvas.midlet = midlet;
      this.phase = 1;
      this.step = 0;
      this.keyEventsSeen = false;
      this.anyKeyCount = 0;
      this.leftKeyCount = 0;
      this.rightKeyCount = 0;
      this.upKeyCount = 0;
      this.downKeyCount = 0;
      this.fireKeyCount = 0;
      this.textWidth = 0;
      this.textX = 9;
      this.newGameChosen = false;
      this.continueChosen = false;
      this.languageConfirmed = false;
      this.languageIndex = 1;
      this.languageCount = 1;
      this.languageCols = 1;
      this.languageRows = 1;
      this.cursorCol = 1;
      this.cursorRow = 1;
      this.codeIndex = 0;
      this.codeMax = 0;
      this.codeStatus = 0;
      this.codeMatchFrames = 0;
      this.blinkTimer = 0;
      this.codeStep = 1;
      this.codeCursor = 1;
      this.actionPending = false;
      this.playState = 1;
      randomCalls = 0;
      this.actionReady = false;
      this.idleTimer = 0;
      this.transition = 120;
      this.stage = 1;
      this.variant = 1;
      this.lives = 3;
      this.ammo = 3;
      this.bonusType = 0;
      this.keys = 0;
      this.score = 0;
      this.screenState = 1;
      this.paused = false;
      this.stepTimer = 0;
      this.scaledWidth = screenWidth;
      this.scaledHeight = screenHeight;
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = this.scaledWidth;
      this.viewHeight = this.scaledHeight;
      this.scrollMarginX = 0;
      this.scrollMarginY = 0;
      this.scrollOverflowX = 0;
      this.scrollOverflowY = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.scrollRangeX = 0;
      this.scrollRangeY = 0;
      this.scrollDirection = 0;
      this.textLayoutDone = false;
      this.hasLargeBuffer = false;
      this.introFrame = 0;
      this.paletteOffset = 0;
      // Loaded here rather than in phase 1, because updateScreen reads paletteData[0] on the very
      // first frame.
      this.loadData("xgx1", ".dat");
      this.mapCols = 0;
      this.mapRows = 0;
      this.tileX = 0;
      this.tileY = 0;
      this.bufferWidth = 0;
      this.bufferHeight = 0;
      this.mapOffsetX = 0;
      this.mapOffsetY = 0;
      this.lastTileX = -1;
      this.lastTileY = -1;
      this.mapBufferMode = 2;
      this.optionMin = 1;
      this.optionMax = 8;
      optionIndex = this.optionMin;
      // The saved copies start equal to the default settings, so the exit item sees no change
      // until phase 4 loads the stored values.
      this.savedLevel = settings[1];
      this.savedBestStage = settings[4];
      this.savedSpeed = settings[5];
      this.savedMusic = settings[6];
      this.saveRequested = false;
      // Created last, once every field is set, and handed this canvas.
      gameWorld = new GameWorld(this);
   }

   public final void run() {
      try {
         // One pass is one frame: update according to screenState, repaint and wait for the paint
         // to finish, then sleep for whatever remains of the frame delay.
         while(this.running) {
            long frameStart = System.currentTimeMillis();
            beginFrame();
            switch(this.screenState) {
            case 1:
               // States 1 and 3 last a single frame. They collect garbage, set the view size for
               // menus (mode 2) or play (mode 3) and move on to 2 or 4.
               System.gc();
               this.setViewport(2);
               ++this.screenState;
               break;
            case 2:
               // The lock is held for the whole update, so pause(), which is synchronized on the
               // same object, cannot change paused or clear keys in the middle of an update.
               synchronized(this) {
                  if (!this.paused) {
                     this.handleHeldKeys(this.getKeyStates());
                     this.updateScreen();
                  }
               }
               break;
            case 3:
               System.gc();
               this.setViewport(3);
               ++this.screenState;
               break;
            case 4:
               synchronized(this) {
                  if (!this.paused) {
                     this.handleHeldKeysStage(this.getKeyStates());
                     this.updateGame();
                  }
               }
               break;
            default:
               break;
            }

            // serviceRepaints returns only after paint has run, so each paint shows the update
            // just made and the elapsed time below includes drawing.
            this.repaint();
            this.serviceRepaints();
            // With a delay of 44 and a frame that took 12 ms, the thread sleeps for 32 ms; a frame
            // that takes longer than the delay gets no sleep at all.
            int elapsed = (int)(System.currentTimeMillis() - frameStart);
            // settings[5] is the frame delay in milliseconds
            if (settings[5] < 30) {
               settings[5] = 30;
            }

            if (elapsed < settings[5]) {
               Thread.sleep(settings[5] - elapsed);
            }
         }

      } catch (Throwable e) {
         // Any exception or error in the loop, an interrupted sleep included, ends the
         // application.
         this.quit();
      }
   }

   /**
    * running is set before the thread starts, so the new loop finds it true; a thread is created
    * only on the first call.
    */
   public final void startGame() {
      this.running = true;
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   private void quit() {
      this.running = false;
      midlet.notifyDestroyed();
   }

   private void yieldThread() {
      Thread.yield();
   }

   public final void showNotify() {
      this.resume();
   }

   public final void hideNotify() {
      this.pause();
   }

   private synchronized void resume() {
      this.paused = false;
   }

   /**
    * Called from hideNotify. In the menus it forgets held keys so nothing is still pressed on
    * return; during play it releases all five world keys and opens the options with the return
    * item, so play resumes only when that item is chosen.
    */
   private synchronized void pause() {
      if (this.screenState == 2) {
         this.anyKeyCount = 0;
         this.leftKeyCount = 0;
         this.rightKeyCount = 0;
         this.upKeyCount = 0;
         this.downKeyCount = 0;
         this.fireKeyCount = 0;
         this.scrollDirection = 0;
      } else if (this.screenState == 4) {
         gameWorld.setKey(0, false);
         gameWorld.setKey(1, false);
         gameWorld.setKey(2, false);
         gameWorld.setKey(3, false);
         gameWorld.setKey(4, false);
         this.enterOptions(1);
      }

      this.yieldThread();
      // The loop runs each frame under this same lock, so the clearing above and paused take
      // effect between frames.
      this.paused = true;
   }

   /**
    * Only screenStates 2 and 4 draw anything; during the one-frame states 1 and 3 the previous
    * picture stays. Without platform double buffering, a frame is composed in the back buffer and
    * copied with one drawImage; if the buffer could not be made, drawing goes straight to the
    * screen.
    */
   public final void paint(Graphics graphics) {
      if (this.screenState == 2) {
         if (this.backBuffer != null && !doubleBuffered) {
            this.paintScreen(this.backBufferGraphics);
            this.drawBorders(this.backBufferGraphics);
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.paintScreen(graphics);
            this.drawBorders(graphics);
         }
      } else if (this.screenState == 4) {
         if (this.backBuffer != null && !doubleBuffered) {
            this.paintGame(this.backBufferGraphics);
            this.drawBorders(this.backBufferGraphics);
            // The small marker is taken from the UI image; paintHud covers the opposite condition.
            if (this.transition < 120) {
               drawImageRegion(this.backBufferGraphics, this.uiImage, 95, 14, 9, 5, screenWidth - 10, screenHeight - 6);
            }
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.paintGame(graphics);
            this.drawBorders(graphics);
            if (this.transition < 120) {
               drawImageRegion(graphics, this.uiImage, 95, 14, 9, 5, screenWidth - 10, screenHeight - 6);
            }
         }
      }
   }

   /**
    * The first key event sets keyEventsSeen, and nothing clears it. From then on, polled key states
    * are ignored and only events drive input.
    */
   public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      this.keyEventsSeen = true;
      // In the menus only the first press before a release acts, through onKeyAction with the same
      // codes that the polling path uses.
      if (this.screenState == 2) {
         ++this.anyKeyCount;
         if (this.anyKeyCount == 1) {
            // Keys 4, 6, 2 and 8 act as arrows, and any other key acts as select.
            if (keyCode == KEY_NUM4 || gameAction == LEFT) {
               this.onKeyAction(4);
               return;
            }

            if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
               this.onKeyAction(6);
               return;
            }

            if (keyCode == KEY_NUM2 || gameAction == UP) {
               this.onKeyAction(2);
               return;
            }

            if (keyCode == KEY_NUM8 || gameAction == DOWN) {
               this.onKeyAction(8);
               return;
            }

            this.onKeyAction(5);
         }
      } else if (this.screenState == 4 && !GameWorld.player.dead) {
         // During play, any key outside the numeric keys and the listed game actions is sent as
         // 123, which opens the options in the middle of a level. The listed keys reach the world
         // only in playState 2, and the codes 0, 1 and 3 that they may send change nothing in
         // sendKey.
         if (keyCode != KEY_NUM0 && keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && gameAction != UP && keyCode != KEY_NUM3 && keyCode != KEY_NUM4 && gameAction != LEFT && keyCode != KEY_NUM5 && gameAction != FIRE && keyCode != KEY_NUM6 && gameAction != RIGHT && keyCode != KEY_NUM7 && gameAction != GAME_A && keyCode != KEY_NUM8 && gameAction != DOWN && keyCode != KEY_NUM9 && gameAction != GAME_B) {
            this.sendKey(123);
            return;
         }

         if (this.playState == 2) {
            if (keyCode == KEY_NUM4 || gameAction == LEFT) {
               this.sendKey(4);
            }

            if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
               this.sendKey(6);
            }

            if (keyCode == KEY_NUM2 || gameAction == UP) {
               this.sendKey(2);
            }

            if (keyCode == KEY_NUM8 || gameAction == DOWN) {
               this.sendKey(8);
            }

            // Key 5, FIRE, GAME_A and GAME_B all press world slot 4.
            if (keyCode == KEY_NUM5 || gameAction == FIRE || gameAction == GAME_A || gameAction == GAME_B) {
               this.sendKey(5);
            }

            if (keyCode == KEY_NUM0) {
               this.sendKey(0);
            }

            if (keyCode == KEY_NUM1) {
               this.sendKey(1);
            }

            if (keyCode == KEY_NUM3) {
               this.sendKey(3);
            }
         }
      }

   }

   public final void keyReleased(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // keyEventsSeen is set here too, so a release alone also switches off polling.
      this.keyEventsSeen = true;
      // A release in the menus zeroes anyKeyCount and scrollDirection whichever key was let go, so
      // the next press of any key acts again.
      if (this.screenState == 2) {
         this.resetKeyCount(123);
      } else if (this.screenState == 4) {
         // Releases mirror keyPressed for the five world keys; keys 0, 1 and 3 need no release
         // because sendKey does nothing for them.
         if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            releaseKey(4);
         }

         if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            releaseKey(6);
         }

         if (keyCode == KEY_NUM2 || gameAction == UP) {
            releaseKey(2);
         }

         if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            releaseKey(8);
         }

         if (keyCode == KEY_NUM5 || gameAction == FIRE || gameAction == GAME_A || gameAction == GAME_B) {
            releaseKey(5);
         }
      }

   }

   // Polled input is only used while no key events have arrived.
   private void handleHeldKeys(int keyStates) {
      // Each counter fires one action per hold.
      if (!this.keyEventsSeen) {
         // For example, holding left for three frames gives counts 1, 2 and 3 and a single
         // onKeyAction(4); on the frame it is let go, resetKeyCount(4) sets the count back to 0.
         if ((keyStates & LEFT_PRESSED) != 0) {
            ++this.leftKeyCount;
            if (this.leftKeyCount == 1) {
               this.onKeyAction(4);
            }
         } else {
            this.resetKeyCount(4);
         }

         if ((keyStates & RIGHT_PRESSED) != 0) {
            ++this.rightKeyCount;
            if (this.rightKeyCount == 1) {
               this.onKeyAction(6);
            }
         } else {
            this.resetKeyCount(6);
         }

         if ((keyStates & UP_PRESSED) != 0) {
            ++this.upKeyCount;
            if (this.upKeyCount == 1) {
               this.onKeyAction(2);
            }
         } else {
            this.resetKeyCount(2);
         }

         if ((keyStates & DOWN_PRESSED) != 0) {
            ++this.downKeyCount;
            if (this.downKeyCount == 1) {
               this.onKeyAction(8);
            }
         } else {
            this.resetKeyCount(8);
         }

         if ((keyStates & FIRE_PRESSED) != 0 || (keyStates & GAME_A_PRESSED) != 0 || (keyStates & GAME_B_PRESSED) != 0 || (keyStates & GAME_C_PRESSED) != 0 || (keyStates & GAME_D_PRESSED) != 0) {
            ++this.fireKeyCount;
            if (this.fireKeyCount == 1) {
               this.onKeyAction(5);
            }
         } else {
            this.resetKeyCount(5);
         }
      }

   }

   /**
    * Polling path for play, used only until the first key event arrives. Unlike the menu path, it
    * presses a world key again on every frame the key is held and releases it on the first frame
    * it is not.
    */
   private void handleHeldKeysStage(int keyStates) {
      if (!this.keyEventsSeen && !GameWorld.player.dead) {
         // When none of these seven bits is set, the frame is passed on as code 123, the value
         // keyPressed uses for keys outside the game set.
         if ((keyStates & UP_PRESSED) == 0 && (keyStates & LEFT_PRESSED) == 0 && (keyStates & FIRE_PRESSED) == 0 && (keyStates & RIGHT_PRESSED) == 0 && (keyStates & GAME_A_PRESSED) == 0 && (keyStates & DOWN_PRESSED) == 0 && (keyStates & GAME_B_PRESSED) == 0) {
            this.sendKey(123);
         } else if (this.playState == 2) {
            if ((keyStates & LEFT_PRESSED) != 0) {
               this.sendKey(4);
            } else {
               releaseKey(4);
            }

            if ((keyStates & RIGHT_PRESSED) != 0) {
               this.sendKey(6);
            } else {
               releaseKey(6);
            }

            if ((keyStates & UP_PRESSED) != 0) {
               this.sendKey(2);
            } else {
               releaseKey(2);
            }

            if ((keyStates & DOWN_PRESSED) != 0) {
               this.sendKey(8);
            } else {
               releaseKey(8);
            }

            if ((keyStates & FIRE_PRESSED) == 0 && (keyStates & GAME_A_PRESSED) == 0 && (keyStates & GAME_B_PRESSED) == 0) {
               releaseKey(5);
            } else {
               this.sendKey(5);
            }
         }
      }

   }

   /**
    * One frame of the menu and loading screens, chosen by phase. Each phase moves itself to the
    * next one and loads or unloads the images involved as part of the switch.
    */
   private void updateScreen() {
      switch(this.phase) {
      case 1:
         this.setViewport(1);
         // paletteData: image count, frames per image, then one RGB triple per image
         if (this.paletteData[0] > 0) {
            // Worked case: with paletteData starting {2, 30}, image 1 uses the triple at 2-4. Once
            // stepTimer reaches 30, that frame swaps in image 2 and triple 5-7. After the next
            // count to 30, introFrame becomes 3 and nothing is loaded, and the following frame
            // releases the table and starts phase 2.
            if (this.introFrame == 0) {
               ++this.introFrame;
               this.paletteOffset = 2;
               this.loadScreenImages(1);
            }

            if (this.introFrame <= this.paletteData[0]) {
               if (this.stepTimer < this.paletteData[1]) {
                  ++this.stepTimer;
                  return;
               }

               this.unloadScreenImages(1);
               ++this.introFrame;
               this.paletteOffset += 3;
               if (this.introFrame <= this.paletteData[0]) {
                  this.loadScreenImages(1);
               }

               this.stepTimer = 0;
               return;
            }

            this.clearData("xgx1");
            this.unloadScreenImages(1);
            this.loadScreenImages(2);
            this.phase = 2;
            this.stepTimer = 0;
            return;
         }

         // A table that lists no images goes straight to phase 2.
         this.clearData("xgx1");
         this.loadScreenImages(2);
         this.phase = 2;
         this.stepTimer = 0;
         return;
      case 2:
         this.setViewport(1);
         // The phase 2 image stays for 30 frames and is then replaced by the language grid.
         if (this.stepTimer < 30) {
            ++this.stepTimer;
            return;
         }

         this.unloadScreenImages(2);
         this.loadScreenImages(3);
         this.phase = 3;
         this.stepTimer = 0;
         return;
      case 3:
         this.setViewport(1);
         // For example, a 72x68 image has a 34-pixel upper half, which gives 3 columns, 2 rows and
         // 6 languages; an image smaller than one cell still yields a count of 1.
         if (this.languageImage != null) {
            int width = this.languageImage.getWidth();
            int height = this.languageImage.getHeight() / 2;
            this.languageCols = width / 24;
            this.languageRows = height / 17;
            this.languageCount = this.languageCols * this.languageRows;
            if (this.languageCount <= 0) {
               this.languageCount = 1;
            }
         }

         if (this.languageConfirmed) {
            this.unloadScreenImages(3);
            this.loadScreenImages(4);
            this.phase = 4;
            this.stepTimer = 0;
            return;
         }
         break;
      case 4:
         // Loading is spread over frames so that paintBackdrop(8) can show its dots between steps.
         // Frames 1-29 only show the panel, 30 reads the seven settings, 31 the texts, 32 may
         // divert to code entry, 34 calls initResources, 35 swaps in the play images and 36 opens
         // the option screen.
         if (this.stepTimer == 0) {
            this.setViewport(1);
         }

         ++this.stepTimer;
         if (this.stepTimer < 30) {
            return;
         }

         if (this.stepTimer == 30) {
            this.step = 1;
            loadRecord(recordPrefix + 0, 0);
            loadRecord(recordPrefix + 1, 1);
            loadRecord(recordPrefix + 2, 2);
            loadRecord(recordPrefix + 3, 3);
            loadRecord(recordPrefix + 4, 4);
            loadRecord(recordPrefix + 5, 5);
            loadRecord(recordPrefix + 6, 6);
            // Stored values of zero or less are replaced: a delay of 0 becomes 30, and a stage or
            // lives value of 0 becomes 1. The checks on indexes 0, 3, 4 and 6 only turn negative
            // values into 0.
            if (settings[0] <= 0) {
               settings[0] = 0;
            }

            if (settings[1] <= 0) {
               settings[1] = 1;
            }

            if (settings[2] <= 0) {
               settings[2] = 1;
            }

            if (settings[3] <= 0) {
               settings[3] = 0;
            }

            if (settings[4] <= 0) {
               settings[4] = 0;
            }

            if (settings[5] <= 0) {
               settings[5] = 30;
            }

            if (settings[6] <= 0) {
               settings[6] = 0;
            }

            // The saved copies now equal what is stored, so the exit item can tell whether
            // anything changed later.
            this.savedLevel = settings[1];
            this.savedBestStage = settings[4];
            this.savedSpeed = settings[5];
            this.savedMusic = settings[6];
            return;
         }

         if (this.stepTimer == 31) {
            this.step = 2;
            // The texts have to be in place before frame 35, because the font image name and every
            // drawText call read them.
            loadTexts("idioma" + this.languageIndex, ".utf");
            return;
         }

         if (this.stepTimer == 32) {
            this.step = 3;
            // Without the flag, code entry opens with a random pair. stepTimer stays at 32
            // meanwhile, so returning to phase 4 resumes at frame 33; with the flag set, this
            // frame does nothing.
            if (settings[0] == 0) {
               this.loadData("xgx2", ".dat");
               this.loadData("xgx3", ".dat");
               this.loadScreenImages(9);
               this.codeIndex = randomInt(0, this.codeMax);
               this.phase = 9;
               return;
            }
         } else {
            if (this.stepTimer == 33) {
               this.step = 4;
               return;
            }

            if (this.stepTimer == 34) {
               this.step = 5;
               initResources();
               return;
            }

            // The play images, including the map buffer, are created while the view has the play
            // size of mode 3, so a fallback map buffer fits the play view; afterwards the view
            // goes back to the menu size.
            if (this.stepTimer == 35) {
               this.unloadScreenImages(4);
               this.setViewport(3);
               this.loadScreenImages(0);
               this.setViewport(2);
               return;
            }

            if (this.stepTimer >= 36) {
               this.stepTimer = 36;
               this.phase = 5;
               return;
            }
         }
         break;
      case 5:
         // The arrows are rebuilt every frame from the current item: 3 and 4 show that the list
         // can still move, 0 marks items that act on select, and 1 and 2 show the speed limits.
         this.navArrows[0] = false;
         this.navArrows[1] = false;
         this.navArrows[2] = false;
         this.navArrows[3] = false;
         this.navArrows[4] = false;
         if (optionIndex <= this.optionMin) {
            optionIndex = this.optionMin;
         } else {
            this.navArrows[3] = true;
         }

         if (optionIndex >= this.optionMax) {
            optionIndex = this.optionMax;
         } else {
            this.navArrows[4] = true;
         }

         // Items are told apart by comparing label texts, not indexes, so two items with the same
         // label would behave alike. Items 0, 3, 6 and 7 only need arrow 0 here, because their
         // actions happen in onKeyAction.
         if (!getText(optionIndex).equals(getText(0)) && !getText(optionIndex).equals(getText(3)) && !getText(optionIndex).equals(getText(6)) && !getText(optionIndex).equals(getText(7))) {
            if (getText(optionIndex).equals(getText(1))) {
               // After select, step rises by one per frame with all arrows hidden. At step 3,
               // stage 1 starts under the play view size; at step 6, screenState 3 hands control
               // to play.
               if (!this.newGameChosen) {
                  this.navArrows[0] = true;
               } else {
                  this.navArrows[0] = false;
                  this.navArrows[1] = false;
                  this.navArrows[2] = false;
                  this.navArrows[3] = false;
                  this.navArrows[4] = false;
                  ++this.step;
                  if (this.step == 3) {
                     this.setViewport(3);
                     this.restartLevel();
                  } else if (this.step >= 6) {
                     this.step = 6;
                     this.newGameChosen = false;
                     this.screenState = 3;
                  }
               }
            } else if (getText(optionIndex).equals(getText(2))) {
               if (!this.continueChosen) {
                  this.navArrows[0] = true;
               } else {
                  this.navArrows[0] = false;
                  this.navArrows[1] = false;
                  this.navArrows[2] = false;
                  this.navArrows[3] = false;
                  this.navArrows[4] = false;
                  ++this.step;
                  // At step 3, lives and score come back from settings, and the stored stage
                  // starts at variant 1.
                  if (this.step == 3) {
                     this.setViewport(3);
                     this.lives = settings[2];
                     this.score = settings[3];
                     this.startLevel(settings[1], 1);
                  } else if (this.step >= 6) {
                     this.step = 6;
                     this.continueChosen = false;
                     this.screenState = 3;
                  }
               }
            } else if (getText(optionIndex).equals(getText(4))) {
               // Keeps the frame delay within 30-90 ms. Arrow 1 (delay can rise) and arrow 2
               // (delay can fall) appear only while that limit has not been reached.
               if (settings[5] <= 30) {
                  settings[5] = 30;
               } else {
                  this.navArrows[2] = true;
               }

               if (settings[5] >= 90) {
                  settings[5] = 90;
               } else {
                  this.navArrows[1] = true;
               }
            } else if (getText(optionIndex).equals(getText(8))) {
               this.navArrows[0] = true;
               // One step per frame: steps 1 and 2 only refresh the saved copies of stage and best
               // score, steps 3 and 4 write the delay and the toggle to their stores if they
               // changed, step 5 does nothing and step 6 quits.
               if (this.saveRequested) {
                  this.navArrows[0] = false;
                  this.navArrows[1] = false;
                  this.navArrows[2] = false;
                  this.navArrows[3] = false;
                  this.navArrows[4] = false;
                  ++this.step;
                  if (this.step == 1) {
                     if (this.savedLevel != settings[1]) {
                        this.savedLevel = settings[1];
                     }
                  } else if (this.step == 2) {
                     if (this.savedBestStage != settings[4]) {
                        this.savedBestStage = settings[4];
                     }
                  } else if (this.step == 3) {
                     if (this.savedSpeed != settings[5]) {
                        saveRecord(recordPrefix + 5, 5);
                        this.savedSpeed = settings[5];
                     }
                  } else if (this.step == 4) {
                     if (this.savedMusic != settings[6]) {
                        saveRecord(recordPrefix + 6, 6);
                        this.savedMusic = settings[6];
                     }
                  } else if (this.step >= 6) {
                     this.step = 6;
                     this.quit();
                  }
               }
            }
         } else {
            this.navArrows[0] = true;
         }

         // scroll the title ticker when it is wider than the view
         if (this.textWidth > this.viewWidth) {
            // For example, a textWidth of 300 in a 176-wide view at viewX 0 moves from 9 to -300
            // over 309 frames and then starts again at 176.
            --this.textX;
            if (this.textX <= -this.textWidth) {
               this.textX = this.viewX + this.viewWidth;
               return;
            }
         }
         break;
      case 6:
      case 7:
         // Pages 6 and 7 only scroll here; updateScroll also sets their arrows.
         this.updateScroll();
         break;
      case 9:
         // Two choices: cursor 1 opens the keypad with the cursor on digit 0, and cursor 2
         // releases the code tables and goes back to loading without setting the flag.
         if (this.codeStep == 1) {
            if (this.actionPending) {
               if (this.codeCursor == 1) {
                  this.codeStep = 2;
                  this.codeCursor = 0;
               } else if (this.codeCursor == 2) {
                  this.clearData("xgx2");
                  this.clearData("xgx3");
                  this.unloadScreenImages(9);
                  this.phase = 4;
               }

               this.actionPending = false;
               return;
            }
            break;
         }

         if (this.codeStep == 2) {
            if (this.actionPending) {
               // Digits are appended up to six, 10 removes the last one, and any other value (11)
               // goes back to the two-choice screen.
               if (this.codeCursor >= 0 && this.codeCursor <= 9) {
                  if (codeEntered.length() < 6) {
                     if (codeEntered == "") {
                        codeEntered = String.valueOf(this.codeCursor);
                     } else {
                        codeEntered = codeEntered.concat(String.valueOf(this.codeCursor));
                     }
                  }
               } else if (this.codeCursor == 10) {
                  // delete the last entered digit
                  String shortened = "";

                  for(int i = 0; i < codeEntered.length() - 1; ++i) {
                     char digit = codeEntered.charAt(i);
                     if (shortened == "") {
                        shortened = String.valueOf(digit);
                     } else {
                        shortened = shortened.concat(String.valueOf(digit));
                     }
                  }

                  codeEntered = shortened.toString();
               } else {
                  this.codeStep = 1;
                  this.codeCursor = 1;
               }

               this.actionPending = false;
            }

            // The result is checked every frame while the cursor is not on 11: fewer than six
            // digits clear the status, six wrong digits set 1, and a match sets 2. A match saves
            // the flag on its first frame, keeps the mark on screen while the count rises to 25,
            // and then leaves.
            if (this.codeCursor != 11) {
               if (codeEntered.length() == 6) {
                  if (codeAnswers[this.codeIndex].equals(codeEntered)) {
                     this.codeStatus = 2;
                     if (this.codeMatchFrames < 25) {
                        ++this.codeMatchFrames;
                        if (this.codeMatchFrames == 1) {
                           settings[0] = 1;
                           saveRecord(recordPrefix + 0, 0);
                           return;
                        }
                        break;
                     }

                     this.clearData("xgx2");
                     this.clearData("xgx3");
                     this.unloadScreenImages(9);
                     this.phase = 4;
                     return;
                  }

                  this.codeStatus = 1;
                  return;
               }

               this.codeStatus = 0;
               return;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the current phase into the centred view. Single images are centred with left + width/2
    * - imageWidth/2, so a 100-pixel image in a 176-wide view at 0 lands at x 38; a screen whose
    * image is missing is left undrawn.
    */
   private void paintScreen(Graphics graphics) {
      int left = this.viewX;
      int top = this.viewY;
      int width = this.viewWidth;
      int height = this.viewHeight;
      switch(this.phase) {
      case 1:
         if (this.splashImage != null) {
            int imageWidth = this.splashImage.getWidth();
            int imageHeight = this.splashImage.getHeight();
            int x = left + width / 2 - imageWidth / 2;
            int y = top + height / 2 - imageHeight / 2;
            this.paintBackdrop(graphics, 1);
            drawImageRegion(graphics, this.splashImage, 0, 0, imageWidth, imageHeight, x, y);
         }
         break;
      case 2:
         if (this.titleImage != null) {
            int imageWidth = this.titleImage.getWidth();
            int imageHeight = this.titleImage.getHeight();
            int x = left + width / 2 - imageWidth / 2;
            int y = top + height / 2 - imageHeight / 2;
            this.paintBackdrop(graphics, 2);
            drawImageRegion(graphics, this.titleImage, 0, 0, imageWidth, imageHeight, x, y);
         }
         break;
      case 3:
         if (this.languageImage != null) {
            int imageWidth = this.languageImage.getWidth();
            int imageHeight = this.languageImage.getHeight() / 2;
            int x = left + width / 2 - imageWidth / 2;
            int y = top + height / 2 - imageHeight / 2;
            this.paintBackdrop(graphics, 3);
            drawImageRegion(graphics, this.languageImage, 0, 0, imageWidth, imageHeight, x, y);
            // the lower half of the image holds the highlighted flags
            drawImageRegion(graphics, this.languageImage, (this.cursorCol - 1) * 24, imageHeight + (this.cursorRow - 1) * 17, 24, 17, x + (this.cursorCol - 1) * 24, y + (this.cursorRow - 1) * 17);
         }
         break;
      case 4:
         if (this.panelImage != null) {
            int imageWidth = this.panelImage.getWidth();
            int imageHeight = this.panelImage.getHeight();
            int x = left + width / 2 - imageWidth / 2;
            int y = top + height / 2 - imageHeight / 2;
            this.paintBackdrop(graphics, 4);
            drawImageRegion(graphics, this.panelImage, 0, 0, imageWidth, imageHeight, x, y);
         }

         if (this.footerImage != null) {
            int imageWidth = this.footerImage.getWidth();
            int imageHeight = this.footerImage.getHeight();
            // The footer is fixed at x 1, one pixel above the bottom of the view, and is not
            // centred.
            drawImageRegion(graphics, this.footerImage, 0, 0, imageWidth, imageHeight, 1, top + height - (imageHeight + 1));
         }

         // The progress dots appear once loading reaches frame 30.
         if (this.stepTimer >= 30) {
            this.paintBackdrop(graphics, 8);
         }
         break;
      case 5:
         // Drawing order matters here: top strip, ticker text, then narrow end caps over the
         // ticker so text sliding past the edges is hidden; after that the central frame, the
         // label, the item's value graphic and the arrows.
         this.paintBackdrop(graphics, 5);

         for(int x = left + 13; x < left + (width - 13); x += 8) {
            drawImageRegion(graphics, this.borderImage, 27, 44, 8, 30, x, top);
         }

         drawImageRegion(graphics, this.borderImage, 27, 0, 13, 30, left, top);
         drawImageRegion(graphics, this.borderImage, 40, 0, 13, 30, left + (width - 13), top);
         // Without the flag, the ticker shows text 13, siteUrl and text 14 in place of gameTitle.
         if (settings[0] == 0) {
            this.drawText(graphics, getText(13) + siteUrl + " " + getText(14), this.textX, top + 15, 2, false);
         } else {
            this.drawText(graphics, gameTitle, this.textX, top + 15, 2, false);
         }

         drawImageRegion(graphics, this.borderImage, 27, 0, 8, 30, left, top);
         drawImageRegion(graphics, this.borderImage, 45, 0, 8, 30, left + (width - 8), top);

         for(int x = left + 27; x < left + (width - 27); x += 18) {
            drawImageRegion(graphics, this.borderImage, 35, 34, 18, 40, x, top + (height / 2 - 13));
         }

         drawImageRegion(graphics, this.borderImage, 0, 0, 27, 74, left, top + (height / 2 - 30));
         drawImageRegion(graphics, this.borderImage, 53, 0, 27, 74, left + (width - 27), top + (height / 2 - 30));
         drawImageRegion(graphics, this.borderImage, 0, 74, 80, 33, left + (width / 2 - 40), top + (height / 2 + 27));
         this.drawText(graphics, getText(optionIndex), left + width / 2, top + (height / 2 + 7), 1, false);
         drawImageRegion(graphics, this.borderImage, 0, 0, 8, 74, left, top + (height / 2 - 30));
         drawImageRegion(graphics, this.borderImage, 72, 0, 8, 74, left + (width - 8), top + (height / 2 - 30));
         // Each item draws its own value graphic under the label; new game, continue and exit show
         // progress dots in its place once chosen.
         if (getText(optionIndex).equals(getText(0))) {
            drawImageRegion(graphics, this.uiImage, 54, 0, 22, 11, left + (width / 2 - 11), top + (height / 2 + 38));
         } else if (getText(optionIndex).equals(getText(1))) {
            if (!this.newGameChosen) {
               drawImageRegion(graphics, this.uiImage, 0, 19, 16, 13, left + (width / 2 - 8), top + (height / 2 + 37));
            } else {
               this.paintBackdrop(graphics, 8);
            }
         } else if (getText(optionIndex).equals(getText(2))) {
            if (!this.continueChosen) {
               drawImageRegion(graphics, this.uiImage, 16, 19, 14, 13, left + (width / 2 - 7), top + (height / 2 + 37));
            } else {
               this.paintBackdrop(graphics, 8);
            }
         } else if (getText(optionIndex).equals(getText(3))) {
            if (settings[6] != 0) {
               drawImageRegion(graphics, this.uiImage, 30, 19, 25, 13, left + (width / 2 - 12), top + (height / 2 + 37));
            } else {
               drawImageRegion(graphics, this.uiImage, 55, 19, 25, 13, left + (width / 2 - 12), top + (height / 2 + 37));
            }
         } else if (getText(optionIndex).equals(getText(4))) {
            int markerX = left + (width / 2 - 4);
            drawImageRegion(graphics, this.uiImage, 78, 32, 24, 11, left + (width / 2 - 12), top + (height / 2 + 38));
            // marker position on the speed bar: one pixel per 2 ms, centred at 60
            switch(settings[5]) {
            case 30:
               markerX += 15;
               break;
            case 32:
               markerX += 14;
               break;
            case 34:
               markerX += 13;
               break;
            case 36:
               markerX += 12;
               break;
            case 38:
               markerX += 11;
               break;
            case 40:
               markerX += 10;
               break;
            case 42:
               markerX += 9;
               break;
            case 44:
               markerX += 8;
               break;
            case 46:
               markerX += 7;
               break;
            case 48:
               markerX += 6;
               break;
            case 50:
               markerX += 5;
               break;
            case 52:
               markerX += 4;
               break;
            case 54:
               markerX += 3;
               break;
            case 56:
               markerX += 2;
               break;
            case 58:
               ++markerX;
               break;
            case 62:
               --markerX;
               break;
            case 64:
               markerX -= 2;
               break;
            case 66:
               markerX -= 3;
               break;
            case 68:
               markerX -= 4;
               break;
            case 70:
               markerX -= 5;
               break;
            case 72:
               markerX -= 6;
               break;
            case 74:
               markerX -= 7;
               break;
            case 76:
               markerX -= 8;
               break;
            case 78:
               markerX -= 9;
               break;
            case 80:
               markerX -= 10;
               break;
            case 82:
               markerX -= 11;
               break;
            case 84:
               markerX -= 12;
               break;
            case 86:
               markerX -= 13;
               break;
            case 88:
               markerX -= 14;
               break;
            case 90:
               markerX -= 15;
               break;
            default:
               break;
            }

            drawImageRegion(graphics, this.uiImage, 102, 32, 8, 11, markerX, top + (height / 2 + 38));
         } else if (getText(optionIndex).equals(getText(5))) {
            // The best score is drawn centred with spacing turned off.
            this.drawText(graphics, String.valueOf(settings[4]), left + width / 2, top + (height / 2 + 43), 1, true);
         } else if (getText(optionIndex).equals(getText(6))) {
            drawImageRegion(graphics, this.uiImage, 80, 19, 14, 13, left + (width / 2 - 7), top + (height / 2 + 37));
         } else if (getText(optionIndex).equals(getText(7))) {
            drawImageRegion(graphics, this.uiImage, 94, 19, 14, 13, left + (width / 2 - 7), top + (height / 2 + 37));
         } else if (getText(optionIndex).equals(getText(8))) {
            if (!this.saveRequested) {
               drawImageRegion(graphics, this.uiImage, 76, 0, 18, 11, left + (width / 2 - 9), top + (height / 2 + 38));
            } else {
               this.paintBackdrop(graphics, 8);
            }
         }

         if (this.navArrows[0]) {
            drawImageRegion(graphics, this.uiImage, 0, 0, 14, 18, left + (width - 21), top + (height / 2 + 25));
         }

         if (this.navArrows[1]) {
            drawImageRegion(graphics, this.uiImage, 0, 32, 17, 19, left + (width / 2 - 39), top + (height / 2 + 34));
         }

         if (this.navArrows[2]) {
            drawImageRegion(graphics, this.uiImage, 17, 32, 17, 19, left + (width / 2 + 22), top + (height / 2 + 34));
         }

         if (this.navArrows[3]) {
            drawImageRegion(graphics, this.uiImage, 14, 0, 20, 18, left + 4, top + (height / 2 - 29));
         }

         if (this.navArrows[4]) {
            drawImageRegion(graphics, this.uiImage, 34, 0, 20, 18, left + 4, top + (height / 2 + 25));
         }
         break;
      case 6:
      case 7:
         // The page text is drawn first and the header strip over it, so lines scrolled upward
         // disappear under the header; drawText itself skips any glyph outside the scroll window.
         if (this.phase == 6) {
            this.paintBackdrop(graphics, 6);
            this.drawText(graphics, getText(16) + "\n" + getText(17) + "\n" + getText(18) + "\n" + getText(19) + "\n" + getText(20) + "\n" + getText(21) + "\n" + getText(22) + "\n" + getText(23) + "\n" + getText(24) + "\n\n" + getText(25) + "\n" + getText(26) + "\n\n" + getText(27) + siteUrl, 0, 0, 3, false);
         } else {
            this.paintBackdrop(graphics, 7);
            this.drawText(graphics, getText(28) + copyrightLines[0] + "\n\n" + getText(29) + "\n" + copyrightLines[1] + "\n\n" + copyrightLines[2] + getText(30) + "\n" + copyrightLines[3] + getText(31), 0, 0, 3, false);
         }

         for(int x = left; x < left + width; x += 32) {
            drawImageRegion(graphics, this.tileImage, 0, 0, 32, 30, x, top);
         }

         for(int x = left + 13; x < left + (width - 13); x += 8) {
            drawImageRegion(graphics, this.borderImage, 27, 44, 8, 30, x, top);
         }

         drawImageRegion(graphics, this.borderImage, 27, 0, 13, 30, left, top);
         drawImageRegion(graphics, this.borderImage, 40, 0, 13, 30, left + (width - 13), top);
         if (this.phase == 6) {
            this.drawText(graphics, getText(6), left + width / 2, top + 15, 1, false);
         } else {
            this.drawText(graphics, getText(7), left + width / 2, top + 15, 1, false);
         }

         drawImageRegion(graphics, this.borderImage, 27, 0, 8, 30, left, top);
         drawImageRegion(graphics, this.borderImage, 45, 0, 8, 30, left + (width - 8), top);
         if (this.navArrows[1]) {
            drawImageRegion(graphics, this.uiImage, 94, 0, 5, 9, left + 1, top + 11);
         }

         if (this.navArrows[2]) {
            drawImageRegion(graphics, this.uiImage, 99, 0, 5, 9, left + (width - 6), top + 11);
         }

         if (this.navArrows[3]) {
            drawImageRegion(graphics, this.uiImage, 95, 9, 9, 5, left + (width / 2 - 4), top + 1);
         }

         if (this.navArrows[4]) {
            drawImageRegion(graphics, this.uiImage, 95, 14, 9, 5, left + (width / 2 - 4), top + 24);
         }
         break;
      case 9:
         // The highlight for the chosen line is cut from the second row of the digit image, at y
         // 15.
         if (this.codeStep == 1) {
            if (this.codeIntroImage != null) {
               int imageWidth = this.codeIntroImage.getWidth();
               int imageHeight = this.codeIntroImage.getHeight();
               int x = left + width / 2 - imageWidth / 2;
               int y = top + height / 2 - imageHeight / 2;
               this.paintBackdrop(graphics, 9);
               drawImageRegion(graphics, this.codeIntroImage, 0, 0, imageWidth, imageHeight, x, y);
               if (this.codeDigitImage != null) {
                  if (this.codeCursor == 1) {
                     drawImageRegion(graphics, this.codeDigitImage, 0, 15, 108, 13, x + 9, y + 95);
                  } else if (this.codeCursor == 2) {
                     drawImageRegion(graphics, this.codeDigitImage, 108, 15, 108, 13, x + 9, y + 110);
                  }
               }
            }
         } else if (this.codeStep == 2 && this.codeEntryImage != null) {
            int imageWidth = this.codeEntryImage.getWidth();
            int imageHeight = this.codeEntryImage.getHeight();
            int x = left + width / 2 - imageWidth / 2;
            int y = top + height / 2 - imageHeight / 2;
            this.paintBackdrop(graphics, 9);
            drawImageRegion(graphics, this.codeEntryImage, 0, 0, imageWidth, imageHeight, x, y);
            if (this.codeDigitImage != null) {
               // Keypad highlight: digit cells are 16 pixels apart starting at x+23, with digits
               // 0-4 on the row at y+76 and 5-9 at y+92, and the two wide keys below at y+108;
               // cursor 7, for example, is drawn at x+55, y+92.
               switch(this.codeCursor) {
               case 0:
                  drawImageRegion(graphics, this.codeDigitImage, 0, 0, 15, 15, x + 23, y + 76);
                  break;
               case 1:
                  drawImageRegion(graphics, this.codeDigitImage, 15, 0, 15, 15, x + 39, y + 76);
                  break;
               case 2:
                  drawImageRegion(graphics, this.codeDigitImage, 30, 0, 15, 15, x + 55, y + 76);
                  break;
               case 3:
                  drawImageRegion(graphics, this.codeDigitImage, 45, 0, 15, 15, x + 71, y + 76);
                  break;
               case 4:
                  drawImageRegion(graphics, this.codeDigitImage, 60, 0, 15, 15, x + 87, y + 76);
                  break;
               case 5:
                  drawImageRegion(graphics, this.codeDigitImage, 75, 0, 15, 15, x + 23, y + 92);
                  break;
               case 6:
                  drawImageRegion(graphics, this.codeDigitImage, 90, 0, 15, 15, x + 39, y + 92);
                  break;
               case 7:
                  drawImageRegion(graphics, this.codeDigitImage, 105, 0, 15, 15, x + 55, y + 92);
                  break;
               case 8:
                  drawImageRegion(graphics, this.codeDigitImage, 120, 0, 15, 15, x + 71, y + 92);
                  break;
               case 9:
                  drawImageRegion(graphics, this.codeDigitImage, 135, 0, 15, 15, x + 87, y + 92);
                  break;
               case 10:
                  drawImageRegion(graphics, this.codeDigitImage, 150, 0, 36, 15, x + 23, y + 108);
                  break;
               case 11:
                  drawImageRegion(graphics, this.codeDigitImage, 186, 0, 36, 15, x + 66, y + 108);
                  break;
               default:
                  break;
               }

               // blinking input cursor
               if (this.blinkTimer < 7) {
                  ++this.blinkTimer;
                  if (this.blinkTimer <= 3) {
                     switch(codeEntered.length()) {
                     case 0:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 18, y + 57);
                        break;
                     case 1:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 33, y + 57);
                        break;
                     case 2:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 48, y + 57);
                        break;
                     case 3:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 63, y + 57);
                        break;
                     case 4:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 78, y + 57);
                        break;
                     case 5:
                        drawImageRegion(graphics, this.codeDigitImage, 222, 0, 15, 15, x + 93, y + 57);
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  this.blinkTimer = 0;
               }

               // The hint fills six 15-pixel slots, and the typed digits use the same slot widths
               // on the input line.
               this.drawDigits(graphics, codeHints[this.codeIndex], x + 18, y + 18, 6);
               this.drawDigits(graphics, codeEntered, x + 18, y + 57, codeEntered.length());
               // Status 1 and status 2 each take a different 14x17 mark from the second row of the
               // digit image, placed just right of the input line.
               if (this.codeStatus == 1) {
                  drawImageRegion(graphics, this.codeDigitImage, 216, 15, 14, 17, x + 111, y + 56);
               } else if (this.codeStatus == 2) {
                  drawImageRegion(graphics, this.codeDigitImage, 230, 15, 14, 17, x + 111, y + 56);
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Applies one menu key to the current phase: 4, 6, 2 and 8 are directions and any other code is
    * select. In phase 3, left and up both move back and right and down both move forward.
    */
   private void onKeyAction(int key) {
      if (key == 4) {
         switch(this.phase) {
         case 3:
            this.moveLanguageCursor(1);
            return;
         case 5:
            // Left raises the delay by 2, making frames slower, and right lowers it; the arrows
            // computed on the previous frame stop it from passing 90 or 30.
            if (getText(optionIndex).equals(getText(4)) && this.navArrows[1]) {
               settings[5] += 2;
               return;
            }
            break;
         case 6:
         case 7:
            this.scrollDirection = 1;
            break;
         case 9:
            this.moveCodeCursor(1);
            return;
         default:
            break;
         }
      } else if (key == 6) {
         switch(this.phase) {
         case 3:
            this.moveLanguageCursor(2);
            return;
         case 5:
            if (getText(optionIndex).equals(getText(4)) && this.navArrows[2]) {
               settings[5] -= 2;
               return;
            }
            break;
         case 6:
         case 7:
            this.scrollDirection = 2;
            break;
         case 9:
            this.moveCodeCursor(2);
            return;
         default:
            break;
         }
      } else if (key == 2) {
         switch(this.phase) {
         case 3:
            this.moveLanguageCursor(1);
            return;
         case 5:
            // The list does not move while new game, continue or exit is running its steps.
            if (!this.newGameChosen && !this.continueChosen && !this.saveRequested && optionIndex > this.optionMin) {
               --optionIndex;
               return;
            }
            break;
         case 6:
         case 7:
            this.scrollDirection = 3;
            break;
         case 9:
            this.moveCodeCursor(3);
            return;
         default:
            break;
         }
      } else if (key == 8) {
         switch(this.phase) {
         case 3:
            this.moveLanguageCursor(2);
            return;
         case 5:
            if (!this.newGameChosen && !this.continueChosen && !this.saveRequested && optionIndex < this.optionMax) {
               ++optionIndex;
               return;
            }
            break;
         case 6:
         case 7:
            this.scrollDirection = 4;
            break;
         case 9:
            this.moveCodeCursor(4);
            return;
         default:
            break;
         }
      } else {
         switch(this.phase) {
         case 3:
            this.moveLanguageCursor(3);
            return;
         case 5:
            // Item 0, offered only when optionMin is 0, returns straight to play through
            // screenState 3.
            if (getText(optionIndex).equals(getText(0))) {
               this.actionReady = true;
               this.idleTimer = 0;
               this.stepTimer = 0;
               this.screenState = 3;
               return;
            }

            if (getText(optionIndex).equals(getText(1))) {
               this.actionReady = true;
               this.idleTimer = 0;
               this.stepTimer = 0;
               // A second select while the steps are running only resets the timers.
               if (!this.newGameChosen) {
                  this.step = 0;
                  this.newGameChosen = true;
                  return;
               }
               break;
            }

            if (getText(optionIndex).equals(getText(2))) {
               this.actionReady = true;
               this.idleTimer = 0;
               this.stepTimer = 0;
               if (!this.continueChosen) {
                  this.step = 0;
                  this.continueChosen = true;
                  return;
               }
               break;
            }

            if (getText(optionIndex).equals(getText(3))) {
               // Menu item 3 flips settings[6] between 0 and 1, and paintScreen shows one of two
               // images for it.
               if (settings[6] != 0) {
                  settings[6] = 0;
                  return;
               }

               settings[6] = 1;
               return;
            }

            if (getText(optionIndex).equals(getText(6))) {
               // Opening a page resets the scroll window to a 2-pixel side margin and a 32-pixel
               // band under the header; a 176x208 view, for example, gives a 172x176 window.
               // Overflow stays 0 until drawText lays out the text.
               this.scrollMarginX = 2;
               this.scrollMarginY = 32;
               this.scrollOverflowX = 0;
               this.scrollOverflowY = 0;
               this.scrollX = this.scrollMarginX;
               this.scrollY = this.scrollMarginY;
               this.scrollRangeX = this.viewWidth - this.scrollMarginX * 2;
               this.scrollRangeY = this.viewHeight - this.scrollMarginY;
               this.textLayoutDone = false;
               this.phase = 6;
               return;
            }

            if (getText(optionIndex).equals(getText(7))) {
               this.scrollMarginX = 2;
               this.scrollMarginY = 32;
               this.scrollOverflowX = 0;
               this.scrollOverflowY = 0;
               this.scrollX = this.scrollMarginX;
               this.scrollY = this.scrollMarginY;
               this.scrollRangeX = this.viewWidth - this.scrollMarginX * 2;
               this.scrollRangeY = this.viewHeight - this.scrollMarginY;
               this.textLayoutDone = false;
               this.phase = 7;
               return;
            }

            if (getText(optionIndex).equals(getText(8)) && !this.saveRequested) {
               // If nothing has changed since loading, exit quits at once; otherwise it starts the
               // stepped save.
               if (this.savedLevel == settings[1] && this.savedBestStage == settings[4] && this.savedSpeed == settings[5] && this.savedMusic == settings[6]) {
                  this.quit();
                  return;
               }

               this.step = 0;
               this.saveRequested = true;
               return;
            }
            break;
         case 6:
         case 7:
            // Closing a page releases its layout arrays, and textLayoutDone is cleared when a page
            // opens again, so the layout is rebuilt.
            this.charX = null;
            this.charY = null;
            this.charSrcX = null;
            this.charWidth = null;
            System.gc();
            this.phase = 5;
            break;
         case 9:
            this.moveCodeCursor(5);
            return;
         default:
            break;
         }
      }

   }

   /**
    * Zeroes the counter for one key code (123 is the any-key count) and stops text-page scrolling
    * whichever code is given.
    */
   private void resetKeyCount(int key) {
      if (key == 123) {
         this.anyKeyCount = 0;
      }

      if (key == 4) {
         this.leftKeyCount = 0;
      }

      if (key == 6) {
         this.rightKeyCount = 0;
      }

      if (key == 2) {
         this.upKeyCount = 0;
      }

      if (key == 8) {
         this.downKeyCount = 0;
      }

      if (key == 5) {
         this.fireKeyCount = 0;
      }

      this.scrollDirection = 0;
   }

   /**
    * Fills or decorates the view behind a screen: kinds 1-3 and 9 fill it with a colour, 4-7 tile
    * it, and 8 draws progress dots.
    */
   private void paintBackdrop(Graphics graphics, int kind) {
      int left = this.viewX;
      int top = this.viewY;
      int width = this.viewWidth;
      int height = this.viewHeight;
      switch(kind) {
      case 1:
         graphics.setClip(left, top, width, height);
         // The slideshow colour is the triple that starts at paletteOffset.
         graphics.setColor(this.paletteData[this.paletteOffset], this.paletteData[this.paletteOffset + 1], this.paletteData[this.paletteOffset + 2]);
         graphics.fillRect(left, top, width, height);
         return;
      case 2:
         graphics.setClip(left, top, width, height);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(left, top, width, height);
         return;
      case 3:
         graphics.setClip(left, top, width, height);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(left, top, width, height);
         return;
      case 4:
      case 5:
      case 6:
      case 7:
         // Tiles are 32x32 and laid from the top-left corner, so the last row and column may hang
         // past the view.
         for(int y = top; y < top + height; y += 32) {
            for(int x = left; x < left + width; x += 32) {
               drawImageRegion(graphics, this.tileImage, 0, 0, 32, 32, x, y);
            }
         }
         return;
      case 8:
         // progress dots, one more per step; the cases fall through on purpose
         if (this.phase == 4) {
            if (this.digitsImage != null) {
               drawImageRegion(graphics, this.digitsImage, 0, 0, 54, 39, left + (width / 2 - 27), top + (height / 2 - 19));
               switch(this.step) {
               case 5:
               case 6:
                  drawImageRegion(graphics, this.digitsImage, 54, 0, 8, 9, left + (width / 2 + 12), top + (height / 2 - 4));
               case 4:
                  drawImageRegion(graphics, this.digitsImage, 54, 0, 8, 9, left + (width / 2 + 4), top + (height / 2 - 4));
               case 3:
                  drawImageRegion(graphics, this.digitsImage, 54, 0, 8, 9, left + (width / 2 - 4), top + (height / 2 - 4));
               case 2:
                  drawImageRegion(graphics, this.digitsImage, 54, 0, 8, 9, left + (width / 2 - 12), top + (height / 2 - 4));
               case 0:
               case 1:
                  drawImageRegion(graphics, this.digitsImage, 54, 0, 8, 9, left + (width / 2 - 20), top + (height / 2 - 4));
                  break;
               default:
                  break;
               }
            }
            return;
         }

         // Outside loading, steps 0 and 1 still draw the first dot after the switch, and values
         // above 6 draw none.
         switch(this.step) {
         case 0:
         case 1:
            break;
         case 5:
         case 6:
            drawImageRegion(graphics, this.uiImage, 104, 0, 8, 9, left + (width / 2 + 12), top + (height / 2 + 39));
         case 4:
            drawImageRegion(graphics, this.uiImage, 104, 0, 8, 9, left + (width / 2 + 4), top + (height / 2 + 39));
         case 3:
            drawImageRegion(graphics, this.uiImage, 104, 0, 8, 9, left + (width / 2 - 4), top + (height / 2 + 39));
         case 2:
            drawImageRegion(graphics, this.uiImage, 104, 0, 8, 9, left + (width / 2 - 12), top + (height / 2 + 39));
            break;
         default:
            return;
         }

         drawImageRegion(graphics, this.uiImage, 104, 0, 8, 9, left + (width / 2 - 20), top + (height / 2 + 39));
         break;
      case 9:
         graphics.setClip(left, top, width, height);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(left, top, width, height);
         return;
      default:
         break;
      }

   }

   /**
    * Moves the index and the grid cell together and wraps at both ends. On a 3x2 grid, going back
    * from cell (1,1) with index 1 lands on cell (3,2) with index 6; after the choice is confirmed,
    * every move is ignored.
    */
   private void moveLanguageCursor(int direction) {
      if (!this.languageConfirmed) {
         switch(direction) {
         case 1:
            --this.cursorCol;
            --this.languageIndex;
            if (this.cursorCol < 1) {
               this.cursorCol = this.languageCols;
               --this.cursorRow;
               if (this.cursorRow < 1) {
                  this.cursorRow = this.languageRows;
               }
            }

            if (this.languageIndex < 1) {
               this.languageIndex = this.languageCount;
               return;
            }
            break;
         case 2:
            ++this.cursorCol;
            ++this.languageIndex;
            if (this.cursorCol > this.languageCols) {
               this.cursorCol = 1;
               ++this.cursorRow;
               if (this.cursorRow > this.languageRows) {
                  this.cursorRow = 1;
               }
            }

            if (this.languageIndex > this.languageCount) {
               this.languageIndex = 1;
               return;
            }
            break;
         case 3:
            this.languageConfirmed = true;
            break;
         default:
            break;
         }

      }
   }

   /**
    * Draws the first count characters of digits as 15-pixel glyphs from the top row of the code
    * digit image, glyph n at x 15n; a character that is not a digit makes Integer.parseInt throw
    * NumberFormatException.
    */
   private void drawDigits(Graphics graphics, String digits, int x, int y, int count) {
      int index = 0;
      int offset = 0;

      while(index < count) {
         int srcX = 15 * Integer.parseInt(String.valueOf(digits.charAt(index)));
         drawImageRegion(graphics, this.codeDigitImage, srcX, 0, 15, 15, x + offset, y);
         ++index;
         offset += 15;
      }

   }

   /**
    * On the two-choice screen any direction swaps between 1 and 2. Input is ignored while a choice
    * is pending and after the code has matched.
    */
   private void moveCodeCursor(int direction) {
      if (this.codeStep == 1) {
         if (!this.actionPending) {
            switch(direction) {
            case 1:
            case 2:
            case 3:
            case 4:
               if (this.codeCursor == 1) {
                  this.codeCursor = 2;
               } else if (this.codeCursor == 2) {
                  this.codeCursor = 1;
               }
               break;
            case 5:
               this.actionPending = true;
               break;
            default:
               break;
            }

            return;
         }
      } else if (this.codeStep == 2 && !this.actionPending && this.codeStatus != 2) {
         // keypad layout: digits 0-4 and 5-9 in two rows, then delete (10) and back (11)
         switch(direction) {
         case 1:
            --this.codeCursor;
            if (this.codeCursor < 0) {
               this.codeCursor = 11;
            }
            break;
         case 2:
            ++this.codeCursor;
            if (this.codeCursor > 11) {
               this.codeCursor = 0;
            }
            break;
         // Up: the top row 0-4 wraps to delete (10), the bottom row 5-9 moves up five, and both
         // wide keys go to 7. Down works the other way: 3 goes to 8, 8 goes to 10, and 10 or 11 go
         // to 2.
         case 3:
            if (this.codeCursor >= 0 && this.codeCursor <= 4) {
               this.codeCursor = 10;
               return;
            }

            if (this.codeCursor >= 5 && this.codeCursor <= 9) {
               this.codeCursor -= 5;
               return;
            }

            this.codeCursor = 7;
            return;
         case 4:
            if (this.codeCursor >= 0 && this.codeCursor <= 4) {
               this.codeCursor += 5;
               return;
            }

            if (this.codeCursor >= 5 && this.codeCursor <= 9) {
               this.codeCursor = 10;
               return;
            }

            this.codeCursor = 2;
            return;
         case 5:
            this.actionPending = true;
            break;
         default:
            break;
         }
      }

   }

   /**
    * One play frame, chosen by playState: 1 start banner, 2 playing, 3 choose what follows a
    * level, 4 move to the next stage, 5 and 6 end of run.
    */
   private void updateGame() {
      randomCalls = 0;
      switch(this.playState) {
      case 1:
         this.idleTimer = 0;
         // The banner lasts 25 frames and the world is updated only on the first of them; after
         // that, play begins with actionReady set.
         if (this.stepTimer < 25) {
            ++this.stepTimer;
            this.actionReady = false;
            if (this.stepTimer == 1) {
               gameWorld.update();
               return;
            }
            break;
         }

         this.actionReady = true;
         this.playState = 2;
         this.stepTimer = 0;
         return;
      case 2:
         // With no ammo left, the route to the options is closed and the level ends 40 frames
         // later; the world keeps updating meanwhile.
         if (this.ammo <= 0) {
            this.ammo = 0;
            this.actionReady = false;
            if (this.stepTimer < 40) {
               ++this.stepTimer;
            } else {
               this.playState = 3;
               this.stepTimer = 0;
            }
         }

         gameWorld.update();
         // After 500 idle frames in mid-level, the options open in the same way as a non-game key
         // would open them.
         if (this.idleTimer >= 500 && this.actionReady) {
            this.actionReady = false;
            this.enterOptions(1);
            return;
         }
         break;
      case 3:
         this.actionReady = false;
         this.idleTimer = 0;
         // Without the flag, or once stage 10 is done, the run ends; otherwise the next stage
         // follows.
         if (settings[0] == 0) {
            this.playState = 6;
            return;
         }

         if (this.stage < 10) {
            this.playState = 4;
            return;
         }

         this.playState = 6;
         return;
      case 4:
         this.actionReady = false;
         this.idleTimer = 0;
         if (settings[0] == 0) {
            this.playState = 6;
            return;
         }

         // Frame 1 raises the stage and saves stage, lives and score. When the count reaches 25,
         // startLevel loads the new stage and, for variant 1, sets playState back to 1 for its
         // banner.
         if (this.stepTimer < 25) {
            ++this.stepTimer;
            if (this.stepTimer == 1) {
               ++this.stage;
               this.saveProgress(this.stage, this.lives, this.score);
               return;
            }
            break;
         }

         this.startLevel(this.stage, 1);
         this.stepTimer = 0;
         return;
      case 5:
      case 6:
         this.actionReady = false;
         this.idleTimer = 0;
         if (settings[0] == 0) {
            if (this.stepTimer < 25) {
               ++this.stepTimer;
               return;
            }

            this.enterOptions(2);
            this.stepTimer = 0;
            return;
         }

         // Frame 1 stores only a new best score, because stage 0 skips the progress records; after
         // 25 frames the options open without the return item.
         if (this.stepTimer < 25) {
            ++this.stepTimer;
            if (this.stepTimer == 1) {
               this.saveProgress(0, 0, this.score);
               return;
            }
            break;
         }

         this.enterOptions(2);
         this.stepTimer = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Map, world and HUD first. During the banner states a strip across the middle shows the
    * state's text: text 9 plus the stage number when a level starts, or text 15 instead when the
    * flag is not set.
    */
   private void paintGame(Graphics graphics) {
      this.drawMap(graphics);
      GameWorld.draw(graphics);
      this.paintHud(graphics);
      if (this.playState == 1 || this.playState == 4 || this.playState == 5 || this.playState == 6) {
         int left = this.viewX;
         int top = this.viewY;
         int width = this.viewWidth;
         int height = this.viewHeight;

         for(int x = left; x < left + width; x += 32) {
            drawImageRegion(graphics, this.tileImage, 0, 0, 32, 30, x, top + (height / 2 - 15));
         }

         for(int x = left + 27; x < left + (width - 27); x += 18) {
            drawImageRegion(graphics, this.borderImage, 35, 34, 18, 40, x, top + (height / 2 - 20));
         }

         drawImageRegion(graphics, this.borderImage, 0, 17, 27, 40, left, top + (height / 2 - 20));
         drawImageRegion(graphics, this.borderImage, 53, 17, 27, 40, left + (width - 27), top + (height / 2 - 20));
         switch(this.playState) {
         case 1:
            if (settings[0] == 0) {
               this.drawText(graphics, getText(15), left + width / 2, top + height / 2, 1, false);
               break;
            }

            this.drawText(graphics, getText(9) + " " + this.stage, left + width / 2, top + height / 2, 1, false);
            break;
         case 4:
            this.drawText(graphics, getText(10), left + width / 2, top + height / 2, 1, false);
            break;
         case 5:
            this.drawText(graphics, getText(11), left + width / 2, top + height / 2, 1, false);
            break;
         case 6:
            this.drawText(graphics, getText(12), left + width / 2, top + height / 2, 1, false);
            break;
         default:
            break;
         }

         drawImageRegion(graphics, this.borderImage, 0, 17, 8, 40, left, top + (height / 2 - 20));
         drawImageRegion(graphics, this.borderImage, 72, 17, 8, 40, left + (width - 8), top + (height / 2 - 20));
      }

   }

   /**
    * Presses the world key for a direction or fire code. Code 123 opens the options only in
    * mid-level with actionReady set, and clears that flag so it happens only once.
    */
   private void sendKey(int key) {
      if (key == 4) {
         gameWorld.setKey(0, true);
      }

      if (key == 6) {
         gameWorld.setKey(1, true);
      }

      if (key == 2) {
         gameWorld.setKey(2, true);
      }

      if (key == 8) {
         gameWorld.setKey(3, true);
      }

      if (key == 5) {
         gameWorld.setKey(4, true);
      }

      if (key == 123 && this.playState == 2 && this.actionReady) {
         this.actionReady = false;
         this.enterOptions(1);
      }

   }

   /**
    * Releases the world key for a direction or fire code; 123 and any other code are ignored.
    */
   private static void releaseKey(int key) {
      if (key == 4) {
         gameWorld.setKey(0, false);
      }

      if (key == 6) {
         gameWorld.setKey(1, false);
      }

      if (key == 2) {
         gameWorld.setKey(2, false);
      }

      if (key == 8) {
         gameWorld.setKey(3, false);
      }

      if (key == 5) {
         gameWorld.setKey(4, false);
      }

   }

   private void restartLevel() {
      this.startLevel(1, 1);
   }

   /**
    * Resets the world, loads f<stage>n<variant>.spr and .map, centres the view on the player and
    * sets ammo and bonusType. Stage 4 with variant 2, for example, loads f4n2, keeps the current
    * ammo and sets bonusType to 5.
    */
   public final void startLevel(int stage, int variant) {
      this.transition = 120;
      this.stage = stage;
      this.variant = variant;
      this.keys = 0;
      if (this.stage > 10) {
         this.stage = 10;
      }

      // Variant 1 shows the start banner, and any other variant goes straight to play.
      if (this.variant == 1) {
         this.playState = 1;
      } else {
         this.playState = 2;
      }

      // settings[0] == 0: not unlocked, only the demo level is playable
      if (settings[0] == 0) {
         this.lives = 3;
         this.ammo = 6;
         this.bonusType = 0;
         this.score = 0;
         gameWorld.reset();
         this.loadSprites("f3n1", ".spr");
         // The sprites are loaded before the map because the player position they set is used to
         // centre the view; scrollMap then clamps the offset and redraws the buffer.
         this.mapOffsetX = GameWorld.player.x + GameWorld.player.width / 2 - this.viewWidth / 2;
         this.mapOffsetY = GameWorld.player.y + GameWorld.player.height / 2 - this.viewHeight / 2;
         this.loadMap("f3n1", ".map");
         this.scrollMap(1, 0, true);
         return;
      }

      // Lives and score are reset only for stage 1 with variant 1; later stages keep them.
      if (this.stage == 1 && this.variant == 1) {
         this.lives = 3;
         this.score = 0;
      }

      gameWorld.reset();
      this.loadSprites("f" + this.stage + "n" + this.variant, ".spr");
      this.mapOffsetX = GameWorld.player.x + GameWorld.player.width / 2 - this.viewWidth / 2;
      this.mapOffsetY = GameWorld.player.y + GameWorld.player.height / 2 - this.viewHeight / 2;
      this.loadMap("f" + this.stage + "n" + this.variant, ".map");
      this.scrollMap(1, 0, true);
      // Stages 1, 2 and 8 get 3 ammo, stage 3 gets 6, 4-5 with variant 1 get 10, 6, 7 and 9 with
      // variant 1 get 6, and 10 with variant 1 gets 9; other variants keep the ammo they had.
      // bonusType ends as 0 for 1-3 and 8, 5 for 4-5, and 3 for 6, 7, 9 and 10.
      switch(this.stage) {
      case 1:
      case 2:
      case 8:
         this.ammo = 3;
         this.bonusType = 0;
         return;
      case 3:
         this.ammo = 6;
         this.bonusType = 0;
         return;
      case 4:
      case 5:
         if (this.variant == 1) {
            this.ammo = 10;
            this.bonusType = 5;
            return;
         }

         this.bonusType = 5;
         return;
      case 6:
      case 7:
      case 9:
         if (this.variant == 1) {
            this.ammo = 6;
            break;
         }

         this.bonusType = 3;
         return;
      case 10:
         if (this.variant == 1) {
            this.ammo = 9;
            break;
         }
         break;
      default:
         return;
      }

      this.bonusType = 3;
   }

   /**
    * Draws only while transition is 120 or more. It clamps lives, score, ammo and keys in place,
    * so values set out of range elsewhere are corrected on the next painted frame.
    */
   private void paintHud(Graphics graphics) {
      if (this.transition >= 120) {
         int left = this.viewX;
         int top = this.viewY;
         int width = this.viewWidth;
         int height = this.viewHeight;
         if (this.lives < 0) {
            this.lives = 0;
         }

         if (this.lives > 3) {
            this.lives = 3;
         }

         // one heart per life; the cases fall through on purpose
         switch(this.lives) {
         case 3:
            drawImageRegion(graphics, this.hudImage, 88, 32, 7, 7, left + 18, top + 2);
         case 2:
            drawImageRegion(graphics, this.hudImage, 88, 32, 7, 7, left + 10, top + 2);
         case 1:
            drawImageRegion(graphics, this.hudImage, 88, 32, 7, 7, left + 2, top + 2);
            break;
         default:
            break;
         }

         if (this.score < 0) {
            this.score = 0;
         }

         if (this.score > 999999) {
            this.score = 999999;
         }

         // Six zero-padded digits at 7 pixels each fill the 42 pixels left of the right edge, so
         // 1234 shows as 001234.
         this.drawNumber(graphics, String.valueOf(this.score), left + (width - 42), top + 2, 6, 1);
         if (this.ammo < 0) {
            this.ammo = 0;
         }

         if (this.ammo > 10) {
            this.ammo = 10;
         }

         drawImageRegion(graphics, this.hudImage, 180, 18, 11, 15, left + 2, top + (height - 17));
         this.drawNumber(graphics, String.valueOf(this.ammo), left + 15, top + (height - 9), 2, 1);
         if (this.keys < 0) {
            this.keys = 0;
         }

         if (this.keys > 2) {
            this.keys = 2;
         }

         drawImageRegion(graphics, this.hudImage, 171, 41, 13, 9, left + (width - 30), top + (height - 11));
         this.drawNumber(graphics, String.valueOf(this.keys), left + (width - 15), top + (height - 9), 2, 1);
      }

   }

   /**
    * For 0 <= min <= max it returns a value in [min, max]. Shifting left by one and then right
    * with >>> clears the sign bit, so each remainder is non-negative, and draws below min are
    * retried. Once randomCalls passes 1000 within a frame, min is returned. For a negative min the
    * first draw is always accepted and made negative half the time, so randomInt(-3, 3) gives -3
    * to 3.
    */
   public static int randomInt(int min, int max) {
      boolean negate = (random.nextInt() << 1 >>> 1) % 2 == 1;
      int value = (random.nextInt() << 1 >>> 1) % (max + 1);

      while(value < min) {
         value = (random.nextInt() << 1 >>> 1) % (max + 1);
         ++randomCalls;
         if (randomCalls > 1000) {
            value = min;
         }
      }

      return negate && min < 0 ? -value : value;
   }

   /**
    * Mode 1 offers item 0 (return to play), and any other mode starts at item 1. Setting
    * screenState to 1 makes the next frame apply the menu view size.
    */
   private void enterOptions(int mode) {
      if (mode == 1) {
         this.optionMin = 0;
      } else {
         this.optionMin = 1;
      }

      this.phase = 5;
      optionIndex = this.optionMin;
      this.screenState = 1;
   }

   /**
    * Writes stage, lives and score to stores 1-3 unless stage or lives is 0, and raises the best
    * score in store 4. It runs on the loop thread, and running is true again before the loop next
    * tests it.
    */
   private void saveProgress(int stage, int lives, int score) {
      this.running = false;
      if (stage != 0 && lives != 0) {
         settings[1] = stage;
         settings[2] = lives;
         settings[3] = score;
         saveRecord(recordPrefix + 1, 1);
         saveRecord(recordPrefix + 2, 2);
         saveRecord(recordPrefix + 3, 3);
      }

      if (score > settings[4]) {
         settings[4] = score;
         saveRecord(recordPrefix + 4, 4);
      }

      this.running = true;
   }

   /**
    * Moves the page 5 pixels per frame and then clamps it: scrollX stays between marginX -
    * overflowX and marginX, so a margin of 2 and an overflow of 40 allow 2 down to -38. Each arrow
    * shows while movement in its direction is still possible.
    */
   private void updateScroll() {
      switch(this.scrollDirection) {
      case 1:
         if (this.scrollX < this.scrollMarginX) {
            this.scrollX += 5;
         }
         break;
      case 2:
         if (this.scrollX > -(this.scrollOverflowX - this.scrollMarginX)) {
            this.scrollX -= 5;
         }
         break;
      case 3:
         if (this.scrollY < this.scrollMarginY) {
            this.scrollY += 5;
         }
         break;
      case 4:
         if (this.scrollY > -(this.scrollOverflowY - this.scrollMarginY)) {
            this.scrollY -= 5;
         }
         break;
      default:
         break;
      }

      if (this.scrollX >= this.scrollMarginX) {
         this.scrollX = this.scrollMarginX;
         this.navArrows[1] = false;
      } else {
         this.navArrows[1] = true;
      }

      if (this.scrollX <= -(this.scrollOverflowX - this.scrollMarginX)) {
         if (this.scrollOverflowX > 0) {
            this.scrollX = -(this.scrollOverflowX - this.scrollMarginX);
         }

         this.navArrows[2] = false;
      } else {
         this.navArrows[2] = true;
      }

      if (this.scrollY >= this.scrollMarginY) {
         this.scrollY = this.scrollMarginY;
         this.navArrows[3] = false;
      } else {
         this.navArrows[3] = true;
      }

      if (this.scrollY <= -(this.scrollOverflowY - this.scrollMarginY)) {
         if (this.scrollOverflowY > 0) {
            this.scrollY = -(this.scrollOverflowY - this.scrollMarginY);
         }

         this.navArrows[4] = false;
         return;
      }

      this.navArrows[4] = true;
   }

   // mode 0/1: left/centred text, 2: title ticker, 3: scrollable wrapped page.
   // Font metrics come from the language file: texts 33-36 spacing, line gap, glyph row and height,
   // text 37 the character set, followed by glyph x offsets and widths; the last entry is the space width.
   private void drawText(Graphics graphics, String text, int x, int y, int mode, boolean noSpacing) {
      char matched = ' ';
      int offsetX = 0;
      int spacing = Integer.parseInt(getText(33));
      int lineGap = Integer.parseInt(getText(34));
      int srcX = 0;
      int srcY = Integer.parseInt(getText(35));
      int glyphWidth = 0;
      int glyphHeight = Integer.parseInt(getText(36));
      int spaceWidth = Integer.parseInt(getText(texts.length - 1));
      int length = text.length();
      int charsetLength = getText(37).length();
      int totalWidth = 0;
      int lineWidth = 0;
      int startX = x;
      int wrapIndex = 0;
      int rowWidth = 0;
      int runX = 0;
      // Finds the width table. With a 10-character set, entries 38-47 hold glyph x positions,
      // 48-57 widths and 58 the space width, so texts has 59 entries and (58 - 39) / 2 + 39 = 48.
      int widthBase = (texts.length - 1 - 39) / 2 + 32 + 7;
      if (noSpacing) {
         spacing = 0;
      }

      // Modes 0-2 measure and draw on every call; mode 3 lays the page out once and afterwards
      // only redraws from the stored positions.
      if (mode <= 2 || mode == 3 && !this.textLayoutDone) {
         if (mode <= 2) {
            // Measuring pass: each glyph adds its width plus spacing, and a space subtracts
            // spacing. lineWidth keeps the width up to the last space that still fits in viewWidth
            // - 16, which is where a line is broken.
            for(int i = 0; i < length; ++i) {
               char ch = text.charAt(i);

               for(int k = 0; k < charsetLength; ++k) {
                  if (ch == getText(37).charAt(k)) {
                     totalWidth += Integer.parseInt(getText(k + widthBase));
                     break;
                  }
               }

               if (ch != ' ') {
                  totalWidth += spacing;
               } else {
                  totalWidth -= spacing;
               }

               if (ch == ' ' && totalWidth > this.viewWidth - 16) {
                  runX = spaceWidth;
               }

               if (ch == ' ' && lineWidth + (totalWidth - runX - lineWidth) <= this.viewWidth - 16 || ch == ' ' && lineWidth + (totalWidth - lineWidth) > this.viewWidth - 16 && wrapIndex == 0) {
                  ++wrapIndex;
                  lineWidth = totalWidth - spaceWidth;
               }
            }
         }

         switch(mode) {
         case 1:
            // Centred text that does not fit is drawn as two lines: the first is centred on
            // lineWidth and raised by a full glyph height, and the rest is centred again when
            // drawing reaches the break.
            if (totalWidth > this.viewWidth - 16 && lineWidth != 0) {
               x -= lineWidth / 2;
               y -= glyphHeight;
               break;
            }

            x -= totalWidth / 2;
            y -= glyphHeight / 2;
            break;
         case 2:
            // The ticker width is fixed by the first call, so later changes to the text do not
            // change how far it scrolls.
            if (this.textWidth == 0) {
               this.textWidth = totalWidth + 16;
            }

            if (this.textWidth <= this.viewWidth) {
               x = this.viewX + this.viewWidth / 2 - totalWidth / 2;
            }

            y -= glyphHeight / 2;
            break;
         case 3:
            // One slot per character of the page text, line breaks and spaces included, so the
            // drawing loop below can use the same index.
            this.charX = new int[length];
            this.charY = new int[length];
            this.charSrcX = new int[length];
            this.charWidth = new int[length];
            break;
         default:
            break;
         }

         for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);

            for(int k = 0; k < charsetLength; ++k) {
               if (ch == getText(37).charAt(k)) {
                  matched = getText(37).charAt(k);
                  srcX = Integer.parseInt(getText(32 + k + 6));
                  glyphWidth = Integer.parseInt(getText(k + widthBase));
                  break;
               }
            }

            // runX measures the current line. A space that still fits starts a look-ahead over the
            // following word, and if that word would pass scrollRangeX the space is turned into a
            // line break.
            if (mode == 3) {
               if (ch == matched) {
                  int next = runX + glyphWidth;
                  if (ch != ' ') {
                     runX = next + spacing;
                  } else {
                     runX = next - spacing;
                  }
               }

               if (ch == ' ' && runX - spaceWidth < this.scrollRangeX) {
                  if (lineWidth == 0) {
                     wrapIndex = i;
                  }
               } else {
                  lineWidth = 0;
                  wrapIndex = 0;
               }

               // look ahead to see whether the next word still fits on this line
               if (wrapIndex != 0) {
                  int j = wrapIndex;

                  while(true) {
                     if (j >= length) {
                        break;
                     }

                     if (j != wrapIndex) {
                        for(int k = 0; k < charsetLength; ++k) {
                           if (text.charAt(j) == getText(37).charAt(k)) {
                              lineWidth += Integer.parseInt(getText(k + widthBase));
                              break;
                           }
                        }

                        if (text.charAt(j) != ' ') {
                           lineWidth += spacing;
                        } else {
                           lineWidth -= spacing;
                        }
                     } else {
                        lineWidth = runX - spacing;
                     }

                     if (text.charAt(j) != '\n' && text.charAt(j) != ' ' && j > i && lineWidth > this.scrollRangeX) {
                        ch = '\n';
                        lineWidth = 0;
                        wrapIndex = 0;
                        break;
                     }

                     if (text.charAt(j) == '\n' && j > i || text.charAt(j) == ' ' && j > i) {
                        lineWidth = 0;
                        wrapIndex = 0;
                        break;
                     }

                     ++j;
                  }
               } else if (ch == ' ' && runX - spaceWidth >= this.scrollRangeX) {
                  ch = '\n';
               }
            }

            if (ch == '\n') {
               if (mode == 3) {
                  offsetX = 0;
                  x = startX;
                  y += glyphHeight + lineGap;
                  runX = 0;
               }
            } else if (ch == ' ') {
               // Break point for left or centred text: at the space where offsetX reaches
               // lineWidth - 16, the rest moves one line down. offsetX is set so that, after the
               // space's own advance, the next glyph starts at offset 0 when the space glyph is
               // spaceWidth wide.
               if (mode <= 1 && totalWidth > this.viewWidth - 16 && offsetX + spaceWidth >= lineWidth - 16) {
                  offsetX = -(spaceWidth - spacing);
                  if (mode == 0) {
                     x = startX;
                  } else {
                     x = startX - (totalWidth - (lineWidth + spaceWidth)) / 2;
                  }

                  y += glyphHeight;
                  lineWidth = totalWidth - (lineWidth + spaceWidth);
               }
            } else if (mode <= 2) {
               drawImageRegion(graphics, this.fontImage, srcX, srcY, glyphWidth, glyphHeight, x + offsetX, y);
            }

            // Positions are stored relative to the page. rowWidth starts again at each line start
            // and sets the horizontal overflow.
            if (mode == 3) {
               this.charX[i] = x + offsetX;
               this.charY[i] = y;
               if (offsetX <= 0) {
                  rowWidth = 0;
               }

               if (ch == matched) {
                  this.charSrcX[i] = srcX;
                  this.charWidth[i] = glyphWidth;
                  int next = rowWidth + glyphWidth;
                  if (ch != ' ') {
                     rowWidth = next + spacing;
                  } else {
                     rowWidth = next - spacing;
                  }
               }

               // For example, a 190-pixel row with spacing 1 and a space width of 4 in a 172-pixel
               // window gives an overflow of 190 - 1 + 4 - 172 = 21.
               if (this.scrollOverflowX < rowWidth - spacing && rowWidth - spacing > this.scrollRangeX) {
                  this.scrollOverflowX = rowWidth - spacing + spaceWidth - this.scrollRangeX;
               }

               // Vertical overflow is taken from the lowest line laid out so far, plus one line
               // gap.
               if (y + glyphHeight > this.scrollRangeY - this.scrollMarginY) {
                  this.scrollOverflowY = y + glyphHeight + lineGap - this.scrollRangeY;
               }
            }

            if (ch == matched) {
               int next = offsetX + glyphWidth;
               if (ch != ' ') {
                  offsetX = next + spacing;
               } else {
                  offsetX = next - spacing;
               }
            }
         }

         this.textLayoutDone = true;
      }

      // Every frame, each glyph is offset by the scroll origin and drawn only if it overlaps the
      // window; all glyphs come from the single font row at srcY.
      if (mode == 3) {
         int baseX = this.viewX + this.scrollX;
         int baseY = this.viewY + this.scrollY;
         int clipX = this.viewX + this.scrollMarginX;
         int clipY = this.viewY + this.scrollMarginY;

         for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != '\n' && ch != ' ' && baseX + this.charX[i] + this.charWidth[i] > clipX && baseX + this.charX[i] < clipX + this.scrollRangeX && baseY + this.charY[i] + glyphHeight > clipY && baseY + this.charY[i] < clipY + this.scrollRangeY) {
               drawImageRegion(graphics, this.fontImage, this.charSrcX[i], srcY, this.charWidth[i], glyphHeight, baseX + this.charX[i], baseY + this.charY[i]);
            }
         }
      }

   }

   /**
    * Pads with zeros on the left to the digits count and draws exactly that many 6-pixel glyphs
    * with gap pixels between them. A longer number shows only its leading digits, so 123 with a
    * count of 2 shows 12, and a minus sign makes Integer.parseInt throw.
    */
   public final void drawNumber(Graphics graphics, String number, int x, int y, int digits, int gap) {
      String padding = "";
      int length = number.length();
      String padded;
      if (length < digits) {
         for(int i = length; i < digits; ++i) {
            if (padding == "") {
               padding = "0";
            } else {
               padding = padding.concat("0");
            }
         }

         padded = padding.concat(number);
      } else {
         padded = number.toString();
      }

      int index = 0;
      int offset = 0;

      while(index < digits) {
         int srcX = 6 * Integer.parseInt(String.valueOf(padded.charAt(index)));
         drawImageRegion(graphics, this.smallFontImage, srcX, 0, 6, 7, x + offset, y);
         ++index;
         offset += 6 + gap;
      }

   }

   // mode 1: full screen, 2: at most 220x220, 3: at most 240x240, centred
   private void setViewport(int mode) {
      this.scaledWidth = screenWidth;
      this.scaledHeight = screenHeight;
      if (mode == 1) {
         this.scaledWidth = screenWidth;
         this.scaledHeight = screenHeight;
      } else if (mode == 2) {
         if (screenWidth > 220) {
            this.scaledWidth = 220;
         }

         if (screenHeight > 220) {
            this.scaledHeight = 220;
         }
      } else if (mode == 3) {
         this.scaledWidth = 240;
         this.scaledHeight = 240;
      }

      // For example, a 240x320 screen in mode 2 gets a 220x220 view at (10, 50); in mode 3 a
      // 176x208 screen is smaller than 240 each way, so the view is the whole screen.
      if (screenWidth > this.scaledWidth) {
         this.viewX = screenWidth / 2 - this.scaledWidth / 2;
         this.viewWidth = this.scaledWidth;
      } else {
         this.viewX = 0;
         this.viewWidth = screenWidth;
      }

      if (screenHeight > this.scaledHeight) {
         this.viewY = screenHeight / 2 - this.scaledHeight / 2;
         this.viewHeight = this.scaledHeight;
      } else {
         this.viewY = 0;
         this.viewHeight = screenHeight;
      }

   }

   /**
    * Paints the screen outside the view black and draws a light line along the view's edge. The
    * side bars cover only the view's height, while the top and bottom bars span the full width, so
    * the corners are filled as well.
    */
   private void drawBorders(Graphics graphics) {
      int left = this.viewX;
      int top = this.viewY;
      int width = this.viewWidth;
      int height = this.viewHeight;
      if (left > 0) {
         graphics.setClip(0, top, left, height);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, top, left, height);
         graphics.setColor(240, 240, 240);
         graphics.drawLine(left - 1, top, left - 1, top + height);
         graphics.setClip(left + width, top, screenWidth - (left + width), height);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(left + width, top, screenWidth - (left + width), height);
         graphics.setColor(240, 240, 240);
         graphics.drawLine(left + width, top, left + width, top + height);
      }

      if (top > 0) {
         graphics.setClip(0, 0, screenWidth, top);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, screenWidth, top);
         graphics.setColor(240, 240, 240);
         graphics.drawLine(left - 1, top - 1, left + width, top - 1);
         graphics.setClip(0, top + height, screenWidth, screenHeight - (top + height));
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, top + height, screenWidth, screenHeight - (top + height));
         graphics.setColor(240, 240, 240);
         graphics.drawLine(left - 1, top + height, left + width, top + height);
      }

   }

   // A .gfc file is a PNG whose signature/IHDR prefix and IEND trailer were
   // replaced by an 11-byte header; they are put back before decoding.
   private Image loadImage(String name, String ext) {
      // size starts at 13 = 16 restored bytes + 8 trailer bytes - 11 header bytes, so a 100-byte
      // file becomes a 113-byte array. The resource is read twice: once to count its bytes, then
      // to fill the array.
      int size = 13;
      byte[] data = null;
      byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
      byte[] pngTrailer = new byte[]{73, 69, 78, 68, -82, 66, 96, -126};
      String magic = "";
      Image image = null;

      try {
         InputStream in = this.getClass().getResourceAsStream("/x/g/" + name + ext);

         while(in.read() != -1) {
            ++size;
         }

         data = new byte[size];
         in.close();
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

      try {
         InputStream in = this.getClass().getResourceAsStream("/x/g/" + name + ext);
         if (ext.equals(".gfc")) {
            for(int i = 0; i <= 15; ++i) {
               data[i] = pngHeader[i];
            }

            for(int i = 1; i <= 11; ++i) {
               if (magic == "") {
                  magic = String.valueOf((char)in.read());
               } else {
                  magic = magic.concat(String.valueOf((char)in.read()));
               }
            }

            for(int i = 16; i < size - 8; ++i) {
               data[i] = (byte)in.read();
            }

            for(int i = size - 8; i < size; ++i) {
               data[i] = pngTrailer[i - (size - 8)];
            }

            // A wrong header drops the data, Image.createImage below then fails, and null is
            // returned.
            if (!magic.equals("XtremeGameX")) {
               data = null;
               System.out.println("CORRUPTO " + name + ext);
            }
         }

         in.close();
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         System.out.println(e);
      }

      return image;
   }

   /**
    * Loads one screen's images and skips any already loaded; set 0, handled by the default case,
    * is the play set. Every call also tries to make the back buffer.
    */
   private void loadScreenImages(int set) {
      this.createBackBuffer();
      System.gc();
      switch(set) {
      case 1:
         try {
            if (this.splashImage == null) {
               this.splashImage = Image.createImage("/x/g/imagen" + this.introFrame + ".png");
            }
         } catch (Exception e) {
            System.out.println(e);
         }
         return;
      case 2:
         if (this.titleImage == null) {
            this.titleImage = this.loadImage("xgamex1", ".gfc");
         }
         break;
      case 3:
         try {
            if (this.languageImage == null) {
               this.languageImage = Image.createImage("/x/g/idiomas.png");
            }
         } catch (Exception e) {
            System.out.println(e);
         }
         return;
      case 4:
         if (this.tileImage == null) {
            this.tileImage = this.loadImage("xgamex2", ".gfc");
         }

         if (this.panelImage == null) {
            this.panelImage = this.loadImage("xgamex3", ".gfc");
         }

         if (this.footerImage == null) {
            this.footerImage = this.loadImage("xgamex4", ".gfc");
         }

         if (this.digitsImage == null) {
            this.digitsImage = this.loadImage("xgamex5", ".gfc");
         }
         break;
      case 9:
         if (this.codeDigitImage == null) {
            this.codeDigitImage = this.loadImage("xgamex100" + this.languageIndex, ".gfc");
         }

         if (this.codeIntroImage == null) {
            this.codeIntroImage = this.loadImage("xgamex200" + this.languageIndex, ".gfc");
         }

         if (this.codeEntryImage == null) {
            this.codeEntryImage = this.loadImage("xgamex300" + this.languageIndex, ".gfc");
         }
         break;
      default:
         if (this.uiImage == null) {
            this.uiImage = this.loadImage("xgamex7", ".gfc");
         }

         if (this.fontImage == null) {
            // The font file name ends with text 32, so the texts must be loaded before this set.
            this.fontImage = this.loadImage("xgamex8" + getText(32), ".gfc");
         }

         if (this.smallFontImage == null) {
            this.smallFontImage = this.loadImage("xgamex9", ".gfc");
         }

         if (this.tilesetImage == null) {
            this.tilesetImage = this.loadImage("xgamex10", ".gfc");
         }

         if (this.hudImage == null) {
            this.hudImage = this.loadImage("xgamex11", ".gfc");
         }

         // The map buffer is allocated before the probe, so the probe measures the memory left
         // after it.
         this.createMapBuffer();

         // probe for spare memory before loading the border image
         try {
            if (this.testImage == null) {
               this.testImage = Image.createImage(82, 109);
               this.hasLargeBuffer = true;
            }
         } catch (OutOfMemoryError e) {
            this.testImage = null;
            this.hasLargeBuffer = false;
            System.gc();
         }

         if (this.testImage != null) {
            this.testImage = null;
            System.gc();
         }

         if (this.hasLargeBuffer && this.borderImage == null) {
            this.borderImage = this.loadImage("xgamex6", ".gfc");
         }
         break;
      }

   }

   /**
    * Clears one set's fields so the images can be collected. Set 4 keeps tileImage, which later
    * screens still use for tiling.
    */
   private void unloadScreenImages(int set) {
      switch(set) {
      case 1:
         this.splashImage = null;
         break;
      case 2:
         this.titleImage = null;
         break;
      case 3:
         this.languageImage = null;
         break;
      case 4:
         this.panelImage = null;
         this.footerImage = null;
         this.digitsImage = null;
         break;
      case 9:
         this.codeDigitImage = null;
         this.codeIntroImage = null;
         this.codeEntryImage = null;
         break;
      default:
         break;
      }

      System.gc();
   }

   /**
    * Makes the off-screen frame once, and only when the platform does not double-buffer; after an
    * OutOfMemoryError, paint draws directly instead.
    */
   private void createBackBuffer() {
      System.gc();

      try {
         if (this.backBuffer == null && !doubleBuffered) {
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            this.backBufferGraphics = this.backBuffer.getGraphics();
         }
      } catch (OutOfMemoryError e) {
         this.backBufferGraphics = null;
         this.backBuffer = null;
         System.gc();
      }

   }

   // Records are '&'-separated numbers ended by '|'; each byte is offset by 128
   // minus a counter that advances with every '|'.
   private void loadSprites(String name, String ext) {
      int keyStep = 0;
      int key = 0;
      int record = 1;
      int field = -1;
      String magic = "";
      String[] values = new String[]{"0", "0", "0", "0", "0", "0"};

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream("/x/g/" + name + ext)) != null) {
            if (ext.equals(".spr")) {
               for(int i = 1; i <= 11; ++i) {
                  if (magic == "") {
                     magic = String.valueOf((char)in.read());
                  } else {
                     magic = magic.concat(String.valueOf((char)in.read()));
                  }
               }

               if (magic.equals("XtremeGameX")) {
                  int read;
                  while((read = in.read()) != -1) {
                     char ch;
                     // The key goes 0, -1, -2, -3, -4, -1, ... as records end, so bytes are
                     // decoded with offsets 128, 127, 126, 125, 124, 127, and so on. Characters
                     // other than '&', '|' and digits are skipped.
                     if ((ch = (char)(read - (128 + key))) == '&' || ch == '|' || ch >= '0' && ch <= '9') {
                        if (ch == '|') {
                           ++keyStep;
                           key = -keyStep;
                           if (keyStep > 3) {
                              keyStep = 0;
                           }
                        }

                        // field starts at -1 and each '&' opens the next field, so every record
                        // has to begin with '&' and can hold at most six fields.
                        if (ch == '&') {
                           ++field;
                        }

                        if (ch != '&' && ch != '|') {
                           String digit = String.valueOf(ch);
                           if (values[field] == "0") {
                              values[field] = digit.toString();
                           } else {
                              values[field] = values[field].concat(digit);
                           }
                        }

                        if (ch == '|') {
                           // the first record places the player, the rest add sprites by type
                           if (record == 1) {
                              GameWorld.player.reset(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
                           } else if (Integer.parseInt(values[0]) >= 5 && Integer.parseInt(values[0]) <= 7) {
                              GameWorld.addWalker(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                           } else if (Integer.parseInt(values[0]) >= 2 && Integer.parseInt(values[0]) <= 4) {
                              GameWorld.addShooter(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                           } else if (Integer.parseInt(values[0]) == 1) {
                              GameWorld.addPatroller(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                           } else if (Integer.parseInt(values[0]) >= 8 && Integer.parseInt(values[0]) <= 9) {
                              GameWorld.addPickup(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                           }

                           ++record;
                           field = -1;
                           values[0] = "0";
                           values[1] = "0";
                           values[2] = "0";
                           values[3] = "0";
                           values[4] = "0";
                           values[5] = "0";
                        }
                     }
                  }
               } else {
                  System.out.println("CORRUPTO " + name + ext);
               }
            }

            in.close();
            return;
         }

         System.out.println("ERROR " + name + ext);
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

   }

   // First pass counts the '|'-terminated values, second pass stores them.
   private void loadData(String name, String ext) {
      int keyStep = 0;
      int key = 0;
      String magic = "";
      int index = 0;
      int count = 0;
      String value = "";

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream("/x/g/" + name + ext)) != null) {
            if (ext.equals(".dat")) {
               for(int i = 1; i <= 11; ++i) {
                  if (magic == "") {
                     magic = String.valueOf((char)in.read());
                  } else {
                     magic = magic.concat(String.valueOf((char)in.read()));
                  }
               }

               if (magic.equals("XtremeGameX")) {
                  int read;
                  while((read = in.read()) != -1) {
                     char ch;
                     // The first pass still moves the key on at each '|', because every later byte
                     // is decoded with it.
                     if ((ch = (char)(read - (128 + key))) == '|') {
                        if (ch == '|') {
                           ++keyStep;
                           key = -keyStep;
                           if (keyStep > 3) {
                              keyStep = 0;
                           }
                        }

                        if (ch == '|') {
                           ++count;
                        }
                     }
                  }

                  // codeMax ends as the last index of whichever code table was loaded last, and
                  // codeIndex indexes both tables, so the two files need the same number of
                  // entries.
                  if (name.equals("xgx1")) {
                     this.paletteData = new int[count];
                  } else if (name.equals("xgx2")) {
                     codeHints = new String[count];
                     this.codeMax = count - 1;
                  } else if (name.equals("xgx3")) {
                     codeAnswers = new String[count];
                     this.codeMax = count - 1;
                  }
               } else {
                  System.out.println("CORRUPTO " + name + ext);
               }
            }

            keyStep = 0;
            key = 0;
            magic = "";
            in.close();
         } else {
            System.out.println("ERROR " + name + ext);
         }
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream("/x/g/" + name + ext)) != null) {
            if (ext.equals(".dat")) {
               for(int i = 1; i <= 11; ++i) {
                  if (magic == "") {
                     magic = String.valueOf((char)in.read());
                  } else {
                     magic = magic.concat(String.valueOf((char)in.read()));
                  }
               }

               if (magic.equals("XtremeGameX")) {
                  int read;
                  while((read = in.read()) != -1) {
                     char ch;
                     if ((ch = (char)(read - (128 + key))) == '|' || ch >= '0' && ch <= '9') {
                        if (ch == '|') {
                           ++keyStep;
                           key = -keyStep;
                           if (keyStep > 3) {
                              keyStep = 0;
                           }
                        }

                        if (ch != '|') {
                           String digit = String.valueOf(ch);
                           if (value == "") {
                              value = digit.toString();
                           } else {
                              value = value.concat(digit);
                           }
                        }

                        if (ch == '|') {
                           // Values are stored in file order, and palette entries are parsed as
                           // ints.
                           if (name.equals("xgx1")) {
                              this.paletteData[index] = Integer.parseInt(value);
                           } else if (name.equals("xgx2")) {
                              codeHints[index] = value.toString();
                           } else if (name.equals("xgx3")) {
                              codeAnswers[index] = value.toString();
                           }

                           ++index;
                           value = "";
                        }
                     }
                  }
               } else {
                  System.out.println("CORRUPTO " + name + ext);
               }
            }

            in.close();
            return;
         }

         System.out.println("ERROR " + name + ext);
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

   }

   private void clearData(String name) {
      if (name.equals("xgx1")) {
         this.paletteData = null;
      } else if (name.equals("xgx2")) {
         codeHints = null;
      } else if (name.equals("xgx3")) {
         codeAnswers = null;
      }

      System.gc();
   }

   // Header: columns, rows, tile width and tile height, then one byte per tile.
   private void loadMap(String name, String ext) {
      int field = -1;
      String magic = "";
      String[] values = new String[4];

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream("/x/g/" + name + ext)) != null) {
            if (ext.equals(".map")) {
               for(int i = 1; i <= 11; ++i) {
                  if (magic == "") {
                     magic = String.valueOf((char)in.read());
                  } else {
                     magic = magic.concat(String.valueOf((char)in.read()));
                  }
               }

               if (magic.equals("XtremeGameX")) {
                  int value;
                  // The header bytes only have 128 subtracted, with no rotating key, and the
                  // header ends at the first decoded '|' (124).
                  while((value = in.read() - 128) != 124) {
                     char ch;
                     if ((ch = (char)value) == '&' || ch == '|' || ch >= '0' && ch <= '9') {
                        if (ch == '&') {
                           ++field;
                        }

                        if (ch != '&' && ch != '|') {
                           String digit = String.valueOf(ch);
                           if (field >= 0 && field <= 3) {
                              if (values[field] == null) {
                                 values[field] = digit.toString();
                              } else {
                                 values[field] = values[field].concat(digit);
                              }
                           }
                        }
                     }
                  }

                  this.mapCols = Integer.parseInt(values[0]);
                  this.mapRows = Integer.parseInt(values[1]);
                  this.tileX = Integer.parseInt(values[2]);
                  this.tileY = Integer.parseInt(values[3]);
                  // The old map is released and garbage collected before the new array is made, so
                  // both are not held at once.
                  this.tileMap = null;
                  System.gc();
                  this.tileMap = new byte[this.mapRows][this.mapCols];

                  for(int row = 0; row < this.mapRows; ++row) {
                     int col = 0;

                     while(col < this.mapCols) {
                        int read;
                        // Bytes below 33 are skipped as separators, and every other byte is stored
                        // as read - 161, so 161 becomes 0 and 180 becomes 19.
                        if ((read = in.read()) >= 33) {
                           this.tileMap[row][col] = (byte)(read - 33 - 128);
                           ++col;
                        }
                     }
                  }
               } else {
                  System.out.println("CORRUPTO " + name + ext);
               }
            }

            in.close();
            return;
         }

         System.out.println("ERROR " + name + ext);
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

   }

   // Tries to prerender the whole map; falls back to a view-sized buffer.
   private void createMapBuffer() {
      System.gc();
      this.loadMap("f1n1", ".map");

      try {
         this.mapBufferMode = 1;
         if (this.mapBuffer == null) {
            this.mapBuffer = Image.createImage(this.mapCols * this.tileX, this.mapRows * this.tileY);
            this.mapGraphics = this.mapBuffer.getGraphics();
         }
      } catch (OutOfMemoryError e) {
         this.mapGraphics = null;
         this.mapBuffer = null;
         System.gc();
         this.createFallbackBuffer();
      }

   }

   /**
    * Rounds the view up to whole tiles and adds one tile each way, so a 170x208 view with 16-pixel
    * tiles gives a 176x208 window and a 192x224 image.
    */
   private void createFallbackBuffer() {
      System.gc();
      int width = this.viewWidth;
      int height = this.viewHeight;

      try {
         this.mapBufferMode = 2;
         this.bufferWidth = width / this.tileX * this.tileX;
         this.bufferHeight = height / this.tileY * this.tileY;
         if (this.bufferWidth < width) {
            this.bufferWidth += this.tileX;
         }

         if (this.bufferHeight < height) {
            this.bufferHeight += this.tileY;
         }

         if (this.mapBuffer == null) {
            this.mapBuffer = Image.createImage(this.bufferWidth + this.tileX, this.bufferHeight + this.tileY);
            this.mapGraphics = this.mapBuffer.getGraphics();
         }
      } catch (Exception e) {
         System.out.println(e);
      }

   }

   /**
    * Mode 1 copies the view's part of the full map image. In mode 2 the buffer starts on a tile
    * boundary, so only the remainder is offset: mapOffsetX 37 with 16-pixel tiles shifts it by 5.
    */
   private void drawMap(Graphics graphics) {
      if (this.mapBufferMode == 1) {
         copyImageRegion(graphics, this.mapBuffer, this.viewX, this.viewY, this.viewWidth, this.viewHeight, -(this.mapOffsetX - this.viewX), -(this.mapOffsetY - this.viewY));
      } else if (this.mapBufferMode == 2) {
         copyImageRegion(graphics, this.mapBuffer, this.viewX, this.viewY, this.viewWidth, this.viewHeight, -(this.mapOffsetX % this.tileX - this.viewX), -(this.mapOffsetY % this.tileY - this.viewY));
      }

   }

   /**
    * Draws every map tile into the full-size buffer at col*tileX, row*tileY.
    */
   private void renderMap() {
      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            byte tile = 31;
            if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
               tile = this.tileMap[row][col];
            }

            this.drawTile(tile, col * this.tileX, row * this.tileY);
         }
      }

   }

   // Shifts the buffer by one tile in the scroll direction, then redraws the given tile range.
   private void redrawMapRegion(int direction, int fromCol, int fromRow, int toCol, int toRow) {
      // Directions 2 and 3 shift the buffer by one column, right or left, and 4 and 5 by one row,
      // down or up. The copies start from the far side, so no strip is read after it has been
      // overwritten.
      if (direction == 2) {
         for(int x = this.bufferWidth; x > 0; x -= this.tileX) {
            copyImageRegion(this.mapGraphics, this.mapBuffer, x, 0, this.tileX, this.bufferHeight + this.tileY, this.tileX, 0);
         }
      }

      if (direction == 3) {
         for(int x = 0; x < this.bufferWidth; x += this.tileX) {
            copyImageRegion(this.mapGraphics, this.mapBuffer, x, 0, this.tileX, this.bufferHeight + this.tileY, -this.tileX, 0);
         }
      }

      if (direction == 4) {
         for(int y = this.bufferHeight; y > 0; y -= this.tileY) {
            copyImageRegion(this.mapGraphics, this.mapBuffer, 0, y, this.bufferWidth + this.tileX, this.tileY, 0, this.tileY);
         }
      }

      if (direction == 5) {
         for(int y = 0; y < this.bufferHeight; y += this.tileY) {
            copyImageRegion(this.mapGraphics, this.mapBuffer, 0, y, this.bufferWidth + this.tileX, this.tileY, 0, -this.tileY);
         }
      }

      for(int row = fromRow; row <= toRow; ++row) {
         for(int col = fromCol; col <= toCol; ++col) {
            byte tile = 31;
            // Buffer cell (col, row) shows map tile (col + mapOffsetX/tileX, row +
            // mapOffsetY/tileY), and cells outside the map get tile 31.
            if (col + this.mapOffsetX / this.tileX >= 0 && col + this.mapOffsetX / this.tileX < this.mapCols && row + this.mapOffsetY / this.tileY >= 0 && row + this.mapOffsetY / this.tileY < this.mapRows) {
               tile = this.tileMap[row + this.mapOffsetY / this.tileY][col + this.mapOffsetX / this.tileX];
            }

            this.drawTile(tile, col * this.tileX, row * this.tileY);
         }
      }

   }

   /**
    * Moves the view by amount pixels along x for directions 2 and 3 or along y for 4 and 5;
    * direction 1 only clamps and redraws everything.
    */
   public final void scrollMap(int direction, int amount, boolean redraw) {
      // Within 5 pixels of a map edge, the step is replaced by a single pixel in that direction.
      if (direction == 3 && this.mapOffsetX + this.viewWidth >= this.mapCols * this.tileX - 5) {
         amount = 1;
      }

      if (direction == 2 && this.mapOffsetX <= 5) {
         amount = -1;
      }

      if (direction == 5 && this.mapOffsetY + this.viewHeight >= this.mapRows * this.tileY - 5) {
         amount = 1;
      }

      if (direction == 4 && this.mapOffsetY <= 5) {
         amount = -1;
      }

      if (direction == 2 || direction == 3) {
         this.mapOffsetX += amount;
      }

      if (direction == 4 || direction == 5) {
         this.mapOffsetY += amount;
      }

      if (this.mapOffsetX + this.viewWidth >= this.mapCols * this.tileX) {
         this.mapOffsetX = this.mapCols * this.tileX - this.viewWidth;
      }

      if (this.mapOffsetX <= 0) {
         this.mapOffsetX = 0;
      }

      if (this.mapOffsetY + this.viewHeight >= this.mapRows * this.tileY) {
         this.mapOffsetY = this.mapRows * this.tileY - this.viewHeight;
      }

      if (this.mapOffsetY <= 0) {
         this.mapOffsetY = 0;
      }

      // A map smaller than the view is centred with a negative offset, so a 160-pixel map in a
      // 176-pixel view gives -8.
      if (this.mapCols * this.tileX <= this.viewWidth) {
         this.mapOffsetX = -(this.viewWidth / 2 - this.mapCols * this.tileX / 2);
      }

      if (this.mapRows * this.tileY <= this.viewHeight) {
         this.mapOffsetY = -(this.viewHeight / 2 - this.mapRows * this.tileY / 2);
      }

      // In mode 2 the window is redrawn only when the offset enters a new tile: 31 to 33 with
      // 16-pixel tiles moves from tile 1 to tile 2. Each call shifts the buffer by at most one
      // tile, so a single call must not move more than one tile.
      if (this.mapBufferMode == 1) {
         if (redraw) {
            this.renderMap();
         }
      } else if (this.mapBufferMode == 2) {
         if (direction == 1) {
            this.redrawMapRegion(direction, 0, 0, this.bufferWidth / this.tileX, this.bufferHeight / this.tileY);
         }

         if (direction == 2 && this.mapOffsetX / this.tileX != this.lastTileX) {
            this.redrawMapRegion(direction, 0, 0, 0, this.bufferHeight / this.tileY);
         }

         if (direction == 3 && this.mapOffsetX / this.tileX != this.lastTileX) {
            this.redrawMapRegion(direction, this.bufferWidth / this.tileX, 0, this.bufferWidth / this.tileX, this.bufferHeight / this.tileY);
         }

         if (direction == 4 && this.mapOffsetY / this.tileY != this.lastTileY) {
            this.redrawMapRegion(direction, 0, 0, this.bufferWidth / this.tileX, 0);
         }

         if (direction == 5 && this.mapOffsetY / this.tileY != this.lastTileY) {
            this.redrawMapRegion(direction, 0, this.bufferHeight / this.tileY, this.bufferWidth / this.tileX, this.bufferHeight / this.tileY);
         }

         this.lastTileX = this.mapOffsetX / this.tileX;
         this.lastTileY = this.mapOffsetY / this.tileY;
      }

   }

   /**
    * Classifies the tile under pixel (x, y): 19 gives 104, other values up to 19 (negative bytes
    * included) give 4, 20 gives 2, 21-26 give 1, 27-30 give 101, and larger values or points
    * outside the map give 0.
    */
   public final int tileType(int x, int y) {
      if (x < this.mapCols * this.tileX && y < this.mapRows * this.tileY && x >= 0 && x / this.tileX <= this.mapCols && y >= 0 && y / this.tileY <= this.mapRows) {
         return this.tileMap[y / this.tileY][x / this.tileX] == 19 ? 104 : (this.tileMap[y / this.tileY][x / this.tileX] <= 19 ? 4 : (this.tileMap[y / this.tileY][x / this.tileX] == 20 ? 2 : (this.tileMap[y / this.tileY][x / this.tileX] >= 27 && this.tileMap[y / this.tileY][x / this.tileX] <= 30 ? 101 : (this.tileMap[y / this.tileY][x / this.tileX] >= 20 && this.tileMap[y / this.tileY][x / this.tileX] <= 30 ? 1 : 0))));
      } else {
         return 0;
      }
   }

   /**
    * Changes one tile and redraws through scrollMap(1, 0, true), which in either buffer mode
    * repaints the whole buffer, not just the changed cell.
    */
   public final void setTile(int tile, int col, int row) {
      this.tileMap[row][col] = (byte)tile;
      this.scrollMap(1, 0, true);
   }

   // The tileset holds 14 tiles per row.
   private void drawTile(int tile, int x, int y) {
      if (tile != -1) {
         int srcX;
         int srcY;
         // srcX subtracts whole image widths, which gives the column within the row only when the
         // image is 14 tiles wide; tile 16 with 16-pixel tiles in a 224-wide image is read from
         // (32, 16). Tile -1 draws nothing.
         if (tile <= 13) {
            srcX = tile * this.tileX;
            srcY = 0;
         } else if (tile >= 14 && tile <= 27) {
            srcX = tile * this.tileX - this.tilesetImage.getWidth();
            srcY = this.tileY;
         } else if (tile >= 28 && tile <= 41) {
            srcX = tile * this.tileX - this.tilesetImage.getWidth() * 2;
            srcY = this.tileY * 2;
         } else {
            srcX = tile * this.tileX - this.tilesetImage.getWidth() * 3;
            srcY = this.tileY * 3;
         }

         drawImageRegion(this.mapGraphics, this.tilesetImage, srcX, srcY, this.tileX, this.tileY, x, y);
      }
   }

   /**
    * Reads a 16-bit count, then that many strings in the format DataOutputStream.writeUTF
    * produces, and replaces the whole table.
    */
   private void loadTexts(String name, String ext) {
      try {
         InputStream in = this.getClass().getResourceAsStream("/x/g/" + name + ext);
         DataInputStream data = new DataInputStream(in);
         if (in != null) {
            if (ext.equals(".utf")) {
               texts = new String[data.readShort()];

               for(int i = 0; i < texts.length; ++i) {
                  texts[i] = data.readUTF();
               }
            }

            in.close();
            return;
         }

         System.out.println("ERROR " + name + ext);
      } catch (Exception e) {
         System.out.println(e + " " + name + ext);
      }

   }

   private static String getText(int index) {
      return texts[index];
   }

   // Each setting lives in its own record store named recordPrefix + index.
   private static void loadRecord(String storeName, int index) {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         // An empty store gets the default for its index written as one 4-byte int, and that
         // default also goes into settings; otherwise record 1 is read back into settings[index].
         if (store.getNumRecords() == 0) {
            if (index == 0) {
               settings[0] = 0;
            } else if (index == 1) {
               settings[1] = 1;
            } else if (index == 2) {
               settings[2] = 3;
            } else if (index == 3) {
               settings[3] = 0;
            } else if (index == 4) {
               settings[4] = 0;
            } else if (index == 5) {
               settings[5] = 44;
            } else if (index == 6) {
               settings[6] = 1;
            }

            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out;
               (out = new DataOutputStream(bytes)).writeInt(settings[index]);
               out.flush();
               byte[] record = bytes.toByteArray();
               store.addRecord(record, 0, record.length);
               bytes.close();
               out.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         } else {
            byte[] record;
            if ((record = store.getRecord(1)) != null) {
               try {
                  ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                  DataInputStream in = new DataInputStream(bytes);
                  settings[index] = in.readInt();
                  bytes.reset();
                  bytes.close();
                  in.close();
               } catch (Exception e) {
                  System.out.println(e);
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

   }

   /**
    * When the store already has a record, record 1 is overwritten with the current value as a
    * 4-byte int.
    */
   private static void saveRecord(String storeName, int index) {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if (store.getNumRecords() == 0) {
            if (index == 0) {
               settings[0] = 0;
            } else if (index == 1) {
               settings[1] = 1;
            } else if (index == 2) {
               settings[2] = 3;
            } else if (index == 3) {
               settings[3] = 0;
            } else if (index == 4) {
               settings[4] = 0;
            } else if (index == 5) {
               settings[5] = 44;
            } else if (index == 6) {
               settings[6] = 1;
            }

            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out;
               (out = new DataOutputStream(bytes)).writeInt(settings[index]);
               out.flush();
               byte[] record = bytes.toByteArray();
               store.addRecord(record, 0, record.length);
               bytes.close();
               out.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         } else {
            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out;
               (out = new DataOutputStream(bytes)).writeInt(settings[index]);
               out.flush();
               byte[] record = bytes.toByteArray();
               store.setRecord(1, record, 0, record.length);
               bytes.close();
               out.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

   }
}
