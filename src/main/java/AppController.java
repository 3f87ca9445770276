/*
 * Runs a vertically scrolling game on a full-screen canvas. The constructor starts a thread that
 * loads the sounds, calls init, then repaints at most frameRate times per second; paint hands each
 * frame to GameView.draw, and the loop loads a level whenever loadRequested is set. Key callbacks
 * set bits in keyMask, and updateKeyState turns them into held, pressed and released sets.
 * updateGame advances the scroll, triggers the next spawnData event once its column and offset are
 * reached, then updates the hero, followers, shots, spawners, enemies, effects, enemy bullets and
 * items in that order. Every moving object is an Actor taken from a fixed per-pool array chosen by
 * type % 100, listed in a per-depth slot table, and freed together with its children and shadow; a
 * parent's timer counts its live children and decides when the parent can be hit. All state is
 * static and shared, and loadLevel must have built the pools and the hero before updateGame runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class AppController extends FullCanvas implements Runnable {
   static boolean soundEnabled;
   static boolean paused;
   static boolean infiniteLives;
   static boolean debugMode;
   static boolean cheatMode;
   static boolean debugMenuArmed;
   static String errorMessage;
   static String statusText;
   /**
    * Added to every destination y by drawImageClipped while gameState is 5; in other states
    * drawing is not shifted.
    */
   static int scrollY;
   static int playerW;
   static int playerH;
   static final int[] upMask;
   static final int[] downMask;
   static final int[] leftMask;
   static final int[] rightMask;
   static final int[] jetMask;
   static final int[] chargeMask;
   static final int[] selectMask;
   static Image[] images;
   static Image levelImage;
   private static Command exitCommand;
   static boolean pauseRequested;
   /**
    * These are bit sets built from keyBit values. updateKeyState copies keyMask into heldKeys once
    * per call, keeps the previous heldKeys in prevHeld, and derives pressed (newly down) and
    * released (newly up) from the two.
    */
   static long heldKeys;
   static long pressed;
   static long prevHeld;
   static long lastHeroKeys;
   static long released;
   /**
    * Only the key and visibility callbacks write this. Game logic reads keys only through heldKeys
    * and the sets derived from it, so a press and release that both arrive between two
    * updateKeyState calls leave no trace.
    */
   private static int keyMask;
   static int gameState;
   static boolean soundMuted;
   static boolean soundLock;
   static final short[] soundOffsets;
   static Sound[] sounds;
   static boolean[] soundLoaded;
   static byte[][] soundData;
   static int frameRate;
   static final int[] levelSpeeds;
   static final int[] levelTileSizes;
   static final int[] levelHeights;
   static final String[] levelNames;
   static final int[] spriteTypes;
   static final int[] spriteParams;
   static final int[] spriteLimits;
   static final String[] spriteNames;
   static boolean dirty;
   static boolean showShadows;
   static int shadowOffsetX;
   static int shadowOffsetY;
   /**
    * Scroll position within the current 160-pixel screen, in eighths of a pixel. scrollSpeed is
    * added once per frame, and scrollAccum >> 3 gives whole pixels.
    */
   static int scrollAccum;
   static int fallStep;
   static int prevScroll;
   /**
    * Index of the next spawnData record to trigger. Records fire strictly in order, at most one
    * per frame.
    */
   static short eventIndex;
   static short spawnerId;
   static short startSection;
   /**
    * Number of 160-pixel screens scrolled since the level started. It is compared against each
    * record's column, which is field 0.
    */
   static short eventColumn;
   static short sectionIndex;
   static short levelIndex;
   static short lastLevel;
   static short scrollSpeed;
   static Image gameBuffer;
   static boolean gridLevel;
   static final byte[][] dirLookup;
   static final short[][] directions;
   static final short[][] arcOffsets;
   static final int[] angleTable;
   static final int[][] gridOffsets;
   static final int[] levelImageIds;
   static final int[] levelSheetIndex;
   static final int[] gridIndex;
   static final int[] gridRowStart;
   static final short[] gridByteOffsets;
   static final boolean[] actionUsed;
   static int currentImageId;
   /**
    * The grid arrays are indexed by grid number. gridTiles[g][row][col] holds the tile indices
    * read from the grid file, gridCols and gridRows give its size, and gridTileCount decides
    * whether each index was stored as one byte or two.
    */
   static int[] gridTileCount;
   static short[][][] gridTiles;
   static int[] gridCols;
   static int[] gridRows;
   static int curGridCols;
   static int curGridRows;
   static short[][] curGrid;
   static int tileW;
   static int tileH;
   static int tilesPerRow;
   static byte[] projectileImages;
   static byte[] projectileW;
   static byte[] projectileH;
   static String levelFilePath;
   static short fileVersion;
   static short maxEntries;
   static short entryCount;
   static short[] levelEntries;
   static short spawnCount;
   /**
    * After loadLevel there is one row per level event, 16 shorts each. Field 0 is the column, 1
    * the pixel offset in that column, and 2 the kind: below 100 starts a spawner, 100 or more is a
    * control event. Field 3 is the spawner's emission count, and the rest are parameters for the
    * spawn and event code, such as 5 health, 6 and 7 position, 8 and 9 velocity, and 10 a delay or
    * interval.
    */
   static short[][] spawnData;
   static final byte[] poolSizes;
   /**
    * The outer index is the pool, which allocActor takes from type % 100: 0 enemies and their
    * parts, 1 pickups, 2 followers, 3 the hero, 4 enemy bullets, 5 hero shots, 6 effects, 7
    * spawners, 8 shadows. Slots are created once and then reused, and the free flag marks a slot
    * that is not in use.
    */
   static Actor[][] actorPools;
   /**
    * Number of non-free slots in each pool. Every update loop takes a snapshot of it and stops as
    * soon as it has seen that many live actors, so this count must change each time a free flag
    * changes.
    */
   static short[] activeCounts;
   static byte[] depthCounts;
   /**
    * Ten depth levels of 80 slots each. registerActor puts an actor in the first null slot of its
    * depth, and freeActor clears that slot again using actor.slot. In updateEnemies, contact with
    * the hero only counts for actors at a depth above 1.
    */
   static Actor[][] depthSlots;
   static int actorSerial;
   static Actor hero;
   static short prevHeroDx;
   static short turnStreak;
   static long frameDeltaMs;
   /**
    * Indexed [levelPhase][weaponLevel][shot], each entry being one shot's (x, y) offset from the
    * hero. Every phase fires two shots at weapon level 0, and the count grows with weaponLevel.
    */
   static final byte[][][][] muzzleOffsets;
   static byte projectileSpeed;
   /**
    * For each levelPhase, {min dx, max dx, min dy, max dy} for hero steering. Followers index it
    * by hero.variant for both their catch-up window and their speed limits.
    */
   static final byte[][] heroClampRanges;
   static boolean firing;
   static boolean lowDetail;
   static boolean fastFire;
   static int burstTimer;
   /**
    * Charge state. chargeTicks counts the frames the charge key has stayed down, up to 12, and
    * chargePower grows after that. On release, chargeHold and lastCharge keep the final power, and
    * lastCharge / 4 is the half-width of the beam that updateEnemies applies while chargeHold is
    * above 0.
    */
   static int chargePower;
   static int chargeTicks;
   static int chargeHold;
   static int lastCharge;
   static Random rng;
   /**
    * Ascending roll thresholds used by dropRandomItem; level event 120 replaces them.
    */
   static byte[] dropThresholds;
   static byte levelPhase;
   static byte weaponLevel;
   static int score;
   static int spareCounter;
   static int jetCount;
   static int jetCooldown;
   static int lives;
   static int bonusPickups;
   static int enemySpawns;
   static int killCount;
   static short introTimer;
   static short bonusTotal;
   static short stageKills;
   static short stageShots;
   static short heroTicks;
   static short shootDelay;
   /**
    * For each levelPhase, the number of hits hero.timer may reach before the hero explodes; level
    * event 110 sets these.
    */
   static short[] heroLimits;
   static short slideTicks;
   /**
    * Frames left of the hero's respawn blink in state 1, or of the hidden wait in state 4.
    */
   static short stateTimer;
   static int followerCount;
   static boolean followersSpawned;
   static final int[] fontImageIds;
   static int nextState;
   static int auxState;
   static int frameCounter;
   static int endTimer;
   static final int[] pathOrder;
   static final int pathOrderLen;
   static int pauseChoice;
   static int platform;
   static boolean skipIntro;
   static int keyIndex;
   static int cheatLevel;
   static boolean loading;
   static boolean pendingLoad;
   static boolean loadRequested;
   static int loadPercent;
   static boolean invincible;
   static boolean showHud;
   static boolean slowMotion;
   static int bonusTimer;
   static int levelLength;
   static int bulletPhase;
   static Image hudImage;
   static int pauseFrames;
   static boolean running;
   static boolean hidden;
   static boolean imagesLoaded;

   /**
    * Makes this canvas the current display, publishes it as MainMidlet.controller, then starts the
    * thread that executes run.
    */
   AppController() {
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
      // The thread reaches MainMidlet.controller before the MIDlet's constructor returns.
      MainMidlet.controller = this;
      (new Thread(this)).start();
   }

   /**
    * Resets loading state for a new session. It loads all images, clears actionUsed and resets the
    * screen geometry; unless gameState is 9, it puts the game into state 5, with nextState 11 when
    * skipIntro is set and 0 otherwise. GameView.init runs only the first time. The method returns
    * 1 in every case.
    */
   public static final int init() {
      loadPercent = 0;
      loadAllImages();
      loadPercent = 0;

      for(int i = 0; i < 5; ++i) {
         actionUsed[i] = false;
      }

      loading = true;
      playerW = 24;
      playerH = 8;
      scrollY = 0;
      if (!GameView.initialized) {
         GameView.init();
      }

      GameView.initialized = true;
      lastLevel = -1;
      loadPercent = 0;
      if (gameState != 9) {
         loadPercent = 0;
         GameView.menuIndex = 1;
         if (skipIntro) {
            nextState = 11;
         } else {
            nextState = 0;
         }

         gameState = 5;
      }

      return 1;
   }

   /**
    * Reads a little-endian 16-bit value, low byte first. The bytes {0x34, 0x12} give 0x1234; the
    * sign extension of the high byte is cut off by the cast to short.
    */
   private final short readShort(InputStream is) throws IOException {
      byte[] bytes = new byte[2];
      is.read(bytes);
      return (short)(bytes[0] & 255 | bytes[1] << 8);
   }

   /**
    * Returns the byte sign-extended, so 0xFF comes back as -1. Callers that need a value from 0 to
    * 255 mask it with & 255.
    */
   private final short readByte(InputStream is) throws IOException {
      byte[] bytes = new byte[1];
      is.read(bytes);
      return bytes[0];
   }

   /**
    * Rebuilds the play field for levelIndex. It prepares the actor pools, reads that level's
    * entries and event records, loads the tile grid if it is not cached, draws the first screen
    * into gameBuffer and resets the per-level counters. IOException from the resource reads passes
    * to run, which moves the game to error state 3. loading stays true and loadPercent is shown
    * through repaints while the method works.
    */
   private final void loadLevel() throws IOException {
      loading = true;
      loadPercent = 0;
      this.repaint();
      this.serviceRepaints();
      // The first call creates every pool slot, the depth table and the hero. The hero takes the
      // only slot of pool 3 and gets its shadow through spawnActor.
      if (actorPools == null) {
         actorPools = new Actor[poolSizes.length][];

         for(int pool = 0; pool < poolSizes.length; ++pool) {
            actorPools[pool] = new Actor[poolSizes[pool]];

            for(int slot = 0; slot < poolSizes[pool]; ++slot) {
               actorPools[pool][slot] = new Actor();
            }
         }

         activeCounts = new short[poolSizes.length];
         depthSlots = new Actor[10][];

         for(int depth = 0; depth < 10; ++depth) {
            depthSlots[depth] = new Actor[80];
         }

         depthCounts = new byte[10];
         hero = actorPools[3][0];
         spawnActor(3);
      } else {
         // Later calls keep the hero in its pool 3 slot and mark every other slot free directly,
         // without freeActor, so no children or shadows are walked. The depth table is then wiped
         // and the hero put back with a new shadow, because its old shadow in pool 8 has just been
         // released.
         for(int pool = 0; pool < poolSizes.length; ++pool) {
            if (pool != 3) {
               activeCounts[pool] = 0;

               for(int slot = 0; slot < poolSizes[pool]; ++slot) {
                  actorPools[pool][slot].free = true;
               }
            }
         }

         for(int depth = 0; depth < 10; ++depth) {
            depthCounts[depth] = 0;

            for(int slot = 0; slot < depthSlots[depth].length; ++slot) {
               depthSlots[depth][slot] = null;
            }
         }

         registerActor(hero);
         hero.shadow = attachShadow(hero, 16, 16, 54);
      }

      // Level file layout: one version short, then one block per level holding entryCount,
      // entryCount shorts, spawnCount, and spawnCount records of 17 little-endian shorts (34 bytes
      // each).
      InputStream levelStream = this.getClass().getResourceAsStream(levelFilePath);
      fileVersion = this.readShort(levelStream);

      // Blocks are read in order starting from the block numbered 5. Each block before levelIndex
      // is read only to reach the next one: its entries overwrite levelEntries and its records are
      // skipped.
      for(int level = 5; level <= levelIndex; ++level) {
         entryCount = this.readShort(levelStream);

         for(int entry = 0; entry < entryCount; ++entry) {
            levelEntries[entry] = this.readShort(levelStream);
         }

         spawnCount = this.readShort(levelStream);
         int pos = 0;
         if (level == levelIndex) {
            // For the wanted level, all record bytes are read first. Then the first short of each
            // record is stepped over and the other 16 are decoded into spawnData. Example: record
            // 1 starts at byte 34, so its field 0 comes from bytes 36 and 37.
            byte[] raw = new byte[spawnCount * 17 * 2];

            for(int i = 0; i < spawnCount * 17 * 2; ++i) {
               raw[i] = (byte)this.readByte(levelStream);
            }

            for(int spawn = 0; spawn < spawnCount; ++spawn) {
               pos += 2;

               for(int field = 0; field < 16; ++field) {
                  spawnData[spawn][field] = (short)(raw[pos] & 255 | raw[pos + 1] << 8);
                  pos += 2;
               }
            }
         } else {
            // Skipped records are 34 bytes each, the same size as the decoded ones.
            levelStream.skip(spawnCount * 17 * 2);
         }
      }

      levelStream.close();
      loadPercent = 100;
      this.repaint();
      this.serviceRepaints();
      // Levels above 8 draw a background image instead of a tile grid.
      if (levelIndex > 8) {
         gridLevel = false;
      } else {
         gridLevel = true;
      }

      // Each tile grid is loaded once per grid number and cached in gridTiles across levels, so
      // levels with the same gridIndex entry share one map.
      int grid = gridIndex[levelIndex];
      if (gridLevel && gridTiles[grid] == null) {
         InputStream gridStream = this.getClass().getResourceAsStream("/grid_epB.dat");
         // After the per-grid byte offset, the grid file header holds one skipped byte, tileW,
         // tileH, a 16-bit tile count, one more skipped byte, then the 16-bit column and row
         // counts, all low byte first. The tile indices follow, row by row.
         if (gridByteOffsets[grid] > 0) {
            gridStream.skip(gridByteOffsets[grid]);
         }

         gridStream.skip(1L);
         tileW = this.readByte(gridStream);
         tileH = this.readByte(gridStream);
         gridTileCount[grid] = this.readByte(gridStream) & 255;
         gridTileCount[grid] |= (this.readByte(gridStream) & 255) << 8;
         gridStream.skip(1L);
         gridCols[grid] = this.readByte(gridStream) & 255;
         gridCols[grid] |= (this.readByte(gridStream) & 255) << 8;
         gridRows[grid] = this.readByte(gridStream) & 255;
         gridRows[grid] |= (this.readByte(gridStream) & 255) << 8;
         tilesPerRow = 32;
         gridTiles[grid] = new short[gridRows[grid]][gridCols[grid]];
         int pos = 0;
         byte[] raw;
         // With fewer than 256 tiles each index is one unsigned byte; otherwise each index is two
         // bytes, low byte first. Example: the bytes 0x05 0x01 give tile 261.
         if (gridTileCount[grid] < 256) {
            raw = new byte[gridRows[grid] * gridCols[grid]];

            for(int i = 0; i < gridRows[grid] * gridCols[grid]; ++i) {
               raw[i] = (byte)this.readByte(gridStream);
            }

            for(int row = 0; row < gridRows[grid]; ++row) {
               for(int col = 0; col < gridCols[grid]; ++col) {
                  gridTiles[grid][row][col] = (short)(raw[pos] & 255);
                  ++pos;
               }
            }
         } else {
            raw = new byte[gridRows[grid] * gridCols[grid] * 2];

            for(int i = 0; i < gridRows[grid] * gridCols[grid] * 2; ++i) {
               raw[i] = (byte)this.readByte(gridStream);
            }

            for(int row = 0; row < gridRows[grid]; ++row) {
               for(int col = 0; col < gridCols[grid]; ++col) {
                  gridTiles[grid][row][col] = (short)((raw[pos] & 255) | (raw[pos + 1] & 255) << 8);
                  pos += 2;
               }
            }
         }

         gridStream.close();
      }

      if (gridLevel) {
         // The sheet to draw is chosen from the level's first entry: levelSheetIndex maps that
         // entry to a grid slot, and levelImageIds gives the tile image. statusText records the
         // image id and notes when that image did not load.
         int sheet = levelSheetIndex[levelEntries[0]];
         currentImageId = levelImageIds[sheet];
         statusText = String.valueOf(currentImageId);
         curGridCols = gridCols[sheet];
         curGridRows = gridRows[sheet];
         curGrid = gridTiles[sheet];
         Graphics g = gameBuffer.getGraphics();
         Image sheetImage = images[currentImageId];
         if (sheetImage == null) {
            statusText = statusText.concat(" is null");
         }

         // Only as many tile rows as fit in 160 pixels are drawn, and the grid row counts back
         // from the bottom. With tileH 16 (10 rows on screen), 40 grid rows and an entry equal to
         // gridRowStart, screen rows 0 to 9 show grid rows 30 to 39. Each step of the entry above
         // gridRowStart moves one screen further up.
         int rowsOnScreen = 160 / tileH;

         for(int row = 0; row < rowsOnScreen; ++row) {
            int gridRow = row + curGridRows - (levelEntries[0] - gridRowStart[sheet] + 1) * rowsOnScreen;

            for(int col = 0; col < curGridCols; ++col) {
               // On platform 2 the clip is first reset to the full 176 by 208 screen and then
               // narrowed with clipRect. Other platforms set the tile rectangle directly. Both
               // ways leave the same tile-sized clip.
               if (platform == 2) {
                  g.setClip(0, 0, 176, 208);
                  g.clipRect(col * tileW, row * tileH, tileW, tileH);
               } else {
                  g.setClip(col * tileW, row * tileH, tileW, tileH);
               }

               short tile = curGrid[gridRow][col];
               // The tile image holds 32 tiles per row. Tile 35 with 16-pixel tiles sits at (48,
               // 16) in the sheet, so the whole image is drawn shifted by that amount and the clip
               // keeps only that tile.
               int tileX = tile % tilesPerRow * tileW;
               int tileY = tile / tilesPerRow * tileH;
               g.drawImage(sheetImage, col * tileW - tileX, row * tileH - tileY, 0);
            }
         }
      } else {
         // The background image images[1] is drawn twice. The left 80-pixel column gets it flipped
         // horizontally (8192 is DirectGraphics.FLIP_HORIZONTAL) at x -80, and the right column
         // gets it unflipped at x 80.
         Graphics g = gameBuffer.getGraphics();
         g.setClip(0, 0, 176, 208);
         g.clipRect(0, 0, 80, 160);
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         g.setClip(0, 0, 176, 208);
         g.clipRect(0, 0, 80, 160);
         dg.drawImage(images[1], -80, 0, 0, 8192);
         g.setClip(0, 0, 176, 208);
         g.clipRect(80, 0, 80, 160);
         dg.drawImage(images[1], 80, 0, 0, 0);
      }

      // levelLength is the scroll distance in pixels between the first and the last record of kind
      // 200. Example: the first at column 2 offset 40 and the last at column 5 offset 10 give 3 *
      // 160 + 10 - 40 = 450. With no such record, or only one, the result is 0.
      levelLength = 0;
      int firstMarker = -1;
      int lastMarker = -1;

      for(int spawn = 0; spawn < spawnCount; ++spawn) {
         if (spawnData[spawn][2] == 200) {
            if (firstMarker == -1) {
               firstMarker = spawn;
            }

            lastMarker = spawn;
         }
      }

      if (firstMarker != -1 && lastMarker != -1) {
         levelLength = (spawnData[lastMarker][0] - spawnData[firstMarker][0]) * 160 + spawnData[lastMarker][1] - spawnData[firstMarker][1];
      }

      // The per-level counters restart, so scrolling begins at pixel 0 of column 0. Hero state 0
      // makes updateHero reset health, charge and position on its next call.
      GameView.levelTicks = 0;
      eventIndex = 0;
      eventColumn = 0;
      sectionIndex = 0;
      startSection = levelEntries[0];
      scrollAccum = 0;
      prevScroll = 0;
      fallStep = 0;
      followerCount = 0;
      bonusTimer = 0;
      bulletPhase = 0;
      followersSpawned = false;
      pauseFrames = 0;
      showShadows = true;
      loading = false;
      jetCooldown = 0;
      hero.state = 0;
      invincible = false;
      slowMotion = false;
      showHud = true;
      enemySpawns = 0;
      killCount = 0;
      bonusPickups = 0;
      // Level 4 always fires in bursts; on other levels fastFire follows lowDetail.
      if (levelIndex == 4) {
         fastFire = false;
      } else {
         fastFire = lowDetail;
      }

      // Adding 1 or 2 and taking the result modulo 3 always gives a phase different from
      // levelPhase. With levelPhase 2, the result is 0 or 1.
      GameView.colorPhase = (levelPhase + randomInt(1, 2)) % 3;
      lastLevel = levelIndex;

      try {
         // Level 10 gets an 80 by 160 image holding images[1] drawn flipped; it is made once and
         // kept in levelImage. A failure here is ignored and leaves levelImage null.
         if (levelIndex == 10 && levelImage == null) {
            levelImage = Image.createImage(80, 160);
            Graphics mirrorGraphics = levelImage.getGraphics();
            DirectGraphics mirrorDirect = DirectUtils.getDirectGraphics(mirrorGraphics);
            mirrorDirect.drawImage(images[1], 0, 0, 0, 8192);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Key callbacks run on the UI thread and only change keyMask. The compound assignment narrows
    * keyBit's long result to int; no bit is lost, because every bit keyBit returns is at most
    * 1048576. During state 5 a key press also forces an immediate repaint.
    */
   protected final void keyPressed(int keyCode) {
      keyMask |= keyBit(keyCode);
      if (gameState == 5) {
         this.repaint();
         this.serviceRepaints();
      }

   }

   protected final void keyRepeated(int keyCode) {
      keyMask |= keyBit(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      keyMask &= ~keyBit(keyCode);
   }

   /**
    * Maps each key code to one bit. The arrow codes -1 to -4 give 1, 2, 4 and 8, the soft keys -6
    * and -7 give 16 and 32, digits 1 to 9 give 256 through 65536, 0 gives 131072, star 262144 and
    * pound 524288. Both -5 and space give 1048576. Any other key gives 0 and so changes nothing.
    */
   private long keyBit(int keyCode) {
      switch(keyCode) {
      case -7:
         return 32L;
      case -6:
         return 16L;
      case -5:
      case 32:
         return 1048576L;
      case -4:
         return 8L;
      case -3:
         return 4L;
      case -2:
         return 2L;
      case -1:
         return 1L;
      case KEY_POUND:
         return 524288L;
      case KEY_STAR:
         return 262144L;
      case KEY_NUM0:
         return 131072L;
      case KEY_NUM1:
         return 256L;
      case KEY_NUM2:
         return 512L;
      case KEY_NUM3:
         return 1024L;
      case KEY_NUM4:
         return 2048L;
      case KEY_NUM5:
         return 4096L;
      case KEY_NUM6:
         return 8192L;
      case KEY_NUM7:
         return 16384L;
      case KEY_NUM8:
         return 32768L;
      case KEY_NUM9:
         return 65536L;
      default:
         return 0L;
      }
   }

   /**
    * Call once per frame before reading keys. Example: heldKeys 1 and keyMask now 513 give pressed
    * 512 and released 0. If keyMask then drops to 512, the next call gives released 1.
    */
   public static final void updateKeyState() {
      prevHeld = heldKeys;
      pressed = ~heldKeys & keyMask;
      released = heldKeys & ~keyMask;
      heldKeys = keyMask;
   }

   public final void resumeGame() {
   }

   public final void stopGame() {
   }

   /**
    * Draws the w by h region at (srcX, srcY) of images[imageId] at (x, y).
    */
   public static final void drawSprite(Graphics g, int imageId, int x, int y, int srcX, int srcY, int w, int h) {
      drawImageClipped(g, images[imageId], x, y, srcX, srcY, w, h);
   }

   /**
    * Copies a source rectangle by clipping to the destination rectangle and drawing the whole
    * image shifted by the source corner. Example: to place the 8 by 8 cell at (0, 24) at (10, 20),
    * the clip is (10, 20, 8, 8) and the image is drawn at (10, -4). The clip is still set after
    * the call.
    */
   public static final void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
      if (gameState == 5) {
         if (platform == 2) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(x, y + scrollY, w, h);
         } else {
            g.setClip(x, y + scrollY, w, h);
         }

         g.drawImage(image, x - srcX, y - srcY + scrollY, 0);
      } else {
         if (platform == 2) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(x, y, w, h);
         } else {
            g.setClip(x, y, w, h);
         }

         g.drawImage(image, x - srcX, y - srcY, 0);
      }
   }

   /**
    * Draws text from sprite fonts. Font 0 shows digits only: each character is forced into '0' to
    * '9', so a space draws as 0 and ':' as 9; the advance is a fixed 8 pixels and glyph n is at
    * row n * 8. Font 1 maps a character code c to glyph row (c - 32) * 12 and advances by
    * GameView.charWidths; for example, 'A' (65) uses row 396.
    */
   public static final void drawText(Graphics g, String txt, int x, int y, int font) {
      int charX = x;

      for(int i = 0; i < txt.length(); ++i) {
         int code = txt.charAt(i);
         if (font == 0) {
            int digit = clampInt(code, 48, 57) - 48;
            drawSprite(g, fontImageIds[font], x + i * 8, y, 0, digit * 8, 8, 8);
         } else if (font == 1) {
            code -= 32;
            drawSprite(g, fontImageIds[font], charX, y, 0, code * 12, 8, 12);
            charX += GameView.charWidths[code];
         }
      }

   }

   public final void paint(Graphics g) {
      GameView.draw(g);
   }

   /**
    * A second call returns at once, so only one game loop can run.
    */
   public final void run() {
      if (running) {
         return;
      }

      running = true;
      // All clips come from one resource, split by soundOffsets: clip i is the bytes from
      // soundOffsets[i] up to soundOffsets[i + 1], 486 bytes in all. A read failure is ignored and
      // leaves the unread bytes zero. Each clip becomes a Sound object created once per session.
      if (sounds == null) {
         sounds = new Sound[10];
         soundData = new byte[10][];
         soundLoaded = new boolean[10];
         byte[] allData = new byte[soundOffsets[10]];

         try {
            InputStream soundStream = this.getClass().getResourceAsStream("/ott.dat");

            for(int i = 0; i < soundOffsets[10]; ++i) {
               allData[i] = (byte)this.readByte(soundStream);
            }

            soundStream.close();
         } catch (Exception e) {
         }

         // Clip 0 is bytes 0 to 24, and clip 9 is bytes 407 to 485.
         for(int i = 0; i < 10; ++i) {
            soundData[i] = new byte[soundOffsets[i + 1] - soundOffsets[i]];
            System.arraycopy(allData, soundOffsets[i], soundData[i], 0, soundOffsets[i + 1] - soundOffsets[i]);
            sounds[i] = new Sound(soundData[i], 1);
            soundLoaded[i] = false;
         }
      }

      long lastFrame = 0L;
      long lastTick = 0L;
      int lastState = -1;
      int lastSubState = -1;
      this.repaint();
      this.serviceRepaints();
      init();
      if (!skipIntro) {
         playSound(9);
      }

      // The loop itself calls no update method: it repaints, waits out the frame time and loads
      // levels, while paint passes each frame to GameView.draw. While hidden is set, the loop only
      // yields, without painting or loading.
      while(gameState != 2) {
         Thread.yield();
         if (hidden) {
            continue;
         }

         this.repaint();
         this.serviceRepaints();

         try {
            // The wait happens only when gameState and nextState are the same as after the
            // previous pass, so a state change is painted without delay. At frameRate 20 a frame
            // is 50 ms, and the sleep covers whatever part of it the rest of the pass did not use:
            // 10 ms spent leaves 40.
            if (lastState == gameState && lastSubState == nextState) {
               long wait = 1000 / frameRate - (System.currentTimeMillis() - lastFrame);
               if (wait > 0L) {
                  Thread.sleep(wait);
               }
            }

            lastFrame = System.currentTimeMillis();
            lastState = gameState;
            lastSubState = nextState;
         } catch (Exception e) {
         }

         // frameDeltaMs is the time since the previous pass. When it is over 500 ms, several kinds
         // of dying enemy are freed at once instead of playing their death cells.
         frameDeltaMs = System.currentTimeMillis() - lastTick;
         lastTick = System.currentTimeMillis();
         // Levels load on this thread between frames. If loading throws, loadRequested stays set
         // and gameState becomes 3 with the exception message.
         if (loadRequested) {
            try {
               this.loadLevel();
               loadRequested = false;
            } catch (Exception e) {
               gameState = 3;
               errorMessage = "ld: " + e.getMessage();
            }
         }
      }

      // Reached only when gameState becomes 2; the MIDlet is then destroyed from this thread.
      MainMidlet.instance.destroyApp(true);
   }

   /**
    * Moves a running game (state 1) to state 6 and clears the derived key sets, so no key counts
    * as held when play resumes. keyMask is left as it is, so keys that are still down reappear at
    * the next updateKeyState.
    */
   public final void pauseGame() {
      if (gameState == 1) {
         gameState = 6;
      }

      pressed = 0L;
      prevHeld = 0L;
      released = 0L;
      heldKeys = 0L;
   }

   /**
    * Returns a value from low to high inclusive by taking the magnitude of nextInt modulo the
    * span. randomInt(1, 2) gives 1 or 2, and randomInt(-24, 24) gives a value from -24 to 24.
    */
   public static final int randomInt(int low, int high) {
      int value = rng.nextInt();
      if (value < 0) {
         value = -value;
      }

      return value % (high - low + 1) + low;
   }

   /**
    * Maps positive, zero and negative to 0, 1 and 2, the index order of dirLookup. 1 -
    * signIndex(v) gives the sign itself as +1, 0 or -1.
    */
   public static final int signIndex(int value) {
      if (value > 0) {
         return 0;
      } else {
         return value == 0 ? 1 : 2;
      }
   }

   public static final int clampInt(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value > max ? max : value;
      }
   }

   /**
    * Picks one of the eight directions entries for a vector: 0 is up, then clockwise to 7 up-left,
    * with y growing downward. The steepness |dy| * 8 / |dx| chooses vertical (19 or more),
    * diagonal (3 to 18) or horizontal (below 3), and the signs then rotate that choice into the
    * right quadrant. Example: (10, 5) has steepness 4, so it is diagonal, and dy > 0 turns it into
    * 3, down-right. (0, 0) gives 0.
    */
   public static final byte directionIndex(int dx, int dy) {
      byte dir;
      if (dx == 0) {
         dir = 0;
      } else {
         int slope = Math.abs(dy) * 8 / Math.abs(dx);
         if (slope >= 19) {
            dir = 0;
         } else if (slope < 19 && slope >= 3) {
            dir = 1;
         } else {
            dir = 2;
         }
      }

      int signX = 1 - signIndex(dx);
      int signY = 1 - signIndex(dy);
      // With dx < 0 and dy > 0, the values 0, 1, 2 become 4, 5, 6 (down, down-left, left). With dx
      // < 0 and dy <= 0 they become 0, 7, 6. With dx >= 0 and dy > 0 they become 4, 3, 2. All
      // other cases keep 0, 1, 2.
      if (signX < 0) {
         if (signY > 0) {
            dir += 4;
         } else {
            dir = (byte)((8 - dir) % 8);
         }
      } else if (signY > 0) {
         dir = (byte)(4 - dir);
      }

      return dir;
   }

   /**
    * Requests are dropped, not queued, while soundLock is set. State 0 is Sound.SOUND_PLAYING, so
    * a new clip never starts while another is playing.
    */
   public static final void playSound(int index) {
      if (soundLock) {
         return;
      }

      for(int i = 0; i < 10; ++i) {
         if (sounds[i].getState() == 0) {
            return;
         }
      }

      sounds[index].play(1);
   }

   /**
    * Sets platform from the microedition.platform property by matching name prefixes. A missing
    * property gives 3, and a name that matches no prefix leaves platform unchanged. For one prefix
    * it probes DeviceControl.startVibra with zero frequency and duration: an IllegalStateException
    * gives 0, and any other exception or a normal return gives 4. Platform 2 selects the drawing
    * path that resets the clip and then calls clipRect.
    */
   public static final void detectPlatform() {
      String name = System.getProperty("microedition.platform");
      if (name != null) {
         if (name.startsWith("Nokia7650")) {
            platform = 3;
         } else if (name.startsWith("NokiaN-Gage")) {
            platform = 4;
         } else {
            if (name.startsWith("Nokia3650")) {
               try {
                  DeviceControl.startVibra(0, 0L);
                  platform = 4;
               } catch (IllegalStateException e) {
                  platform = 0;
               } catch (Exception e) {
                  platform = 4;
               }

               return;
            }

            if (name.startsWith("Nokia6600")) {
               platform = 2;
            } else if (name.startsWith("Nokia3660")) {
               platform = 1;
            }
         }
      } else {
         platform = 3;
      }

   }

   /**
    * Inclusive box test on centres and half extents, so boxes that only touch count as
    * overlapping. Example: x 10 and x 20 with half-widths of 5 each overlap in x, since 15 >= 15.
    */
   public static final boolean overlaps(Actor first, Actor second) {
      return first.y + first.halfHeight >= second.y - second.halfHeight && second.y + second.halfHeight >= first.y - first.halfHeight && first.x + first.halfWidth >= second.x - second.halfWidth && second.x + second.halfWidth >= first.x - first.halfWidth;
   }

   /**
    * One simulation step. The order of calls matters: the scroll step sets fallStep, which every
    * update below adds to actors that move with the ground, and at most one level event is
    * triggered per call.
    */
   public static final void updateGame() {
      // With cheatMode on, holding '*' puts the hero into the exit climb of state 2 every frame.
      if (cheatMode && (heldKeys & 262144L) != 0L) {
         hero.state = 2;
      }

      // While debugMode is set, holding '*' arms a debug menu. Every frame while armed, the rest
      // of the update is skipped. One held key then performs one action, and with no listed key
      // held the menu stays armed.
      if (debugMode) {
         if (debugMenuArmed) {
            debugMenuArmed = false;
            // Digits '1' to '6' load levels 0, 2, 4, 5, 7 and 9. '7' toggles infiniteLives, '8'
            // jumps to level 6 through the transition, '9' starts the exit climb, '#' cycles
            // weaponLevel, and '0' changes the frame rate. Key code -6 toggles pause and -7
            // refills jets to 4.
            if ((heldKeys & 256L) != 0L) {
               levelIndex = 0;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 512L) != 0L) {
               levelIndex = 2;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 1024L) != 0L) {
               levelIndex = 4;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 2048L) != 0L) {
               levelIndex = 5;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 4096L) != 0L) {
               levelIndex = 7;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 8192L) != 0L) {
               levelIndex = 9;
               loadRequested = true;
               nextState = 5;
               pendingLoad = true;
               gameState = 5;
            } else if ((heldKeys & 16384L) != 0L) {
               infiniteLives = !infiniteLives;
            } else if ((heldKeys & 32768L) != 0L) {
               levelIndex = 6;
               GameView.transitionStep = 0;
               gameState = 5;
               nextState = 6;
            } else if ((heldKeys & 65536L) != 0L) {
               hero.state = 2;
            } else if ((heldKeys & 524288L) != 0L) {
               weaponLevel = (byte)((weaponLevel + 1) % 3);
            } else if ((heldKeys & 131072L) != 0L) {
               frameRate += 5;
               if (frameRate > 60) {
                  frameRate = 20;
               }
            } else if ((heldKeys & 16L) != 0L) {
               paused = !paused;
            } else if ((heldKeys & 32L) != 0L) {
               jetCount = 4;
            } else {
               debugMenuArmed = true;
            }

            return;
         }

         if ((heldKeys & 262144L) != 0L) {
            debugMenuArmed = true;
         }
      }

      // fallStep is the number of whole pixels scrolled this frame. Example: scrollSpeed 12
      // starting from 0 gives 12 (pixel 1, fallStep 1), then 24 (pixel 3, fallStep 2), then 36
      // (pixel 4, fallStep 1).
      prevScroll = scrollAccum >> 3;
      scrollAccum += scrollSpeed;
      fallStep = (scrollAccum >> 3) - prevScroll;
      // Past pixel 160, one screen (1280 eighths) is taken off and the column count advances.
      // Example: 1290 becomes 10, pixel 1 of the next column, and sectionIndex keeps the column
      // just left.
      if (scrollAccum >> 3 > 160) {
         scrollAccum -= 1280;
         sectionIndex = eventColumn;
         ++eventColumn;
      }

      if (eventIndex < spawnCount) {
         short column = spawnData[eventIndex][0];
         int offset = spawnData[eventIndex][1];
         // A record fires once its column is reached and the scroll pixel is at or past its
         // offset, or as soon as its column is already behind. A record that is reached late
         // therefore still fires, one per frame.
         if (eventColumn == column && scrollAccum >> 3 >= offset || eventColumn > column) {
            if (spawnData[eventIndex][2] < 100) {
               startSpawner(spawnData[eventIndex]);
            } else {
               // Control events: 100 sets the scroll speed from field 9 and 101 adds field 9 to
               // it. 104 turns shadows off (field 10 = 0), on with offsets from fields 8 and 9
               // (1), or on at 20, 20 (2). 110 and 120 replace heroLimits and dropThresholds from
               // field 10 onward. 200 and 201 toggle invincible and slowMotion. Any other kind of
               // 100 or more is consumed without effect.
               switch(spawnData[eventIndex][2]) {
               case 100:
                  scrollSpeed = spawnData[eventIndex][9];
                  break;
               case 101:
                  scrollSpeed += spawnData[eventIndex][9];
                  break;
               case 104:
                  if (spawnData[eventIndex][10] == 0) {
                     showShadows = false;
                  } else if (spawnData[eventIndex][10] == 1) {
                     showShadows = true;
                     shadowOffsetX = spawnData[eventIndex][8];
                     shadowOffsetY = spawnData[eventIndex][9];
                  } else if (spawnData[eventIndex][10] == 2) {
                     showShadows = true;
                     shadowOffsetX = 20;
                     shadowOffsetY = 20;
                  }
                  break;
               case 110:
                  heroLimits[0] = spawnData[eventIndex][10];
                  heroLimits[1] = spawnData[eventIndex][11];
                  heroLimits[2] = spawnData[eventIndex][12];
                  break;
               case 120:
                  dropThresholds[0] = (byte)spawnData[eventIndex][10];
                  dropThresholds[1] = (byte)spawnData[eventIndex][11];
                  dropThresholds[2] = (byte)spawnData[eventIndex][12];
                  dropThresholds[3] = (byte)spawnData[eventIndex][13];
                  dropThresholds[4] = (byte)spawnData[eventIndex][14];
                  break;
               case 200:
                  invincible = !invincible;
                  break;
               case 201:
                  slowMotion = !slowMotion;
                  break;
               // Event 999 waits for the hero. While the hero is not in play state 1, the
               // decrement cancels the increment below, so the same record is checked again next
               // frame. Once the hero is in state 1, the event starts the exit climb.
               case 999:
                  if (hero.state == 1) {
                     hero.state = 2;
                  } else {
                     --eventIndex;
                  }
               }
            }

            ++eventIndex;
         }
      }

      // The hero moves first, so enemies test contact against its new position. Spawners run
      // before updateEnemies, so enemies they create also move in this frame.
      updateHero();
      updateFollowers();
      updateShots();
      updateSpawners();
      updateEnemies();
      updateEffects();
      updateEnemyBullets();
      updateItems();
   }

   /**
    * Advances the hero's state machine by one frame, then updates its tilt frame, sprite cell, jet
    * cooldown and shadow. The states are 0 full reset, 6 clearing of stage counters, 7 placement
    * (each of these three falls into the next), 1 play, 2 exit climb, 3 centring, 4 dying and 5
    * respawn rise.
    */
   public static final void updateHero() {
      // The select key opens the pause view; pauseChoice and pauseFrames are set here whatever the
      // hero's state.
      if ((pressed & selectMask[keyIndex]) != 0L) {
         dirty = true;
         pauseChoice = 0;
         pauseFrames = 2;
      }

      switch(hero.state) {
      case 0:
         hero.health = 3;
         introTimer = 0;
         shootDelay = 0;
         turnStreak = 0;
         slideTicks = 0;
         hero.frame = 0;
         firing = false;
         burstTimer = 0;
         chargePower = 0;
         chargeTicks = 0;
         chargeHold = 0;
      case 6:
         stageKills = 0;
         stageShots = 0;
         bonusPickups = 0;
         followersSpawned = false;
      case 7:
         // Cases 0 and 6 fall through to here. The hero is placed at (80, 142), standing still,
         // with a 63-frame blink before play state 1.
         hero.y = 142;
         hero.x = 80;
         hero.frame = 0;
         hero.dx = 0;
         hero.dy = 0;
         stateTimer = 63;
         hero.timer = 0;
         heroTicks = 0;
         hero.state = 1;
         break;
      case 1:
         // Main gameplay state: respawn blinking, screen-clearing jet, steering, charge and firing.
         if (stateTimer > 0) {
            --stateTimer;
            hero.timer = 0;
            // During the blink the image alternates between hidden (-1) and 6 each frame, and it
            // ends visible when stateTimer reaches 0. hero.timer, the hit count, is held at 0, so
            // hits taken while blinking are not counted.
            if (hero.image != -1 && stateTimer != 0) {
               hero.image = -1;
            } else {
               hero.image = 6;
            }
         } else {
            hero.image = 6;
            // The hero explodes only when its hits exceed the limit for the phase: with heroLimits
            // 2, the third counted hit does it.
            if (hero.timer > heroLimits[levelPhase]) {
               spawnExplosion(hero.x, hero.y);
               stateTimer = 26;
               hero.image = -1;
               hero.state = 4;
               playSound(7);
               break;
            }
         }

         // A jet needs a fresh press, a jet in stock and no cooldown. In debug mode a '*' press is
         // excluded, because '*' is also a jet key in key layout 0 and it arms the debug menu.
         if (jetCooldown == 0 && (pressed & jetMask[keyIndex]) != 0L && (!debugMode || (pressed & 262144L) == 0L) && jetCount != 0) {
            short bulletTotal = activeCounts[4];
            int bulletsFound = 0;

            // Frees every live enemy bullet and hero shot. The count is taken before the loop, so
            // the loop stops once all actors that were live have been freed.
            for(int index = 0; index < actorPools[4].length && bulletsFound < bulletTotal; ++index) {
               if (!actorPools[4][index].free) {
                  freeActor(actorPools[4][index]);
                  ++bulletsFound;
               }
            }

            short shotTotal = activeCounts[5];
            int shotsFound = 0;

            for(int index = 0; index < actorPools[5].length && shotsFound < shotTotal; ++index) {
               if (!actorPools[5][index].free) {
                  freeActor(actorPools[5][index]);
                  ++shotsFound;
               }
            }

            jetCooldown = 15;
            --jetCount;
            dirty = true;
         }

         // For each of the 15 cooldown frames while the hero stays in state 1, every hittable
         // enemy within one sprite size of the 160 by 160 field loses 3 health, 45 in total, and
         // an explosion is shown at a random spot. The cooldown counts down at the end of
         // updateHero.
         if (jetCooldown > 0) {
            int found = 0;

            for(int index = 0; index < actorPools[0].length && found < activeCounts[0]; ++index) {
               if (!actorPools[0][index].free) {
                  Actor enemy = actorPools[0][index];
                  if (enemy.x <= 160 + enemy.width
                        && enemy.y <= 160 + enemy.height
                        && enemy.x >= -enemy.width
                        && enemy.y >= -enemy.height
                        && enemy.hittable) {
                     enemy.health -= 3;
                  }

                  ++found;
               }
            }

            showHit(randomInt(0, 160), randomInt(0, 160));
         }

         // A nonzero slideTicks overrides steering: it becomes dx and moves one step toward 0 each
         // frame.
         if (slideTicks != 0) {
            hero.dx = slideTicks;
            if (slideTicks > 0) {
               --slideTicks;
            } else if (slideTicks < 0) {
               ++slideTicks;
            }
         } else {
            // The leftMask and rightMask keys drive dx, and the upMask and downMask keys drive dy.
            // Holding a key in the current direction adds 5 per frame, and reversing snaps to 5
            // the other way. With no key held, speed decays to 40% each frame: 20, 8, 3, 1, 0.
            if ((heldKeys & leftMask[keyIndex]) != 0L) {
               if (hero.dx < 0) {
                  hero.dx -= 5;
               } else {
                  hero.dx = -5;
               }
            } else if ((heldKeys & rightMask[keyIndex]) != 0L) {
               if (hero.dx > 0) {
                  hero.dx += 5;
               } else {
                  hero.dx = 5;
               }
            } else {
               hero.dx = (short)(hero.dx * 4 / 10);
            }

            if ((heldKeys & upMask[keyIndex]) != 0L) {
               if (hero.dy < 0) {
                  hero.dy -= 5;
               } else {
                  hero.dy = -5;
               }
            } else if ((heldKeys & downMask[keyIndex]) != 0L) {
               if (hero.dy > 0) {
                  hero.dy += 5;
               } else {
                  hero.dy = 5;
               }
            } else {
               hero.dy = (short)(hero.dy * 4 / 10);
            }
         }

         // Example for phase 0: dx is held to -25..25 and dy to -13..20.
         hero.dx = (short)clampInt(hero.dx, heroClampRanges[levelPhase][0], heroClampRanges[levelPhase][1]);
         hero.dy = (short)clampInt(hero.dy, heroClampRanges[levelPhase][2], heroClampRanges[levelPhase][3]);
         firing = false;

         // While chargeHold is nonzero, neither charging nor shooting happens; in this method only
         // the states other than 1 set it back to 0.
         if (chargeHold == 0) {
            // Before the charge completes, chargeTicks counts the frames the key was down in both
            // this update and the previous one, and resets when the key was up in the previous
            // one. At 12 the charge is ready, with power 6, and sound 6 plays.
            if (chargeTicks < 12) {
               if ((prevHeld & chargeMask[keyIndex]) != 0L && (heldKeys & chargeMask[keyIndex]) != 0L) {
                  ++chargeTicks;
               }

               if ((prevHeld & chargeMask[keyIndex]) == 0L) {
                  chargeTicks = 0;
               }

               if (chargeTicks == 12) {
                  chargePower = 6;
               }

               if (chargeTicks == 12) {
                  playSound(6);
               }

               // A fresh press starts an 8-frame burst unless fastFire is on. With fastFire,
               // firing is on every frame until the charge completes, whether or not the key is
               // down.
               if ((pressed & chargeMask[keyIndex]) != 0L && !fastFire) {
                  burstTimer = 8;
               }

               if (burstTimer > 0 || fastFire) {
                  firing = true;
                  --burstTimer;
               }
            } else if ((prevHeld & chargeMask[keyIndex]) != 0L && (heldKeys & chargeMask[keyIndex]) != 0L) {
               ++chargePower;
            } else {
               if (chargePower > 19) {
                  chargePower = 19;
               }

               chargeHold = chargePower;
               lastCharge = chargePower;
               chargePower = 0;
               chargeTicks = 0;
               playSound(5);
            }
         }

         lastHeroKeys = prevHeld;
         // Volleys come at most every third frame: firing sets shootDelay to 1, and it counts down
         // through 0 to -1 before the next volley. Followers update after this method, so they
         // fire in the frame where shootDelay has just reached -1, one frame before the hero's
         // next volley.
         if (shootDelay < 0) {
            if (firing) {
               // muzzleOffsets[levelPhase][weaponLevel] holds one (x, y) muzzle offset per shot.
               // Phase 2 at weapon level 2 fires five shots.
               for (int index = 0; index < muzzleOffsets[levelPhase][weaponLevel].length; ++index) {
                  spawnShot(hero,
                        muzzleOffsets[levelPhase][weaponLevel][index][0],
                        muzzleOffsets[levelPhase][weaponLevel][index][1],
                        0,
                        0);
               }
               shootDelay = 1;
            }
         } else {
            --shootDelay;
         }

         // Each frame the position moves by about a third of dx: (x * 3 + dx + 1) / 3 with x at 80
         // gives 88 for dx 25 and 72 for dx -25. The hero is then kept within 12..148 horizontally
         // and 12..(160 - width / 2) vertically, which is 144 for a 32-pixel sprite.
         hero.x = (short)((hero.x * 3 + hero.dx + 1) / 3);
         hero.y = (short)((hero.y * 3 + hero.dy + 1) / 3);
         hero.x = (short)clampInt(hero.x, 12, 148);
         hero.y = (short)clampInt(hero.y, 12, 160 - hero.width / 2);
         break;

      // Exit climb: dx is pulled toward x 80 by 2 per frame within the dx range of phase 0, while
      // dy grows more negative by 1 each frame, so the climb speeds up: 1 pixel, then 2, then 3
      // and so on.
      case 2:
         chargeHold = 0;
         chargePower = 0;
         chargeTicks = 0;
         hero.image = 6;
         // Once the hero is above y -20, the next level starts. This stage's bonusPickups, which
         // 501 pickups raise, are added to bonusTotal.
         if (hero.y < -20) {
            ++levelIndex;
            nextState = 6;
            GameView.transitionStep = 0;
            gameState = 5;
            bonusTotal += bonusPickups;
            break;
         }

         if (hero.x < 80) {
            hero.dx += 2;
         } else if (hero.x > 80) {
            hero.dx -= 2;
         } else {
            hero.dx = 0;
         }

         hero.dx = (short)clampInt(hero.dx, heroClampRanges[0][0], heroClampRanges[0][1]);
         hero.x = (short)((hero.x * 3 + hero.dx + 1) / 3);
         // A downward dy left over from play is first reset to -1.
         if (hero.dy > 0) {
            hero.dy = -1;
         }

         --hero.dy;
         hero.y += hero.dy;
         break;
      // Glides to (80, 142), moving 3 pixels per frame across and 4 up or down while more than 8
      // pixels away, then 1 pixel per frame. Velocity stays 0, so leaving this state starts from
      // rest. updateBoss keeps the hero here while a dying boss rises away.
      case 3:
         hero.image = 6;
         shootDelay = 0;
         heroTicks = 0;
         chargeHold = 0;
         chargePower = 0;
         chargeTicks = 0;
         if (Math.abs(80 - hero.x) > 8) {
            if (hero.x < 80) {
               hero.x += 3;
            } else if (hero.x > 80) {
               hero.x -= 3;
            }

            hero.dx = 0;
         } else {
            if (hero.x < 80) {
               ++hero.x;
            } else if (hero.x > 80) {
               --hero.x;
            }

            hero.dx = 0;
         }

         if (Math.abs(142 - hero.y) > 8) {
            if (hero.y < 142) {
               hero.y += 4;
            } else if (hero.y > 142) {
               hero.y -= 4;
            }

            hero.dy = 0;
         } else {
            if (hero.y < 142) {
               ++hero.y;
            } else if (hero.y > 142) {
               --hero.y;
            }

            hero.dy = 0;
         }
         break;
      case 4:
         chargePower = 0;
         chargeTicks = 0;
         chargeHold = 0;
         // Stays invisible for 26 frames after the explosion. Then one stock is taken from
         // lives, unless infiniteLives is on.
         if (stateTimer > 0) {
            --stateTimer;
            hero.image = -1;
         } else {
            if (!infiniteLives) {
               --lives;
            }

            // The game ends when the stock goes negative: with lives 1 the hero respawns with 0
            // left, and with lives 0 the next loss ends the game.
            if (lives >= 0) {
               hero.x = 80;
               hero.dy = 24;
               hero.y = 172;
               hero.state = 5;
            } else {
               gameState = 7;
               endTimer = 0;
               playSound(4);
            }
         }
         break;

      // Respawn rise from y 172: the hero moves up 6 pixels per frame and blinks, passing 166 to
      // 136 in six frames, then snaps back to 142. On arrival the jet stock is set to 1 and one
      // weapon level is lost. The return skips the tilt, cooldown and shadow update for that
      // frame.
      case 5:
         chargePower = 0;
         chargeTicks = 0;
         chargeHold = 0;
         if (hero.y >= 142) {
            hero.y -= 6;
            if (hero.image == -1) {
               hero.image = 6;
            } else {
               hero.image = -1;
            }
         } else {
            hero.y = 142;
            jetCount = 1;
            dirty = true;
            hero.image = 6;
            if (weaponLevel > 0) {
               --weaponLevel;
            }

            hero.state = 7;
            return;
         }
      }

      // turnStreak counts the consecutive frames in which dx keeps the same nonzero sign; any
      // change of sign, or a zero dx, resets it.
      if (hero.state != 2) {
         if (hero.dx * prevHeroDx > 0) {
            ++turnStreak;
         } else {
            turnStreak = 0;
         }

         prevHeroDx = hero.dx;
         // The tilt frame steps toward the sign of dx and relaxes toward 0 when dx is 0. It is
         // held within -2..2 until the streak reaches 11 frames; after that it keeps counting and
         // wraps from 8 to -6, and from below -6 back to 8.
         if (hero.dx == 0) {
            if (hero.frame > 0) {
               --hero.frame;
            } else if (hero.frame < 0) {
               ++hero.frame;
            }
         } else if (hero.dx < 0) {
            --hero.frame;
         } else {
            ++hero.frame;
         }

         if (turnStreak < 11) {
            hero.frame = (short)clampInt(hero.frame, -2, 2);
         }

         if (hero.frame > 8) {
            hero.frame = -6;
         }

         if (hero.frame < -6) {
            hero.frame = 8;
         }
      } else {
         // During the exit climb the frame only advances and wraps, cycling through every cell.
         ++hero.frame;
         if (hero.frame > 8) {
            hero.frame = -6;
         }
      }

      // The sprite column is frame / 2 + 3, with division toward zero. Frames -2 to 2 give columns
      // 2 to 4, and the full range gives 0 to 7; the row is levelPhase. Example: width 32 and
      // frame 2 give srcX 128.
      hero.srcX = (short)((hero.frame / 2 + 3) * hero.width);
      hero.srcY = (short)(levelPhase * hero.height);
      if (jetCooldown > 0) {
         --jetCooldown;
      }

      // The shadow uses the mirrored column, 7 minus the hero's column, within a block of 8 * 16
      // pixels per phase. Example: phase 1, column 4 and shadow width 16 give 128 + 3 * 16 = 176.
      if (hero.image != -1 && showShadows) {
         hero.shadow.image = 54;
         hero.shadow.x = (short)(hero.x + shadowOffsetX);
         hero.shadow.y = (short)(hero.y + shadowOffsetY);
         hero.shadow.srcX = (short)(8 * levelPhase * 16 + (7 - (hero.frame / 2 + 3)) * hero.shadow.width);
      } else {
         hero.shadow.image = -1;
      }

   }

   /**
    * Moves the followers through three states: 0 flying in to their slots beside the hero, 1
    * holding formation and firing for 80 frames, and 2 leaving. A follower is freed once it is
    * off-screen, and when none remain, a 301 pickup can spawn a new pair.
    */
   public static final void updateFollowers() {
      short total = activeCounts[2];
      int found = 0;

      for(int index = 0; index < actorPools[2].length && found < total; ++index) {
         Actor follower = actorPools[2][index];
         if (!follower.free) {
            ++found;
            switch(follower.state) {
            case 0:
               // Followers leave as soon as the hero is not in play state 1.
               if (hero.state != 1) {
                  follower.state = 2;
                  break;
               }

               // timer holds two settle flags: 11 means neither axis is in place, 10 only y, 1
               // only x, and 0 both. Reaching 0 switches the follower to formation on the next
               // frame.
               if (follower.timer != 0) {
                  // Outside its window around the hero's position plus offsetX, dx changes by 1
                  // per frame toward the window. Inside, dx decays by a fifth each frame: 5, 4, 3,
                  // 2, 1, 0.
                  if (follower.x < hero.x + follower.offsetX + heroClampRanges[hero.variant][0]) {
                     ++follower.dx;
                  } else if (follower.x > hero.x + follower.offsetX + heroClampRanges[hero.variant][1]) {
                     --follower.dx;
                  } else {
                     follower.dx *= 4;
                     follower.dx /= 5;
                     if (follower.timer == 10 || follower.timer == 11) {
                        follower.timer -= 10;
                     }
                  }

                  if (follower.dx > 0) {
                     follower.frame = 4;
                  } else {
                     follower.frame = 2;
                  }

                  if (follower.y < hero.y + follower.offsetY + heroClampRanges[hero.variant][2]) {
                     ++follower.dy;
                  } else if (follower.y > hero.y + follower.offsetY + heroClampRanges[hero.variant][3]) {
                     --follower.dy;
                  } else {
                     follower.dy *= 4;
                     follower.dy /= 5;
                     if (follower.timer == 11) {
                        follower.timer = 10;
                     } else if (follower.timer == 1) {
                        follower.timer = 0;
                     }
                  }

                  follower.dx = (short)clampInt(follower.dx, heroClampRanges[hero.variant][0], heroClampRanges[hero.variant][1]);
                  follower.dy = (short)clampInt(follower.dy, heroClampRanges[hero.variant][2], heroClampRanges[hero.variant][3]);
                  // Uses the same one-third smoothing as the hero's movement.
                  follower.x = (short)((follower.x * 3 + follower.dx + 1) / 3);
                  follower.y = (short)((follower.y * 3 + follower.dy + 1) / 3);
               } else {
                  // Formation lasts 80 frames.
                  follower.timer = 80;
                  ++follower.state;
               }
               break;
            case 1:
               if (follower.timer > 0 && hero.state == 1) {
                  // Formation uses a lag filter: each frame dx becomes (3 * dx + distance to the
                  // slot) / 4. Example: dx 0 with the slot 8 pixels away gives dx 2.
                  follower.dx *= 3;
                  follower.dx += hero.x + follower.offsetX - follower.x;
                  follower.dx /= 4;
                  follower.dy *= 3;
                  follower.dy += hero.y + follower.offsetY - follower.y;
                  follower.dy /= 4;
                  follower.x += follower.dx;
                  follower.y += follower.dy;
                  follower.frame = hero.frame;
                  // Each follower adds two shots beside itself, and they drift sideways each frame
                  // by counter: 1 for the follower on the right, -1 for the one on the left. Their
                  // dy is stored, but updateShots moves every shot 10 pixels up.
                  if (firing && shootDelay < 0) {
                     spawnShot(follower, -2, -14, follower.counter, -2);
                     spawnShot(follower, 2, -14, follower.counter, -2);
                  }

                  --follower.timer;
               } else {
                  follower.dy = 0;
                  follower.dx = 0;
                  ++follower.state;
               }
               break;
            // Leaving: the follower rises faster each frame and drifts away from the hero
            // horizontally until it is outside -16..176.
            case 2:
               --follower.dy;
               follower.y += follower.dy;
               if (follower.x > hero.x) {
                  ++follower.dx;
                  follower.frame = 4;
               } else {
                  --follower.dx;
                  follower.frame = 2;
               }

               follower.x += follower.dx;
               if (follower.x < -16 || follower.x > 176 || follower.y < -16 || follower.y > 176) {
                  freeActor(follower);
                  --followerCount;
                  if (followerCount == 0) {
                     followersSpawned = false;
                  }
               }
            }

            // The sprite column is 2, 3 or 4 by the sign of dx, and the shadow uses the mirrored
            // column 7 - tilt in the block of the follower's variant.
            int tilt = 3;
            follower.srcX = (short)(3 * follower.width);
            if (follower.dx < 0) {
               follower.srcX -= follower.width;
               --tilt;
            } else if (follower.dx > 0) {
               follower.srcX += follower.width;
               ++tilt;
            }

            if (follower.shadow != null) {
               if (follower.image != -1) {
                  follower.shadow.image = 54;
                  follower.shadow.x = (short)(follower.x + shadowOffsetX);
                  follower.shadow.y = (short)(follower.y + shadowOffsetY);
                  follower.shadow.srcX = (short)(8 * follower.variant * 16 + (7 - tilt) * follower.shadow.width);
               } else {
                  follower.shadow.image = -1;
               }
            }
         }
      }

   }

   /**
    * Hero shots move 10 pixels up and dx sideways each frame. A shot past the top edge or either
    * side is freed; its position still changes in that frame, but it is no longer processed.
    */
   public static final void updateShots() {
      short total = activeCounts[5];
      int found = 0;

      for(int index = 0; index < actorPools[5].length && found < total; ++index) {
         Actor shot = actorPools[5][index];
         if (!shot.free) {
            ++found;
            if (shot.y < 0 || shot.x < 0 || shot.x > 160) {
               freeActor(shot);
            }

            shot.y -= 10;
            shot.x += shot.dx;
         }
      }

   }

   /**
    * Each spawner, started by startSpawner, emits its kind every data[10] + 1 frames, data[3]
    * times, then frees itself. Example: data[3] 3 and data[10] 5 give emissions at frames 0, 6 and
    * 12.
    */
   public static final void updateSpawners() {
      short total = activeCounts[7];
      int found = 0;

      for(int index = 0; index < actorPools[7].length && found < total; ++index) {
         Actor spawner = actorPools[7][index];
         if (!spawner.free) {
            ++found;
            // frame counts down the frames until the next emission; 0 means emit now.
            if (spawner.frame == 0) {
               // The spawn functions read spawnerId to tag what they create with this spawner's
               // eventId.
               spawnerId = spawner.eventId;
               // Kinds 0 to 4 map to the mover types 10100 to 50100, kinds 51 to 55 to the boss
               // types 10200 to 50200, and the others to single types. Each type ends in its pool
               // number, 00 here, and type % 10000 is the kind updateEnemies dispatches on.
               switch(spawner.data[2]) {
               case 0:
                  spawnFromData(10100, spawner.data);
                  break;
               case 1:
                  spawnFromData(20100, spawner.data);
                  break;
               case 2:
                  spawnFromData(30100, spawner.data);
                  break;
               case 3:
                  spawnFromData(40100, spawner.data);
                  break;
               case 4:
                  spawnFromData(50100, spawner.data);
                  break;
               case 10:
                  spawnFromData(800, spawner.data);
                  break;
               case 20:
                  spawnTurret(null, (short)0, (short)0, spawner.data);
                  break;
               case 21:
                  spawnSpinner(spawner.data);
                  break;
               case 22:
                  spawnPod(spawner.data);
                  break;
               case 31:
                  spawnFromData(500, spawner.data);
                  break;
               case 32:
                  spawnFromData(400, spawner.data);
                  break;
               case 40:
                  spawnFromData(60100, spawner.data);
                  break;
               case 41:
                  spawnFromData(900, spawner.data);
                  break;
               case 51:
                  spawnFromData(10200, spawner.data);
                  break;
               case 52:
                  spawnFromData(20200, spawner.data);
                  break;
               case 53:
                  spawnFromData(30200, spawner.data);
                  break;
               case 54:
                  spawnFromData(40200, spawner.data);
                  break;
               case 55:
                  spawnFromData(50200, spawner.data);
                  break;
               // Kind 60 drops a pickup at (data[6], data[7]) falling at data[9]. data[4] values 0
               // to 4 give 401 weapon, 101 life, 301 followers, 201 jet and 501 bonus.
               case 60:
                  short pickupKind = spawner.data[4];
                  int pickupType = 0;
                  switch(pickupKind) {
                  case 0:
                     pickupType = 401;
                     break;
                  case 1:
                     pickupType = 101;
                     break;
                  case 2:
                     pickupType = 301;
                     break;
                  case 3:
                     pickupType = 201;
                     break;
                  case 4:
                     pickupType = 501;
                  }

                  spawnPickup(pickupType, spawner.data[6], spawner.data[7], spawner.data[9]);
                  break;
               case 70:
                  spawnFromData(600, spawner.data);
                  break;
               case 80:
                  spawnFromData(700, spawner.data);
               }

               --spawner.timer;
               if (spawner.timer <= 0) {
                  freeActor(spawner);
               }

               // frame is then reloaded, even on the emission that freed the spawner.
               spawner.frame = spawner.data[10];
            } else {
               --spawner.frame;
            }
         }
      }

   }

   /**
    * Updates every live pool 0 actor: movement by kind, removal when off-screen, contact with the
    * hero, damage from shots and the charge beam, scoring and death.
    */
   public static final void updateEnemies() {
      short total = activeCounts[0];
      int found = 0;

      for(int index = 0; index < actorPools[0].length && found < total; ++index) {
         Actor actor = actorPools[0][index];
         if (!actor.free) {
            ++found;
            // grace frames keep a new actor from being removed as off-screen, since many enter the
            // field from outside.
            if (actor.grace > 0) {
               --actor.grace;
            }

            // A type encodes variant, kind and pool: 30200 is variant 3 of kind 200 in pool 0.
            // Only three variants of kind 200 are moved here.
            short kind = (short)(actor.type % 10000);
            if (kind == 100) {
               updateMovers(actor);
            } else if (kind == 300) {
               updateShooters(actor);
            } else if (kind == 400 || kind == 500) {
               updateWalker(actor);
            } else if (kind == 800) {
               updateBouncer(actor);
            } else if (kind == 600) {
               actor.y += fallStep;
            } else if (kind == 900) {
               updateSimple(actor);
            } else if (kind == 200) {
               if (actor.type == 30200) {
                  updateBoss(actor);
               }

               if (actor.type == 40200) {
                  GameView.updateMidBoss(actor);
               }

               if (actor.type == 50200) {
                  GameView.updateFinalBoss(actor);
               }
            }

            // Removal needs the actor to be outside the field by at least its own size: with width
            // 32 it goes once x is above 192 or below -32.
            if (actor.offscreenKill && actor.grace <= 0 && (actor.x > 160 + actor.width || actor.y > 160 + actor.height || actor.x < -actor.width || actor.y < -actor.height)) {
               freeActor(actor);
            }

            // Contact counts only for actors at a depth above 1 that are not of type 700. On level
            // 8, from event 55 on, contacts while the hero is above y 22 are ignored. Each contact
            // shows a hit and, in play state 1, adds to the hero's hit count.
            if (hero.state != 4 && overlaps(actor, hero) && actor.depth > 1 && actor.type != 700 && (levelIndex != 8 || eventIndex < 55 || hero.y >= 22)) {
               showHit((hero.x + actor.x) / 2, (hero.y + actor.y) / 2);
               if (hero.state == 1 && hero.timer >= 0) {
                  ++hero.timer;
               }

               if (actor.dieOnContact) {
                  freeActor(actor);
               }
            }

            boolean hitShown = false;
            // Shots and the beam only hurt hittable actors whose centre is inside 0..160 on both
            // axes. Each shot whose centre point is inside the actor's box takes off its own
            // health, 1 for hero shots, and is freed; only one hit effect is shown per actor per
            // frame.
            if (!actor.free && actor.hittable && actor.x >= 0 && actor.x <= 160 && actor.y >= 0 && actor.y <= 160) {
               short shotTotal = activeCounts[5];
               int shotsFound = 0;

               for(int shotIndex = 0; shotIndex < actorPools[5].length && shotsFound < shotTotal; ++shotIndex) {
                  Actor shot = actorPools[5][shotIndex];
                  if (!shot.free) {
                     if (actor.y + actor.halfHeight >= shot.y && shot.y >= actor.y - actor.halfHeight && actor.x + actor.halfWidth >= shot.x && shot.x >= actor.x - actor.halfWidth) {
                        actor.health -= shot.health;
                        int hitX = (shot.x + actor.x) / 2;
                        int hitY = (shot.y + actor.y) / 2;
                        if (!hitShown) {
                           showHit(hitX, hitY);
                        }

                        hitShown = true;
                        freeActor(shot);
                     }

                     ++shotsFound;
                  }
               }

               // While a charge is held, the beam hits any actor that overlaps the column hero.x ±
               // lastCharge / 4 and lies above the hero, for 2 health per frame.
               if (chargeHold > 0) {
                  int beamHalf = lastCharge / 4;
                  if (actor.x + actor.halfWidth >= hero.x - beamHalf && hero.x + beamHalf >= actor.x - actor.halfWidth && actor.y < hero.y) {
                     if (!hitShown) {
                        showHit(actor.x, actor.y);
                     }

                     actor.health -= 2;
                  }
               }
            }

            // Points are awarded once and then zeroed, so an actor that stays dead for several
            // frames scores only once.
            if (actor.health <= 0 && actor.points > 0) {
               score += actor.points;
               actor.points = 0;
               ++killCount;
            }

            // Actors that explode drop an item and are freed: type 600 always drops a weapon
            // pickup, and the others roll dropRandomItem. Kinds that do not explode handle their
            // own death in their update.
            if (actor.health <= 0 && actor.explodes) {
               if (actor.type == 600) {
                  spawnPickup(401, actor.x, actor.y, 0);
               } else {
                  dropRandomItem(actor.x, actor.y);
               }

               spawnExplosion(actor.x, actor.y);
               freeActor(actor);
            }
         }
      }

   }

   /**
    * Drives type 30200. It can only be hit while timer, its count of live turrets, is 0. It
    * bounces between y 10 and 80 and between x 53 and 106, and while the hero is in play, its x
    * also drifts against the hero's steering by dx / 8.
    */
   public static final void updateBoss(Actor boss) {
      switch(boss.state) {
      case 0:
         if (boss.health > 0) {
            if (hero.state == 1) {
               boss.x += boss.dx - hero.dx / 8;
            } else {
               boss.x += boss.dx;
            }

            boss.y += boss.dy;
            if (boss.timer == 0) {
               boss.hittable = true;
            } else {
               boss.hittable = false;
            }

            // While the boss rises, each y that is a multiple of 11 starts a firing run on the
            // living turrets among the first 7 - y / 18. At y 22 that means turrets 0 to 5. A run
            // lasts 60 frames, and timer -1 makes the turret fire on its next update.
            if (boss.dy < 0 && boss.y % 11 == 0) {
               for(int i = 0; i < 7 - boss.y / 18; ++i) {
                  if (boss.children[i].dir < 9) {
                     boss.children[i].fireDelay = 60;
                     boss.children[i].timer = -1;
                  }
               }
            }

            if (boss.y > 80 && boss.dy > 0) {
               boss.dy *= -1;
            } else if (boss.y < 10 && boss.dy < 0) {
               boss.dy *= -1;
            }

            if (boss.x > 106 && boss.dx > 0) {
               boss.dx *= -1;
            } else if (boss.x < 53 && boss.dx < 0) {
               boss.dx *= -1;
            }
         } else {
            boss.dy = 0;
            boss.state = 10;
         }
         break;
      // Death sequence: each frame the boss rises 1 pixel and shows two random explosions. It
      // pulls the hero up too and keeps it in centring state 3, and once the boss is above y -70
      // the hero switches to the exit climb.
      case 10:
         boss.hittable = false;
         showHit(boss.x + randomInt(-24, 24), boss.y + randomInt(-24, 24));
         showHit(boss.x + randomInt(-48, 48), boss.y + randomInt(-48, 48));
         --hero.y;
         if (boss.y < -70) {
            hero.state = 2;
         } else {
            hero.state = 3;
         }

         --boss.y;
      }

      if (boss.shadow != null) {
         boss.shadow.x = (short)(boss.x + shadowOffsetX);
         boss.shadow.y = (short)(boss.y + shadowOffsetY);
      }

   }

   /**
    * Movement for the kind 100 types, followed by the sprite column and shadow. frame is the
    * sprite column, except for 60100, whose srcX is not changed here.
    */
   public static final void updateMovers(Actor actor) {
      switch(actor.type) {
      // 10100 flies in a straight line; its frame is the direction index from dirLookup, which
      // uses the same numbering as directions.
      case 10100:
         actor.x += actor.dx;
         actor.y += actor.dy;
         actor.frame = dirLookup[signIndex(actor.dy)][signIndex(actor.dx)];
         break;
      // 20100 first moves only vertically until it reaches the y held in timer (a timer of 0 skips
      // this), then also moves sideways. A homing actor steps toward hero.x by at most dx per
      // frame; otherwise dx grows by 1 each frame away from 0. Its frame is 9 while rising or 12
      // while falling, plus dir (-1, 0 or 1).
      case 20100:
         if (actor.dy < 0 && actor.y <= actor.timer || actor.dy > 0 && actor.y >= actor.timer) {
            actor.timer = 0;
         }

         if (actor.timer == 0) {
            if (actor.homing) {
               int step = clampInt(hero.x - actor.x, -actor.dx, actor.dx);
               actor.dir = (byte)(1 - signIndex(step));
               actor.x += step;
            } else {
               actor.x += actor.dx;
               if (actor.dx > 0) {
                  actor.dir = 1;
                  ++actor.dx;
               } else if (actor.dx < 0) {
                  actor.dir = -1;
                  --actor.dx;
               } else {
                  actor.dir = 0;
               }
            }
         }

         actor.y += actor.dy;
         if (actor.dy > 0) {
            actor.frame = 12;
         } else {
            actor.frame = 9;
         }

         actor.frame += actor.dir;
         break;
      // 30100 keeps dir doubled (0..15), so dir / 2 indexes directions. Every turnDelay + 2 frames
      // it turns by turnStep eighth-turns, wrapping round. dx and dy act as speeds, multiplied by
      // the signs of the current direction.
      case 30100:
         if (actor.timer > actor.turnDelay) {
            actor.dir += actor.turnStep * 2;
            if (actor.dir < 0) {
               actor.dir += 16;
            }

            if (actor.dir > 15) {
               actor.dir -= 16;
            }

            actor.timer = 0;
         } else {
            ++actor.timer;
         }

         actor.x += actor.dx * directions[actor.dir / 2][0];
         actor.y += actor.dy * directions[actor.dir / 2][1];
         actor.frame = (short)(actor.dir / 2);
         break;
      // 40100 in state 0 first flies by dx and dy until it reaches the target y in timer, or
      // hero.y when timer is -1. It then sinks at twice the scroll speed while dir advances once
      // every stepDelay + 1 frames. At dir 3 it leaves through state 1, moving up by dy, and an
      // actor with a fixed target (counter -1) first fires one shot straight down.
      case 40100:
         if (actor.state == 0) {
            if (actor.timer == 0) {
               actor.y += fallStep * 2;
               if (actor.fireDelay == 0) {
                  ++actor.dir;
                  actor.fireDelay = actor.stepDelay;
               } else {
                  --actor.fireDelay;
               }

               if (actor.dir == 3) {
                  if (actor.counter < 0) {
                     spawnProjectile(actor.x, actor.y, 0, 1, 0);
                  }

                  ++actor.state;
               }
            } else {
               actor.x += actor.dx;
               short targetY;
               if (actor.timer == -1) {
                  targetY = hero.y;
               } else {
                  targetY = actor.timer;
                  actor.counter = -1;
               }

               if (actor.y >= targetY) {
                  actor.timer = 0;
               }

               actor.y += actor.dy;
            }
         } else {
            actor.x += actor.dx;
            actor.y -= actor.dy;
         }

         if (actor.dir == 0) {
            actor.frame = 12;
         } else {
            actor.frame = (short)(13 + actor.dir);
         }
         break;
      // 50100: state 0 slides sideways while dx shrinks by 1 per frame to 0, state 1 moves only
      // vertically for distance pixels, and state 2 eases dx by 1 per frame toward targetDx. Its
      // frame is 9 while rising or 12 while falling, leaning by the sign of dx except in state 1.
      case 50100:
         switch(actor.state) {
         case 0:
            if (actor.dx != 0) {
               actor.x += actor.dx;
               if (actor.dx > 0) {
                  --actor.dx;
               } else {
                  ++actor.dx;
               }
            } else {
               ++actor.state;
            }

            actor.y += actor.dy;
            break;
         case 1:
            actor.y += actor.dy;
            if (actor.dy > 0) {
               actor.distance -= actor.dy;
            } else {
               actor.distance += actor.dy;
            }

            if (actor.distance <= 0) {
               ++actor.state;
            }
            break;
         case 2:
            actor.x += actor.dx;
            actor.y += actor.dy;
            if (actor.dx < actor.targetDx) {
               ++actor.dx;
            } else if (actor.dx > actor.targetDx) {
               --actor.dx;
            }
         }

         if (actor.dy < 0) {
            actor.frame = 9;
            if (actor.state != 1) {
               if (actor.dx > 0) {
                  ++actor.frame;
               } else if (actor.dx < 0) {
                  --actor.frame;
               }
            }
         } else {
            actor.frame = 12;
            if (actor.state != 1) {
               if (actor.dx > 0) {
                  ++actor.frame;
               } else if (actor.dx < 0) {
                  --actor.frame;
               }
            }
         }
         break;
      // 60100 first drifts down faster each frame (dy / 6 plus the scroll) until it reaches the
      // target y in timer. Then dy drops by 1 per frame, slowing it down and then reversing it
      // upward, while it homes on hero.x or speeds up sideways. Every fireDelay + 1 frames it
      // fires three bullets, with x steps -1, 0 and 1 and a y step of 2 toward the hero's side, in
      // mode -2, which scrolling does not carry.
      case 60100:
         switch(actor.state) {
         case 0:
            if (actor.dy < 0 && actor.y <= actor.timer || actor.dy > 0 && actor.y >= actor.timer) {
               actor.timer = 0;
            }

            if (actor.timer == 0) {
               actor.y += actor.dy / 5 + fallStep;
               --actor.dy;
               if (actor.homing) {
                  actor.x += clampInt(hero.x - actor.x, -actor.dx, actor.dx);
               } else {
                  if (actor.dx > 0) {
                     ++actor.dx;
                  } else if (actor.dx < 0) {
                     --actor.dx;
                  }

                  actor.x += actor.dx;
               }
            } else {
               actor.y += actor.dy / 6 + fallStep;
               ++actor.dy;
            }

            if (actor.counter <= 0) {
               short shotX;
               short shotY;
               if (hero.y < actor.y) {
                  shotX = (short)(actor.x + actor.dx);
                  shotY = (short)(actor.y + actor.dy / 5 + fallStep);
                  spawnProjectile(shotX, shotY, -1, -2, -2);
                  spawnProjectile(shotX, shotY, 0, -2, -2);
                  spawnProjectile(shotX, shotY, 1, -2, -2);
               } else {
                  shotX = (short)(actor.x + actor.dx);
                  shotY = (short)(actor.y + actor.dy / 5 + fallStep);
                  spawnProjectile(shotX, shotY, -1, 2, -2);
                  spawnProjectile(shotX, shotY, 0, 2, -2);
                  spawnProjectile(shotX, shotY, 1, 2, -2);
               }

               actor.counter = actor.fireDelay;
            } else {
               --actor.counter;
            }
         }
      }

      // Shadow cells follow the frame, except for 60100, which always uses cell 0.
      if (actor.type != 60100) {
         actor.srcX = (short)(actor.frame * actor.width);
      }

      if (actor.shadow != null) {
         actor.shadow.x = (short)(actor.x + shadowOffsetX);
         actor.shadow.y = (short)(actor.y + shadowOffsetY);
         if (actor.type != 60100) {
            actor.shadow.srcX = (short)(actor.frame * actor.shadow.width);
         } else {
            actor.shadow.srcX = 0;
         }
      }

   }

   /**
    * Kind 900 rides the scroll plus dy. It can only be hit once its orbiting child has died, which
    * brings timer to 0.
    */
   public static final void updateSimple(Actor actor) {
      if (actor.fireDelay < 0) {
         actor.fireDelay = 0;
      }

      actor.y += actor.dy + fallStep;
      if (actor.timer == 0) {
         actor.hittable = true;
      } else {
         actor.hittable = false;
      }

   }

   /**
    * The turret-like types aim, fire and animate through dir, which is also the sprite column set
    * at the end. Mounted ones are placed at their parent's position plus (dx, dy) each frame. When
    * one dies it lowers its parent's timer once, which is how a parent learns that its children
    * are gone, and then alternates two death cells.
    */
   public static final void updateShooters(Actor actor) {
      // 10300 rides a walker. While alive it fires an aimed bullet from its edge every fireDelay +
      // 2 frames, as timer counts down to -1.
      if (actor.type == 10300) {
         actor.x = (short)(actor.parent.x + actor.dx);
         actor.y = (short)(actor.parent.y + actor.dy);
         if (actor.health > 0) {
            actor.dir = directionIndex(hero.x - actor.x, hero.y - actor.y);
            if (actor.timer < 0) {
               spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, 0, 0, -2);
               actor.timer = actor.fireDelay;
            } else {
               --actor.timer;
            }
         } else if (actor.dir < 8) {
            --actor.parent.timer;
            actor.parent.fireDelay = -1;
            actor.dir = 8;
         } else if (actor.dir == 8) {
            actor.dir = 9;
         } else {
            actor.dir = 8;
         }
      } else if (actor.type == 20300) {
         switch(actor.state) {
         case 0:
            actor.y += fallStep;
            if (actor.health > 0) {
               if (actor.frame == 0) {
                  // A turret with no shot direction aims at the hero in each active frame; one
                  // with a direction keeps its dir and shoots along (dx, dy). Shots come every
                  // fireDelay + 1 frames in mode 1, so they scroll with the ground.
                  if (actor.dx == 0 && actor.dy == 0) {
                     actor.dir = directionIndex((hero.x - actor.x) * 8, (hero.y - actor.y) * 8);
                  }

                  if (actor.fireTime > 0) {
                     if (actor.counter < actor.fireTime) {
                        ++actor.counter;
                     } else {
                        actor.counter = 0;
                        actor.frame = 8;
                     }
                  }

                  if (actor.timer <= 0) {
                     if (actor.dx == 0 && actor.dy == 0) {
                        spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, 0, 0, 1);
                     } else {
                        spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, actor.dx, actor.dy, 1);
                     }

                     actor.timer = actor.fireDelay;
                  } else {
                     --actor.timer;
                  }

                  actor.image = 61;
                  actor.hittable = true;
               } else {
                  if (actor.counter < actor.pauseTime) {
                     ++actor.counter;
                     actor.frame = (short)(8 - actor.dir);
                  } else {
                     actor.counter = 0;
                     actor.frame = 0;
                  }

                  actor.image = -1;
                  actor.hittable = false;
               }
            } else {
               actor.hittable = false;
               if (actor.dir == 10) {
                  actor.dir = 9;
               } else {
                  actor.dir = 10;
               }
            }
            break;
         // 20300 in state 100 is a turret mounted on a boss. It is hittable only during a run,
         // while fireDelay is above 0 and counting down. With counter -1 it aims at the hero;
         // otherwise dir follows its preset arc index, so counter 16 gives 4 (down), 14 gives 3
         // and 18 gives 5. timer is only reset to 1 here, so the turret fires once per run, after
         // the boss has set timer to -1.
         case 100:
            if (actor.parent != null) {
               actor.x = (short)(actor.parent.x + actor.dx);
               actor.y = (short)(actor.parent.y + actor.dy);
            }

            if (actor.health > 0) {
               if (actor.fireDelay > 0) {
                  if (actor.counter == -1) {
                     actor.dir = directionIndex(hero.x - actor.x, hero.y - actor.y);
                  } else if (actor.counter <= 16) {
                     actor.dir = (byte)(actor.counter / 4);
                  } else {
                     actor.dir = (byte)((actor.counter + 2) / 4);
                  }

                  if (actor.timer < 0) {
                     if (actor.counter == -1) {
                        spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, 0, 0, -2);
                     } else {
                        spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, arcOffsets[actor.counter][0], arcOffsets[actor.counter][1], -2);
                     }

                     actor.timer = 1;
                  }

                  --actor.fireDelay;
                  actor.hittable = true;
               } else {
                  actor.dir = 8;
                  actor.hittable = false;
               }
            } else {
               // When it is dead, the parent's live count drops once, guarded by hittable.
               if (actor.hittable) {
                  --actor.parent.timer;
                  actor.hittable = false;
               }

               if (actor.dir == 10) {
                  actor.dir = 9;
               } else {
                  actor.dir = 10;
               }
            }
         }
      } else if (actor.type == 30300) {
         actor.y += fallStep;
         if (actor.health > 0) {
            actor.dir = directionIndex(hero.x - actor.x, hero.y - actor.y);
            if (actor.timer <= 0) {
               spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, 0, 0, -2);
               actor.timer = actor.fireDelay;
            } else {
               --actor.timer;
            }
         } else if (actor.hittable && frameDeltaMs > 500L) {
            freeActor(actor);
         } else {
            actor.hittable = false;
            if (actor.dir == 9) {
               actor.dir = 8;
            } else {
               actor.dir = 9;
            }
         }
      } else if (actor.type == 40300) {
         actor.y += fallStep;
         if (actor.health > 0) {
            actor.dir = directionIndex(hero.x - actor.x, hero.y - actor.y);
            if (actor.timer <= 0) {
               spawnProjectile(actor.x + directions[actor.dir][0] * actor.halfWidth, actor.y + directions[actor.dir][1] * actor.halfHeight, 0, 0, -2);
               actor.timer = actor.fireDelay;
            } else {
               --actor.timer;
            }
         } else if (actor.hittable && frameDeltaMs > 500L) {
            freeActor(actor);
         } else {
            actor.hittable = false;
            if (actor.dir == 8) {
               actor.dir = 9;
            } else {
               actor.dir = 8;
            }
         }
      } else if (actor.type == 50300) {
         switch(actor.state) {
         case 0:
         case 1:
            if (actor.health > 0) {
               if (actor.parent != null) {
                  actor.x = (short)(actor.parent.x + actor.dx);
                  actor.y = (short)(actor.parent.y + actor.dy);
               } else {
                  actor.y += fallStep;
               }

               if (actor.frame > 0) {
                  if (actor.timer <= 0) {
                     // Example: counter 20 with frameCount 2 fires at arc indices 22, 24 and then
                     // 2.
                     actor.counter += actor.frameCount;

                     while(actor.counter > 24) {
                        actor.counter -= 24;
                     }

                     spawnProjectile(actor.x + directions[actor.counter / 4][0] * actor.halfWidth, actor.y + directions[actor.counter / 4][1] * actor.halfHeight, arcOffsets[actor.counter][0], arcOffsets[actor.counter][1], -2);
                     actor.timer = actor.fireDelay;
                  } else {
                     --actor.timer;
                  }

                  if (actor.frame > actor.fireTime) {
                     actor.frame = (short)(-actor.pauseTime);
                  } else {
                     ++actor.frame;
                  }

                  // While the gun is open, dir counts up from where it was to 3 and then
                  // alternates between 2 and 3.
                  ++actor.dir;
                  if (actor.dir == 4) {
                     actor.dir = 2;
                  }

                  actor.hittable = true;
               } else {
                  actor.hittable = false;
                  if (actor.dir > 0) {
                     --actor.dir;
                  }

                  ++actor.frame;
               }
            } else {
               // Dead orbit gun: once only, it lowers the parent's count, sets the parent's
               // fireDelay to -1 and hides itself with dir 4.
               if (actor.dir < 4) {
                  --actor.parent.timer;
                  actor.parent.fireDelay = -1;
                  actor.hittable = false;
                  actor.image = -1;
                  actor.dir = 4;
               }
               break;
            }
            break;
         // State 100 is a boss minion, hittable while fireDelay is 0 or more and counting down.
         // Each time timer is below 0 it advances counter, wrapping at 32 * frame, and fires along
         // arc index counter / frame, so a larger frame slows the sweep. As with mounted turrets,
         // timer is only reset to 1 here.
         case 100:
            if (actor.health > 0) {
               actor.x = (short)(actor.parent.x + actor.dx);
               actor.y = (short)(actor.parent.y + actor.dy);
               if (actor.fireDelay >= 0) {
                  actor.hittable = true;
                  if (actor.timer < 0) {
                     ++actor.counter;
                     if (actor.counter >= 32 * actor.frame) {
                        actor.counter = 0;
                     }

                     spawnProjectile(actor.x + directions[actor.counter / actor.frame / 4][0] * actor.halfWidth, actor.y + directions[actor.counter / actor.frame / 4][1] * actor.halfHeight, arcOffsets[actor.counter / actor.frame][0], arcOffsets[actor.counter / actor.frame][1], -2);
                     actor.timer = 1;
                  }

                  --actor.fireDelay;
                  ++actor.dir;
                  if (actor.dir == 4) {
                     actor.dir = 2;
                  }
               } else {
                  actor.hittable = false;
                  if (actor.dir > 0) {
                     --actor.dir;
                  }
               }
            } else {
               if (actor.parent != null && actor.dir < 4) {
                  --actor.parent.timer;
                  actor.image = -1;
                  actor.dir = 4;
                  actor.hittable = false;
               }
            }
         }
      }

      actor.srcX = (short)(actor.width * actor.dir);
   }

   /**
    * Kind 800 drops at dy / 2 pixels per frame, with dy starting at twice the scroll step, until
    * it reaches the y in timer. Then it homes: dx moves 5 per frame toward hero.x, capped at
    * ±maxDx, and x moves by dx / 3, while dy grows by 1 per frame up to maxDy. From then on it
    * alternates sprite cells 0 and 1; before that it shows cell 2.
    */
   public static final void updateBouncer(Actor actor) {
      if (actor.y >= actor.timer) {
         if (actor.x > hero.x) {
            actor.dx -= 5;
         } else if (actor.x < hero.x) {
            actor.dx += 5;
         }

         if (actor.dx > actor.maxDx) {
            actor.dx = actor.maxDx;
         } else if (actor.dx < -actor.maxDx) {
            actor.dx = (short)(-actor.maxDx);
         }

         actor.x += actor.dx / 3;
         ++actor.dy;
         if (actor.dy > actor.maxDy) {
            actor.dy = actor.maxDy;
         }

         actor.y += actor.dy / 2;
         actor.frame = (short)(1 - actor.frame);
         if (actor.dir == 0) {
            actor.dir = 1;
         } else {
            actor.dir = 0;
         }
      } else {
         actor.dir = 2;
         actor.y += actor.dy / 2;
      }

      actor.srcX = (short)(actor.width * actor.dir);
   }

   /**
    * Kinds 400 and 500 are ground walkers whose hull becomes hittable only after their one turret
    * child has died and timer is 0.
    */
   public static final void updateWalker(Actor actor) {
      if (actor.fireDelay < 0) {
         actor.fireDelay = 0;
      }

      if (actor.health > 0) {
         // frame counts the walking frames. Past turnDelay the walker turns by turnStep
         // eighth-turns. A turnOnce walker turns only when turnEnabled is set; it then has
         // turnStep cleared and its frame left past turnDelay, so it stops walking and only rides
         // the scroll. Any other walker restarts frame at 0 and repeats the cycle.
         if (actor.frame > actor.turnDelay) {
            if (actor.turnStep != 0 && (actor.turnOnce && actor.turnEnabled || !actor.turnOnce)) {
               actor.dir += actor.turnStep;
               if (actor.dir < 0) {
                  actor.dir += 8;
               }

               if (actor.dir > 7) {
                  actor.dir -= 8;
               }
            }

            if (!actor.turnOnce) {
               actor.frame = 0;
            } else {
               actor.turnStep = 0;
            }
         } else {
            ++actor.frame;
         }

         // Walking moves by dx and dy times the signs of the heading, on top of the scroll.
         if (actor.frame <= actor.turnDelay) {
            actor.x += actor.dx * directions[actor.dir][0];
            actor.y += actor.dy * directions[actor.dir][1] + fallStep;
         } else {
            actor.y += fallStep;
         }

         if (actor.timer <= 0) {
            actor.hittable = true;
         }

         // The turret's mount offset depends on the walker's heading, from (0, -5) for most
         // headings to (0, -1) at heading 4. updateShooters places the turret at the walker's
         // position plus this offset.
         Actor turret = actor.children[0];
         switch(actor.dir) {
         case 0:
            turret.dx = 0;
            turret.dy = -5;
            break;
         case 1:
            turret.dx = -1;
            turret.dy = -5;
            break;
         case 2:
            turret.dx = 0;
            turret.dy = -5;
            break;
         case 3:
            turret.dx = 2;
            turret.dy = -3;
            break;
         case 4:
            turret.dx = 0;
            turret.dy = -1;
            break;
         case 5:
            turret.dx = -2;
            turret.dy = -3;
            break;
         case 6:
            turret.dx = 0;
            turret.dy = -5;
            break;
         case 7:
            turret.dx = 1;
            turret.dy = -5;
         }
      } else {
         // On the first dead frame the turret is hidden and disabled and an item is dropped. If
         // the frame took over 500 ms the walker is freed at once; otherwise it keeps riding the
         // scroll, alternating cells 8 and 9.
         if (actor.hittable) {
            actor.hittable = false;
            actor.children[0].image = -1;
            actor.children[0].hittable = false;
            dropRandomItem(actor.x, actor.y);
            if (frameDeltaMs > 500L) {
               freeActor(actor);
            }
         }

         actor.y += fallStep;
         if (actor.dir == 8) {
            actor.dir = 9;
         } else {
            actor.dir = 8;
         }
      }

      actor.srcX = (short)(actor.width * actor.dir);
   }

   /**
    * Enemy bullets (pool 4).
    */
   public static final void updateEnemyBullets() {
      // Bullets move in fixed point, 42 units per pixel. A hit on the hero needs play state 1 and
      // no blink: it pushes the hero away from the bullet and along its path, frees the bullet and
      // adds to the hit count. Example: hero x 80 and bullet x 78 with bullet dx 0 raise hero.dx
      // by 8. The push takes effect in the next frame's updateHero, where steering and clamping
      // still apply.
      short total = activeCounts[4];
      int found = 0;

      for(int index = 0; index < actorPools[4].length && found < total; ++index) {
         Actor bullet = actorPools[4][index];
         if (!bullet.free) {
            ++found;
            if (hero.state == 1 && stateTimer <= 0 && overlaps(bullet, hero)) {
               hero.dx = (short)(hero.dx + (hero.x - bullet.x) * 4);
               hero.dy = (short)(hero.dy + (hero.y - bullet.y) * 4);
               hero.dx = (short)(hero.dx + bullet.dx * 4);
               hero.dy = (short)(hero.dy + bullet.dy * 4);
               freeActor(bullet);
               if (hero.timer >= 0) {
                  ++hero.timer;
               }
            } else {
               bullet.fixedX += bullet.velX;
               bullet.fixedY += bullet.velY;
               // Bullets with a mode (kept in frame) above -2 also drift down with the scroll,
               // fallStep pixels per frame.
               if (bullet.frame > -2) {
                  bullet.fixedY += fallStep * 42;
               }

               // Rounds to the nearest pixel for positions of 0 or more: fixedY 63 gives pixel 2,
               // and 62 gives pixel 1.
               bullet.x = (short)((bullet.fixedX + 21) / 42);
               bullet.y = (short)((bullet.fixedY + 21) / 42);
               if (bullet.y < 0 || bullet.y > 160 || bullet.x < 0 || bullet.x > 160) {
                  freeActor(bullet);
               }

               // The sprite alternates between its two cells every frame.
               if (bullet.srcX == 0) {
                  bullet.srcX = bullet.width;
               } else {
                  bullet.srcX = 0;
               }
            }
         }
      }

   }

   /**
    * Plays effect animations. frame starts at -1 and advances each update, so a 6-frame explosion
    * shows frames 0 to 5 and is freed on the update that reaches 6. Looping effects wrap instead.
    * Effects with a parent follow it at offsetX and offsetY, and any effect more than one sprite
    * size outside the field is freed.
    */
   public static final void updateEffects() {
      short total = activeCounts[6];
      int found = 0;

      for(int index = 0; index < actorPools[6].length && found < total; ++index) {
         Actor effect = actorPools[6][index];
         if (!effect.free) {
            ++found;
            ++effect.frame;
            if (effect.frame != effect.frameCount || effect.looping) {
               if (effect.parent != null) {
                  effect.x = (short)(effect.offsetX + effect.parent.x);
                  effect.y = (short)(effect.offsetY + effect.parent.y);
               }

               effect.frame = (short)(effect.frame % effect.frameCount);
               if (effect.x <= 160 + effect.width && effect.y <= 160 + effect.height && effect.x >= -effect.width && effect.y >= -effect.height) {
                  effect.srcX = (short)(effect.frame * effect.width);
               } else {
                  freeActor(effect);
               }
            } else {
               freeActor(effect);
            }
         }
      }

   }

   /**
    * Pickups fall with the scroll plus dy and blink between two cells starting at (type / 100 - 1)
    * * 2: type 101 uses cells 0 and 1, and 501 uses 8 and 9. Touching the hero in play state 1
    * collects a pickup, and timer 1 then marks it as collected.
    */
   public static final void updateItems() {
      short total = activeCounts[1];
      int found = 0;

      for(int index = 0; index < actorPools[1].length && found < total; ++index) {
         Actor item = actorPools[1][index];
         if (!item.free) {
            ++found;
            if (item.frame % 2 == 0) {
               ++item.frame;
            } else {
               --item.frame;
            }

            item.srcX = (short)(item.frame * item.width);
            // Collected items fly in units of 1/128 pixel. Life and jet pickups cover a fifth of
            // their starting distance to a target point each frame, and are granted when they
            // reach it or leave the field.
            if (item.timer == 1) {
               item.x += item.dx / 128;
               item.y += item.dy / 128;
            } else {
               item.y += fallStep + item.dy;
               if (item.timer != 1 && hero.state == 1 && overlaps(item, hero)) {
                  switch(item.type) {
                  // Example: a life at (60, 100) heads for (100, 0) with dx 1024 and dy -2560,
                  // that is 8 and -20 pixels per frame. At full stock (4) it is discarded. It is
                  // granted at once when dx is 0 or less or dy is 0 or more, that is, when it is
                  // not both left of the target and below it.
                  case 101:
                     item.dx = (short)((100 - item.x) * 128 / 5);
                     item.dy = (short)((0 - item.y) * 128 / 5);
                     if (lives >= 4) {
                        freeActor(item);
                     } else if (item.dx <= 0 || item.dy >= 0) {
                        if (lives >= 4) {
                           break;
                        }

                        ++lives;
                        dirty = true;
                        freeActor(item);
                     }
                     break;
                  // Jets head for (140, 160), with the same stock limit of 4.
                  case 201:
                     item.dx = (short)((140 - item.x) * 128 / 5);
                     item.dy = (short)((160 - item.y) * 128 / 5);
                     if (jetCount >= 4) {
                        freeActor(item);
                     } else if (item.dx <= 0 || item.dy <= 0) {
                        if (jetCount >= 4) {
                           break;
                        }

                        ++jetCount;
                        dirty = true;
                        freeActor(item);
                     }
                     break;
                  // Followers come as a left and right pair, and only when no followers are out.
                  case 301:
                     if (!followersSpawned) {
                        spawnFollower(true);
                        spawnFollower(false);
                     }

                     freeActor(item);
                     break;
                  // The weapon level rises to at most 2.
                  case 401:
                     if (weaponLevel < 2) {
                        ++weaponLevel;
                     }

                     freeActor(item);
                     break;
                  // A bonus flies up and left at 10 pixels per frame and pays 100 points and one
                  // bonusPickups at once.
                  case 501:
                     item.dx = -1280;
                     item.dy = -1280;
                     score += 100;
                     ++bonusPickups;
                  }

                  item.timer = 1;
                  playSound(0);
               }
            }

            // Leaving the field frees the item; a collected life or jet is granted here if its
            // stock is still below 4.
            if (!item.free && (item.y > 160 + item.height || item.y < -item.height || item.x > 160 + item.width || item.x < -item.width)) {
               if (item.timer == 1) {
                  switch(item.type) {
                  case 101:
                     if (lives < 4) {
                        ++lives;
                        dirty = true;
                     }
                     break;
                  case 201:
                     if (jetCount < 4) {
                        ++jetCount;
                        dirty = true;
                     }
                  }
               }

               freeActor(item);
            }
         }
      }

   }

   /**
    * Returns an actor, its children and its shadow to their pools. Freeing a child whose parent is
    * still live is refused with error state 3. Children are freed through their parent, which is
    * marked free first, so the check passes for them. Freeing an actor that is already free
    * changes nothing.
    */
   public static final void freeActor(Actor actor) {
      if (actor.parent != null && !actor.parent.free) {
         gameState = 3;
         errorMessage = "free_process";
      } else if (!actor.free) {
         actor.free = true;
         // The pool comes from type % 100. Depth -1 means the actor was never registered, which is
         // the case for spawners.
         --activeCounts[actor.type % 100];
         if (actor.depth != -1) {
            depthSlots[actor.depth][actor.slot] = null;
            --depthCounts[actor.depth];
         }

         for(int i = 0; i < actor.childCount; ++i) {
            freeActor(actor.children[i]);
         }

         if (actor.shadow != null) {
            freeActor(actor.shadow);
         }
      }

   }

   /**
    * Takes the first free slot of pool type % 100 and resets its identity, links, depth, grace,
    * points and shadow. Every other field keeps its value from the slot's last use, so each spawn
    * function must set every field its update reads. Every pool 0 allocation, boss parts included,
    * is counted in enemySpawns.
    */
   public static final Actor allocActor(int type) {
      Actor actor = null;
      short pool = (short)(type % 100);

      for(int i = 0; i < actorPools[pool].length && actor == null; ++i) {
         if (actorPools[pool][i].free) {
            actor = actorPools[pool][i];
         }
      }

      // A full pool returns null. For explosions (type 106) this is silent, and spawnSprite skips
      // the effect; any other type also sets error state 3.
      if (actor == null) {
         if (type != 106) {
            gameState = 3;
            errorMessage = "proc " + type;
         }

         return null;
      } else {
         if (pool == 0) {
            ++enemySpawns;
         }

         actor.eventId = -1;
         actor.serial = actorSerial++;
         actor.free = false;
         actor.type = type;
         actor.parent = null;
         actor.childCount = 0;
         actor.depth = -1;
         actor.grace = 0;
         actor.points = 0;
         actor.shadow = null;
         ++activeCounts[pool];
         return actor;
      }
   }

   /**
    * depth must be set before this call. When all 80 slots of that depth are in use, error state 3
    * is set and the actor stays unlisted.
    */
   public static final void registerActor(Actor actor) {
      int slot;
      for(slot = 0; slot < depthSlots[actor.depth].length && depthSlots[actor.depth][slot] != null; ++slot) {
      }

      if (slot == depthSlots[actor.depth].length) {
         gameState = 3;
         errorMessage = "no more depth proc for " + actor.depth;
      } else {
         depthSlots[actor.depth][slot] = actor;
         actor.slot = (byte)slot;
         ++depthCounts[actor.depth];
      }

   }

   /**
    * Creates the hero: a 32 by 32 sprite with a 16 by 20 hit box, plus a shadow.
    */
   public static final void spawnActor(int type) {
      Actor actor = allocActor(type);
      actor.image = 6;
      actor.frame = -1;
      actor.srcY = 0;
      actor.width = 32;
      actor.height = 32;
      actor.halfWidth = 8;
      actor.halfHeight = 10;
      actor.state = 0;
      actor.shadow = attachShadow(actor, 16, 16, 54);
      actor.depth = 8;
      registerActor(actor);
   }

   /**
    * Adds one hero shot at the source's position plus the offset. health 1 is the damage the shot
    * deals, and updateEnemies tests only the shot's centre point against enemy boxes.
    */
   public static final void spawnShot(Actor source, int offX, int offY, int dx, int dy) {
      Actor shot = allocActor(5);
      shot.x = (short)(offX + source.x);
      shot.y = (short)(offY + source.y);
      shot.dx = (short)dx;
      shot.dy = (short)dy;
      shot.image = 22;
      shot.health = 1;
      shot.halfWidth = 1;
      shot.halfHeight = 1;
      shot.srcX = 0;
      shot.srcY = 0;
      shot.width = 2;
      shot.height = 6;
      shot.depth = 9;
      registerActor(shot);
   }

   /**
    * Builds a pool 0 actor of the given type from event data: field 5 is health, 6 and 7 the
    * position and 8 and 9 the velocity, with kind-specific fields from 11 on. The defaults set
    * first (hittable, explodes, removed off-screen, dies on contact) are overridden per kind
    * below.
    */
   public static final void spawnFromData(int type, short[] data) {
      Actor actor = allocActor(type);
      actor.eventId = spawnerId;
      short kind = (short)(type % 10000);
      actor.hittable = true;
      actor.explodes = true;
      actor.offscreenKill = true;
      actor.dieOnContact = true;
      actor.x = data[6];
      actor.y = data[7];
      actor.dx = data[8];
      actor.dy = data[9];
      actor.health = data[5];
      // Movers have a 34 by 34 hit box on 32 by 32 cells, 10 grace frames and 10 points. Extra
      // fields: 20100 takes a target y and a homing flag; 30100 a turn delay, step, starting
      // direction and a flag; 40100 a target y (0 or less means aim at hero.y) and a step delay;
      // 50100 a distance, a target dx and a flag; 60100 a target y, a homing flag and a fire delay
      // (0 means 20), with a 64 by 50 sprite and 100 points.
      if (kind == 100) {
         actor.depth = 3;
         actor.image = 2;
         actor.data = data;
         actor.width = 32;
         actor.height = 32;
         actor.halfWidth = 17;
         actor.halfHeight = 17;
         actor.dir = 0;
         actor.hittable = true;
         actor.grace = 10;
         actor.points = 10;
         actor.frame = 0;
         actor.timer = 0;
         actor.state = 0;
         switch(type) {
         case 20100:
            actor.timer = data[11];
            actor.homing = data[12] != 0;
            break;
         case 30100:
            actor.turnDelay = data[11];
            actor.turnStep = data[12];
            actor.dir = (byte)(data[13] * 2);
            actor.reversed = data[14] != 0;
            actor.timer = 0;
            break;
         case 40100:
            actor.timer = data[11];
            actor.stepDelay = data[12];
            actor.fireDelay = actor.stepDelay;
            if (actor.timer <= 0) {
               actor.timer = -1;
            }

            actor.state = 0;
            actor.counter = 0;
            break;
         case 50100:
            actor.distance = data[11];
            actor.targetDx = data[12];
            actor.reversed = data[13] != 0;
            break;
         case 60100:
            actor.points = 100;
            actor.timer = data[11];
            actor.homing = data[12] != 0;
            actor.fireDelay = data[13];
            if (actor.fireDelay == 0) {
               actor.fireDelay = 20;
            }

            actor.counter = actor.fireDelay;
            actor.image = 5;
            actor.state = 0;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width = 64;
            actor.height = 50;
            actor.halfWidth = 8;
            actor.halfHeight = 12;
            actor.dieOnContact = false;
         }

         if (showShadows) {
            if (type == 60100) {
               actor.shadow = attachShadow(actor, 31, 24, 53);
            } else {
               actor.shadow = attachShadow(actor, 17, 13, 51);
            }
         }
      } else {
         // For walkers, timer is zeroed before spawnWalkerTurret raises it to 1, so the hull stays
         // unhittable until the turret dies. The turret gets its health from field 5 and its fire
         // delay from field 14, and the hull gets half the turret's health: field 5 of 10 gives a
         // hull of 5. Field 4 allows turning, fields 11 and 12 set the turn delay and step, 13 the
         // heading and 15 turnOnce.
         if (kind == 400 || kind == 500) {
            actor.points = 10;
            actor.depth = 0;
            actor.hittable = false;
            actor.turnEnabled = data[4] != 0;
            actor.turnDelay = data[11];
            actor.turnStep = data[12];
            actor.dir = (byte)data[13];
            actor.turnOnce = data[15] == 1;
            actor.timer = 0;
            actor.frame = 0;
            Actor turret = spawnWalkerTurret(actor);
            turret.fireDelay = data[14];
            turret.health = data[5];
            actor.health = (short)(turret.health / 2);
            actor.srcY = 0;
            if (kind == 500) {
               actor.image = 11;
               actor.width = 30;
               actor.height = 30;
               actor.explodes = false;
            } else {
               actor.image = 14;
               actor.width = 32;
               actor.height = 32;
            }

            actor.halfWidth = (short)(actor.width / 2);
            actor.halfHeight = (short)(actor.height / 2);
         } else if (kind == 600) {
            short variantIndex = data[4];
            actor.points = 40;
            if (variantIndex >= projectileImages.length) {
               actor.image = 6;
               actor.srcX = 0;
               actor.srcY = 100;
               actor.width = 256;
               actor.height = 96;
               actor.depth = 0;
            } else {
               actor.grace = 15;
               actor.image = projectileImages[variantIndex];
               if (actor.image == 21 && levelIndex == 8 && eventIndex >= 40) {
                  actor.depth = 6;
               } else {
                  actor.depth = 0;
               }

               actor.width = projectileW[variantIndex];
               actor.height = projectileH[variantIndex];
               actor.srcX = 0;
               actor.srcY = 0;
            }

            actor.dieOnContact = false;
            actor.halfWidth = (short)(actor.width / 2);
            actor.halfHeight = (short)(actor.height / 2);
         } else if (kind == 800) {
            actor.points = 50;
            actor.x = data[6];
            actor.y = data[7];
            actor.dx = 0;
            actor.dy = (short)(fallStep * 2);
            actor.timer = data[10];
            actor.maxDx = 30;
            actor.maxDy = 30;
            actor.health = data[5];
            actor.image = 48;
            actor.srcY = 0;
            actor.width = 16;
            actor.height = 48;
            actor.halfWidth = 6;
            actor.halfHeight = 12;
            actor.depth = 8;
         } else if (kind == 900) {
            actor.points = 70;
            actor.x = data[6];
            actor.y = data[7];
            actor.dx = data[8];
            actor.dy = data[9];
            actor.timer = 0;
            spawnOrbit(actor, (short)-1, (short)-1, data);
            actor.health = 20;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width = 32;
            actor.height = 64;
            actor.image = 63;
            actor.halfWidth = 13;
            actor.halfHeight = 29;
            actor.hittable = false;
            actor.depth = 0;
         } else if (kind == 700) {
            actor.grace = 15;
            actor.image = 33;
            if (data[4] == 0) {
               actor.counter = 0;
               actor.frameCount = 0;
               actor.state = 1;
               actor.depth = 2;
               actor.width = 32;
               actor.height = 32;
            } else {
               actor.depth = 0;
               actor.state = 0;
               actor.width = (short)images[actor.image].getWidth();
               actor.height = (short)images[actor.image].getHeight();
            }

            actor.srcX = 0;
            actor.srcY = 0;
            actor.halfWidth = 12;
            actor.halfHeight = 12;
            actor.explodes = false;
            actor.hittable = false;
         } else if (kind == 200) {
            actor.depth = 4;
            actor.explodes = false;
            actor.dieOnContact = false;
            if (type == 10200) {
               actor.points = 1000;
               actor.frame = 0;
               actor.srcX = 0;
               actor.srcY = 0;
               actor.frameCount = 8;
               actor.counter = 5;
               actor.halfWidth = 26;
               actor.halfHeight = 40;
               actor.health = 40;
               actor.image = 4;
               actor.width = 120;
               actor.height = 78;
               actor.timer = 0;
               actor.childCount = 0;
               spawnTurret(actor, (short)0, (short)8, null);
               spawnTurret(actor, (short)40, (short)-10, null);
               spawnTurret(actor, (short)-40, (short)-10, null);
            } else if (type != 20200) {
               if (type == 30200) {
                  actor.points = 2000;
                  actor.x = data[6];
                  actor.y = data[7];
                  actor.dx = data[8];
                  actor.dy = data[9];
                  actor.srcX = 0;
                  actor.srcY = 0;
                  actor.width = 120;
                  actor.height = 80;
                  actor.halfWidth = 20;
                  actor.halfHeight = 29;
                  actor.state = 0;
                  if (showShadows) {
                     actor.shadow = attachShadow(actor, 63, 29, 52);
                  } else {
                     actor.shadow = null;
                  }

                  actor.health = 40;
                  actor.image = 3;
                  actor.timer = 0;
                  spawnTurret(actor, (short)24, (short)28, null);
                  spawnTurret(actor, (short)-24, (short)28, null);
                  spawnTurret(actor, (short)16, (short)4, null);
                  spawnTurret(actor, (short)-16, (short)4, null);
                  spawnTurret(actor, (short)50, (short)-18, null);
                  spawnTurret(actor, (short)-50, (short)-18, null);
                  spawnTurret(actor, (short)0, (short)-18, null);
                  // Preset arc indices for the seven turrets: 16 aims straight down, and 14 and 18
                  // aim slightly to either side.
                  actor.children[0].counter = 16;
                  actor.children[1].counter = 16;
                  actor.children[2].counter = 14;
                  actor.children[3].counter = 18;
                  actor.children[4].counter = 18;
                  actor.children[5].counter = 14;
                  actor.children[6].counter = 16;
                  actor.hittable = false;
               } else if (type == 40200) {
                  actor.depth = 0;
                  actor.x = 80;
                  actor.y = data[7];
                  actor.points = 2500;
                  actor.dy = 16;
                  actor.counter = 1;
                  actor.health = 40;
                  actor.armor = 7;
                  actor.maxArmor = actor.armor;
                  actor.image = 15;
                  actor.srcX = 0;
                  actor.srcY = 0;
                  actor.width = 88;
                  actor.height = 95;
                  actor.timer = 0;
                  spawnTurret(actor, (short)-24, (short)-41, null);
                  spawnTurret(actor, (short)24, (short)-41, null);
                  spawnTurret(actor, (short)-30, (short)-29, null);
                  spawnTurret(actor, (short)30, (short)-29, null);
                  spawnTurret(actor, (short)-24, (short)-17, null);
                  spawnTurret(actor, (short)24, (short)-17, null);
                  spawnTurret(actor, (short)-30, (short)-5, null);
                  spawnTurret(actor, (short)30, (short)-5, null);
                  spawnTurret(actor, (short)-24, (short)6, null);
                  spawnTurret(actor, (short)24, (short)6, null);
                  spawnMinion(actor, (short)0, (short)-8);
                  spawnMinion(actor, (short)0, (short)18);
                  actor.state = 0;
                  actor.halfWidth = 20;
                  actor.halfHeight = 29;
                  actor.hittable = false;
               } else if (type == 50200) {
                  actor.x = 80;
                  actor.y = data[7];
                  actor.depth = 0;
                  actor.points = 3000;
                  actor.dx = 0;
                  actor.frameCount = 14;
                  actor.counter = actor.frameCount;
                  actor.frame = 0;
                  actor.health = 80;
                  actor.image = 20;
                  actor.timer = 0;
                  actor.state = 0;
                  spawnTurret(actor, (short)-60, (short)-25, null);
                  spawnTurret(actor, (short)60, (short)-25, null);
                  spawnTurret(actor, (short)-48, (short)-25, null);
                  spawnTurret(actor, (short)48, (short)-25, null);
                  spawnTurret(actor, (short)-64, (short)-13, null);
                  spawnTurret(actor, (short)64, (short)-13, null);
                  spawnTurret(actor, (short)-52, (short)-13, null);
                  spawnTurret(actor, (short)52, (short)-13, null);
                  spawnTurret(actor, (short)-60, (short)-1, null);
                  spawnTurret(actor, (short)60, (short)-1, null);
                  spawnTurret(actor, (short)-48, (short)-1, null);
                  spawnTurret(actor, (short)48, (short)-1, null);
                  spawnTurret(actor, (short)-64, (short)11, null);
                  spawnTurret(actor, (short)64, (short)11, null);
                  spawnTurret(actor, (short)-52, (short)11, null);
                  spawnTurret(actor, (short)52, (short)11, null);
                  spawnMinion(actor, (short)-32, (short)22);
                  spawnMinion(actor, (short)32, (short)22);
                  actor.srcX = 0;
                  actor.srcY = 0;
                  actor.width = 32;
                  actor.height = 32;
                  actor.halfWidth = 16;
                  actor.halfHeight = 16;
                  actor.hittable = false;
                  actor.offscreenKill = false;
               }
            } else {
               actor.depth = 0;
               actor.points = 1500;
               actor.x = 80;
               actor.y = data[7];
               actor.frame = 0;
               actor.dx = 16;
               actor.dy = 16;
               actor.counter = 1;
               actor.health = 40;
               actor.armor = 7;
               actor.maxArmor = actor.armor;
               actor.image = 18;
               actor.srcX = 0;
               actor.srcY = 0;
               actor.width = 88;
               actor.height = 129;
               actor.state = 0;
               actor.timer = 0;
               spawnTurret(actor, (short)-24, (short)-34, null);
               spawnTurret(actor, (short)24, (short)-34, null);
               spawnTurret(actor, (short)-30, (short)-22, null);
               spawnTurret(actor, (short)30, (short)-22, null);
               spawnTurret(actor, (short)-24, (short)-10, null);
               spawnTurret(actor, (short)24, (short)-10, null);
               spawnTurret(actor, (short)-30, (short)2, null);
               spawnTurret(actor, (short)30, (short)2, null);
               spawnTurret(actor, (short)-24, (short)13, null);
               spawnTurret(actor, (short)24, (short)13, null);
               spawnMinion(actor, (short)0, (short)0);
               spawnMinion(actor, (short)0, (short)26);
               actor.halfWidth = 26;
               actor.halfHeight = 40;
               actor.hittable = false;
            }
         }
      }

      registerActor(actor);
   }

   /**
    * Adds a 20300 turret. With no parent it is built from event data in state 0: field 10 is the
    * fire delay, 11 the pause, 12 the active time and 13 the facing. With a parent it becomes an
    * idle state 100 part at (offX, offY) with health 12, counted in the parent's timer.
    */
   public static final void spawnTurret(Actor parent, short offX, short offY, short[] data) {
      Actor child = allocActor(20300);
      if (parent == null) {
         child.eventId = spawnerId;
         child.x = data[6];
         child.y = data[7];
         child.dx = data[8];
         child.dy = data[9];
         child.health = data[5];
         child.fireDelay = data[10];
         child.pauseTime = data[11];
         child.fireTime = data[12];
         child.dir = (byte)data[13];
         child.frame = 0;
         child.counter = 0;
         child.timer = child.fireDelay;
         // The signs of the shot direction are made to agree with the facing. Facings 0 to 3 make
         // dx non-negative and 5 to 7 non-positive; facings 7, 0 and 1 make dy non-positive and 3
         // to 5 non-negative. Example: facing 3 with dx -2 and dy -1 becomes 2 and 1.
         if ((child.dir > 6 || child.dir < 2) && child.dy > 0) {
            child.dy *= -1;
         }

         if (child.dir > 2 && child.dir < 6 && child.dy < 0) {
            child.dy *= -1;
         }

         if (child.dir < 4 && child.dx < 0) {
            child.dx *= -1;
         }

         if (child.dir > 4 && child.dx > 0) {
            child.dx *= -1;
         }

         child.state = 0;
         child.depth = 1;
      } else {
         attachChild(parent, child);
         child.dx = offX;
         child.dy = offY;
         ++parent.timer;
         child.explodes = false;
         child.offscreenKill = false;
         // timer 1 and fireDelay -1 keep the turret closed until its boss starts a run.
         child.state = 100;
         child.timer = 1;
         child.fireDelay = -1;
         child.health = 12;
         if (parent.depth == 4) {
            child.depth = 5;
         } else {
            child.depth = 1;
         }

         child.frame = 1;
         child.counter = 16;
      }

      child.dieOnContact = false;
      child.points = 10;
      child.image = 61;
      child.srcY = 0;
      // The 18 by 18 hit box is larger than the 10 by 10 sprite cell.
      child.width = 10;
      child.height = 10;
      child.halfWidth = 9;
      child.halfHeight = 9;
      registerActor(child);
   }

   /**
    * Adds a 30300 from event data, with field 5 as health and field 10 as the fire delay; the
    * first shot comes after that delay. Depth 1 keeps it out of contact with the hero.
    */
   public static final void spawnSpinner(short[] data) {
      Actor actor = allocActor(30300);
      actor.eventId = spawnerId;
      actor.points = 20;
      actor.x = data[6];
      actor.y = data[7];
      actor.health = data[5];
      actor.fireDelay = data[10];
      actor.timer = actor.fireDelay;
      actor.image = 31;
      actor.srcY = 0;
      actor.width = 32;
      actor.height = 32;
      actor.halfWidth = (short)(actor.width / 2);
      actor.halfHeight = (short)(actor.height / 2);
      actor.hittable = true;
      actor.offscreenKill = true;
      actor.explodes = false;
      actor.depth = 1;
      registerActor(actor);
   }

   /**
    * The same as spawnSpinner, but type 40300 with a 20 by 20 sprite.
    */
   public static final void spawnPod(short[] data) {
      Actor actor = allocActor(40300);
      actor.eventId = spawnerId;
      actor.points = 20;
      actor.x = data[6];
      actor.y = data[7];
      actor.health = data[5];
      actor.fireDelay = data[10];
      actor.timer = actor.fireDelay;
      actor.image = 62;
      actor.srcY = 0;
      actor.width = 20;
      actor.height = 20;
      actor.halfWidth = (short)(actor.width / 2);
      actor.halfHeight = (short)(actor.height / 2);
      actor.hittable = true;
      actor.offscreenKill = true;
      actor.explodes = false;
      actor.depth = 1;
      registerActor(actor);
   }

   /**
    * Adds a 50300 orbit gun to parent from event data: field 10 is the fire delay, 11 the closed
    * time, 12 the open time, 13 the starting arc index and 14 the arc step (0 or less becomes 2).
    * The gun starts closed, with frame at -pauseTime.
    */
   public static final void spawnOrbit(Actor parent, short offX, short offY, short[] data) {
      Actor actor = allocActor(50300);
      attachChild(parent, actor);
      actor.points = 20;
      ++parent.timer;
      actor.image = 60;
      actor.srcY = 0;
      actor.width = 20;
      actor.height = 20;
      actor.halfWidth = (short)(actor.width / 2);
      actor.halfHeight = (short)(actor.height / 2);
      actor.hittable = false;
      actor.offscreenKill = false;
      actor.explodes = false;
      actor.health = data[5];
      actor.fireDelay = data[10];
      actor.pauseTime = data[11];
      actor.fireTime = data[12];
      actor.counter = data[13];
      actor.frameCount = data[14];
      if (actor.frameCount <= 0) {
         actor.frameCount = 2;
      }

      actor.timer = actor.fireDelay;
      actor.frame = (short)(-actor.pauseTime);
      actor.x = parent.x;
      actor.y = parent.y;
      actor.dx = offX;
      actor.dy = offY;
      actor.state = 0;
      actor.depth = 1;
      registerActor(actor);
   }

   /**
    * Adds an idle 50300 minion (state 100) to a boss at (offX, offY), with health 22. counter -1
    * makes its first shot use arc index 0, straight up, and frame 1 advances one arc step per
    * shot.
    */
   public static final void spawnMinion(Actor parent, short offX, short offY) {
      Actor actor = allocActor(50300);
      attachChild(parent, actor);
      ++parent.timer;
      actor.points = 20;
      actor.image = 60;
      actor.srcY = 0;
      actor.width = 20;
      actor.height = 20;
      actor.halfWidth = (short)(actor.width / 2);
      actor.halfHeight = (short)(actor.height / 2);
      actor.hittable = false;
      actor.offscreenKill = false;
      actor.explodes = false;
      actor.timer = 0;
      actor.dx = offX;
      actor.dy = offY;
      actor.frame = 1;
      actor.health = 22;
      actor.counter = -1;
      actor.fireDelay = -1;
      actor.state = 100;
      actor.depth = 1;
      registerActor(actor);
   }

   /**
    * Adds a walker's single turret, placed at the walker's position until updateWalker sets its
    * mount offset. Its 10 grace frames and cleared offscreenKill keep it alive together with its
    * parent.
    */
   public static final Actor spawnWalkerTurret(Actor parent) {
      Actor actor = allocActor(10300);
      attachChild(parent, actor);
      ++parent.timer;
      actor.points = 10;
      actor.x = parent.x;
      actor.y = parent.y;
      actor.dx = 0;
      actor.dy = 0;
      actor.timer = 0;
      actor.image = 62;
      actor.width = 20;
      actor.height = 20;
      actor.halfWidth = (short)(actor.width / 2);
      actor.halfHeight = (short)(actor.height / 2);
      actor.explodes = false;
      actor.hittable = true;
      actor.offscreenKill = false;
      actor.grace = 10;
      actor.depth = 1;
      registerActor(actor);
      return actor;
   }

   /**
    * Hits and explosions share the same effect.
    */
   public static final void showHit(int x, int y) {
      spawnExplosion(x, y);
   }

   /**
    * Sound 3 is requested for each explosion, but it only plays when no other clip is playing.
    */
   public static final void spawnExplosion(int x, int y) {
      playSound(3);
      spawnSprite(106, x, y, null, false);
   }

   /**
    * Shadows are separate pool 8 actors at depth 7, not children. The owner keeps its shadow in
    * the shadow field, moves it in its own update, and freeActor releases it along with the owner.
    */
   public static final Actor attachShadow(Actor owner, int w, int h, int imageId) {
      Actor sprite = allocActor(8);
      sprite.depth = 7;
      sprite.srcX = 0;
      sprite.srcY = 0;
      sprite.width = (short)w;
      sprite.height = (short)h;
      sprite.x = (short)(owner.x + shadowOffsetX);
      sprite.y = (short)(owner.y + shadowOffsetY);
      sprite.image = (short)imageId;
      registerActor(sprite);
      return sprite;
   }

   /**
    * Starts an effect animation in pool 6. Only type 106 sets its image and frame count here,
    * giving 6 cells of image 27, and the cell width is the image width divided by frameCount. With
    * a parent, (x, y) is an offset the effect keeps relative to that parent.
    */
   public static final void spawnSprite(int type, int x, int y, Actor parent, boolean loop) {
      Actor sprite = allocActor(type);
      if (sprite == null) {
         return;
      }

      if (type == 106) {
         sprite.frameCount = 6;
         sprite.image = 27;
      }

      sprite.parent = parent;
      sprite.looping = loop;
      if (parent != null) {
         sprite.offsetX = (short)x;
         sprite.offsetY = (short)y;
      } else {
         sprite.x = (short)x;
         sprite.y = (short)y;
      }

      sprite.frame = -1;
      sprite.srcY = 0;
      sprite.width = (short)(images[sprite.image].getWidth() / sprite.frameCount);
      sprite.height = (short)images[sprite.image].getHeight();
      sprite.depth = 9;
      registerActor(sprite);
   }

   /**
    * Fires an enemy bullet. A direction of (0, 0) aims at the hero's current position; any other
    * pair is used as the direction. The direction is scaled so that its larger component is
    * projectileSpeed + levelIndex in units of 1/42 pixel, which is 98 at level 0, about 2.3 pixels
    * per frame. mode is kept in frame, and mode -2 keeps scrolling from carrying the bullet.
    */
   public static final void spawnProjectile(int x, int y, int dirX, int dirY, int mode) {
      Actor bullet = allocActor(4);
      bullet.x = (short)x;
      bullet.y = (short)y;
      bullet.frame = (short)mode;
      if (dirX == 0 && dirY == 0) {
         bullet.velX = hero.x - bullet.x;
         bullet.velY = hero.y - bullet.y;
      } else {
         bullet.velX = dirX;
         bullet.velY = dirY;
      }

      int length = Math.abs(bullet.velX);
      if (length < Math.abs(bullet.velY)) {
         length = Math.abs(bullet.velY);
      }

      int half = length / 2;
      if (length > 0) {
         // Example: direction (1, -2) at level 0 has length 2, giving velX (98 + 1) / 2 = 49 and
         // velY (-196 + 1) / 2 = -97.
         bullet.velX = (bullet.velX * (projectileSpeed + levelIndex) + half) / length;
         bullet.velY = (bullet.velY * (projectileSpeed + levelIndex) + half) / length;
         bullet.dx = (short)(bullet.velX / 42);
         bullet.dy = (short)(bullet.velY / 42);
         bullet.fixedX = bullet.x * 42;
         bullet.fixedY = bullet.y * 42;
         bullet.halfWidth = 2;
         bullet.halfHeight = 2;
      }

      bullet.image = 28;
      bullet.srcX = 0;
      bullet.srcY = 0;
      bullet.width = 6;
      bullet.height = 6;
      bullet.depth = 9;
      registerActor(bullet);
   }

   /**
    * Starts a spawner for a level event of kind below 100. It is not added to the depth table, and
    * its eventId is one past the event index. In updateGame, updateSpawners runs later in the same
    * frame, so the first emission happens at once.
    */
   public static final void startSpawner(short[] data) {
      Actor spawner = allocActor(7);
      spawner.data = data;
      spawner.frame = 0;
      spawner.timer = data[3];
      spawner.eventId = (short)(eventIndex + 1);
   }

   /**
    * Rolls for a drop. Having no lives left, weapon level 0 and no jets each add 1 to the weight,
    * which raises the lowest roll to weight * 40 / 3, and weapon level 0 also lowers the highest
    * roll to 95. With the default thresholds, a roll below 70 drops nothing, 70 to 74 gives a
    * weapon, 75 to 79 a life, 80 to 84 followers, 85 to 89 a jet and 90 or more a bonus. Example:
    * no lives and weapon level 0 give rolls from 26 to 95.
    */
   public static final void dropRandomItem(int x, int y) {
      int weight = 0;
      int max = 100;
      if (lives == 0) {
         ++weight;
      }

      if (weaponLevel == 0) {
         ++weight;
         max -= 5;
      }

      if (jetCount == 0) {
         ++weight;
      }

      int roll = randomInt(weight * 40 / 3, max);
      int pickupType = -1;
      if (roll >= dropThresholds[0]) {
         if (roll >= dropThresholds[4]) {
            pickupType = 501;
         } else if (roll >= dropThresholds[3]) {
            pickupType = 201;
         } else if (roll >= dropThresholds[2]) {
            pickupType = 301;
         } else if (roll >= dropThresholds[1]) {
            pickupType = 101;
         } else {
            pickupType = 401;
         }
      }

      if (pickupType != -1) {
         spawnPickup(pickupType, x, y, levelIndex / 3 + 1);
      }

   }

   /**
    * A pickup that would give nothing becomes a 501 bonus: a weapon at level 2, a life or jet at a
    * stock of 4, or followers while a pair is out. The position is kept inside 8..152, and
    * fallSpeed becomes dy.
    */
   public static final void spawnPickup(int requestedType, int x, int y, int fallSpeed) {
      int type = requestedType;
      if (requestedType == 401 && weaponLevel == 2) {
         type = 501;
      }

      if (requestedType == 101 && lives >= 4) {
         type = 501;
      }

      if (requestedType == 201 && jetCount >= 4) {
         type = 501;
      }

      if (requestedType == 301 && followersSpawned) {
         type = 501;
      }

      Actor pickup = allocActor(type);
      if (x < 8) {
         x = 8;
      } else if (x > 152) {
         x = 152;
      }

      if (y < 8) {
         y = 8;
      } else if (y > 152) {
         y = 152;
      }

      pickup.x = (short)x;
      pickup.y = (short)y;
      pickup.image = 17;
      pickup.srcY = 0;
      pickup.width = 16;
      pickup.height = 16;
      pickup.halfWidth = 8;
      pickup.halfHeight = 8;
      pickup.timer = 0;
      pickup.dy = (short)fallSpeed;
      pickup.frame = (short)((type / 100 - 1) * 2);
      pickup.depth = 6;
      registerActor(pickup);
   }

   /**
    * Adds one follower. From the left it enters at x -12, takes the slot one hero width to the
    * right of the hero and fires shots that drift right; otherwise it enters past the right edge
    * and takes the left slot. The variants (levelPhase + 1) % 3 and (levelPhase + 2) % 3 give the
    * pair sprite rows that differ from each other and from the hero's row.
    */
   public static final void spawnFollower(boolean fromLeft) {
      Actor follower = allocActor(2);
      follower.image = 6;
      follower.timer = 11;
      if (!fromLeft) {
         follower.x = (short)(160 + hero.width / 2);
         follower.y = (short)(160 + hero.height / 2);
         follower.offsetX = (short)(-hero.width);
         follower.counter = -1;
         follower.variant = (byte)((levelPhase + 1) % 3);
      } else {
         follower.x = -12;
         follower.y = (short)(160 + hero.height / 2);
         follower.offsetX = hero.width;
         follower.counter = 1;
         follower.variant = (byte)((levelPhase + 2) % 3);
      }

      follower.state = 0;
      follower.offsetY = 8;
      follower.width = hero.width;
      follower.height = hero.height;
      follower.srcY = (short)(hero.height * follower.variant);
      follower.offscreenKill = false;
      followersSpawned = true;
      ++followerCount;
      if (showShadows) {
         follower.shadow = attachShadow(follower, 16, 16, 54);
      } else {
         follower.shadow = null;
      }

      follower.depth = 8;
      registerActor(follower);
   }

   /**
    * Children are stored in order in the parent's children array, and error state 3 is set once
    * more than 18 are already attached. Attaching also clears the child's offscreenKill.
    */
   public static final void attachChild(Actor parent, Actor child) {
      if (parent.childCount > 18) {
         gameState = 3;
         errorMessage = "Trop de member dans un " + parent.type + " pour un " + child.type;
      }

      child.offscreenKill = false;
      child.parent = parent;
      parent.children[parent.childCount] = child;
      ++parent.childCount;
   }

   /**
    * Lets static code such as loadAllImages force a paint through MainMidlet.controller.
    */
   public final void requestRedraw() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Loads the 67 numbered images once per session, skipping any that are already present; an
    * image that fails to load is left null without an error. loadPercent goes from 0 to 100 as i *
    * 100 / 66, with a paint after each image.
    */
   public static final void loadAllImages() {
      if (!imagesLoaded) {
         for(int i = 0; i < 67; ++i) {
            if (images[i] == null) {
               try {
                  images[i] = Image.createImage("/" + i + ".png");
               } catch (Exception e) {
               }
            }

            loadPercent = i * 100 / 66;
            MainMidlet.controller.requestRedraw();
         }

         imagesLoaded = true;
      }
   }

   /**
    * Action 0 loads one image if it is absent; a failure sets error state 3 and puts the index in
    * statusText. Action 1 drops the reference.
    */
   public static final void loadImage(int index, int action) {
      if (images == null) {
         images = new Image[67];
      }

      switch(action) {
      case 0:
         if (images[index] == null) {
            try {
               images[index] = Image.createImage("/" + index + ".png");
            } catch (Exception e) {
               gameState = 3;
               errorMessage = "lim: " + e.getMessage();
               statusText = String.valueOf(index);
            }
         }
         break;
      case 1:
         images[index] = null;
      }

   }

   /**
    * Losing the screen during play opens the pause view, and every key state is cleared so that no
    * key stays held. hidden stops the loop from painting.
    */
   protected final void hideNotify() {
      if (gameState == 1) {
         dirty = true;
         pauseChoice = 0;
         pauseFrames = 2;
      }

      pressed = 0L;
      prevHeld = 0L;
      released = 0L;
      heldKeys = 0L;
      keyMask = 0;
      hidden = true;
   }

   /**
    * Key state is cleared again on return, because releases may have been missed while the canvas
    * was hidden.
    */
   protected final void showNotify() {
      pressed = 0L;
      prevHeld = 0L;
      released = 0L;
      heldKeys = 0L;
      keyMask = 0;
      hidden = false;
   }

   static {
      soundEnabled = false;
      paused = false;
      infiniteLives = false;
      debugMode = false;
      cheatMode = false;
      debugMenuArmed = false;
      errorMessage = "";
      statusText = "";
      // One mask per keyIndex (0..2), built from keyBit bits. upMask and downMask drive dy, and
      // leftMask and rightMask drive dx. With keyIndex 1: '2' or -1, '8' or -2, '4' or -3, '6'
      // or -4. Jet is '0' or -6, charge is '5', -5 or space, and select is -7.
      upMask = new int[]{1, 513, 513};
      downMask = new int[]{2, 32770, 32770};
      leftMask = new int[]{4, 2052, 2052};
      rightMask = new int[]{8, 8200, 8200};
      // Layout 0 steers with the arrows only, jets with '#' or '*', charges with any digit and
      // selects with either soft key. Layout 2 matches layout 1, except that its jets use '7' or
      // -6.
      jetMask = new int[]{786432, 131088, 16400};
      chargeMask = new int[]{261888, 1052672, 1052672};
      selectMask = new int[]{48, 32, 32};
      levelImage = null;
      images = new Image[67];
      exitCommand = new Command("Exit", Command.EXIT, 20);
      pauseRequested = false;
      heldKeys = 0L;
      pressed = 0L;
      prevHeld = 0L;
      lastHeroKeys = 0L;
      released = 0L;
      keyMask = 0;
      gameState = 0;
      soundMuted = false;
      soundLock = false;
      // Clip boundaries in the sound resource: 11 offsets for 10 clips, the last offset being the
      // total length.
      soundOffsets = new short[]{0, 25, 109, 156, 184, 219, 274, 336, 360, 407, 486};
      frameRate = 20;
      levelSpeeds = new int[]{4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000};
      levelTileSizes = new int[]{10, 10, 9, 9, 9, 8, 8, 8};
      levelHeights = new int[]{0, 2, 1, 2, 2, 0, 1, 0};
      levelNames = new String[]{"UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA"};
      spriteTypes = new int[8];
      spriteParams = new int[8];
      spriteLimits = new int[8];
      spriteNames = new String[8];
      dirty = true;
      showShadows = false;
      shadowOffsetX = 20;
      shadowOffsetY = 20;
      scrollAccum = 0;
      fallStep = 0;
      prevScroll = 0;
      levelIndex = 0;
      lastLevel = -1;
      scrollSpeed = 0;
      // All background drawing in loadLevel goes into this 160 by 160 buffer.
      gameBuffer = Image.createImage(160, 160);
      gridLevel = false;
      // Indexed [signIndex(dy)][signIndex(dx)], giving the same direction numbers as
      // directionIndex. Row 0 is moving down (3, 4, 5), row 1 level (2, 4, 6) and row 2 up (1, 0,
      // 7).
      dirLookup = new byte[][]{{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
      // Eight unit steps, clockwise from up, with y growing downward.
      directions = new short[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
      // 32 vectors of length about 16, clockwise from straight up: index 8 points right, 16 down
      // and 24 left.
      arcOffsets = new short[][]{{0, -16}, {3, -15}, {6, -14}, {8, -13}, {11, -11}, {13, -8}, {14, -6}, {15, -3}, {16, 0}, {15, 3}, {14, 6}, {13, 8}, {11, 11}, {8, 13}, {6, 14}, {3, 15}, {0, 16}, {-3, 15}, {-6, 14}, {-8, 13}, {-11, 11}, {-13, 8}, {-14, 6}, {-15, 3}, {-16, 0}, {-15, -3}, {-14, -6}, {-13, -8}, {-11, -11}, {-8, -13}, {-6, -14}, {-3, -15}};
      angleTable = new int[]{20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19, -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19};
      gridOffsets = new int[][]{{1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2}};
      levelImageIds = new int[]{55, 57, 56, 58, 58, 1};
      // levelSheetIndex maps a level's first entry to a grid slot, and gridIndex maps levelIndex
      // to a grid number. gridRowStart gives the entry value at which each sheet's bottom screen
      // is shown, and gridByteOffsets gives where each grid begins in the grid file, with 0
      // meaning the start.
      levelSheetIndex = new int[]{0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, -1, -1, 5, 5};
      gridIndex = new int[]{0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4};
      gridRowStart = new int[]{0, 1, 4, 11, 19};
      gridByteOffsets = new short[]{0, 0, 0, 3595};
      actionUsed = new boolean[5];
      currentImageId = 0;
      gridTileCount = new int[5];
      gridTiles = new short[5][][];
      gridCols = new int[5];
      gridRows = new int[5];
      curGridCols = 0;
      curGridRows = 0;
      projectileImages = new byte[]{24, 21};
      projectileW = new byte[]{32, 32};
      projectileH = new byte[]{32, 32};
      levelFilePath = "/level_editor.dat";
      fileVersion = 0;
      maxEntries = 50;
      entryCount = 0;
      levelEntries = new short[maxEntries];
      spawnCount = 0;
      spawnData = new short[200][16];
      // Number of slots in each pool, in pool order 0 to 8.
      poolSizes = new byte[]{50, 30, 2, 1, 50, 70, 20, 30, 20};
      actorSerial = 0;
      frameDeltaMs = 0L;
      muzzleOffsets = new byte[][][][]{{{{-2, -13}, {2, -13}}, {{-8, -6}, {8, -6}}, {{-9, -8}, {0, -21}, {9, -8}}}, {{{-2, -16}, {2, -16}}, {{-5, -16}, {0, -16}, {5, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}}}, {{{-2, -16}, {2, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}}, {{-9, -9}, {-4, -16}, {0, -16}, {4, -16}, {9, -9}}}};
      projectileSpeed = 98;
      heroClampRanges = new byte[][]{{-25, 25, -13, 20}, {-18, 18, -16, 20}, {-12, 12, -12, 18}};
      firing = false;
      burstTimer = 0;
      chargePower = 0;
      chargeTicks = 0;
      chargeHold = 0;
      lastCharge = 0;
      rng = new Random(System.currentTimeMillis());
      // Default roll thresholds for dropRandomItem.
      dropThresholds = new byte[]{70, 75, 80, 85, 90};
      levelPhase = 0;
      weaponLevel = 0;
      score = 0;
      spareCounter = 0;
      lives = 0;
      bonusPickups = 0;
      enemySpawns = 0;
      killCount = 0;
      shootDelay = 0;
      heroLimits = new short[3];
      slideTicks = 0;
      stateTimer = 0;
      followerCount = 0;
      followersSpawned = false;
      fontImageIds = new int[]{65, 12};
      nextState = 0;
      auxState = 0;
      frameCounter = 0;
      endTimer = 0;
      pathOrder = new int[]{1, 2, 11, 10, 4, 3, -1};
      pathOrderLen = pathOrder.length;
      pauseChoice = 0;
      platform = 3;
      skipIntro = false;
      // Key layout 1 is the default.
      keyIndex = 1;
      cheatLevel = 0;
      loading = true;
      pendingLoad = false;
      loadRequested = false;
      loadPercent = 0;
      invincible = false;
      slowMotion = false;
      showHud = false;
      bonusTimer = 0;
      levelLength = 0;
      bulletPhase = 0;
      hudImage = Image.createImage(160, 24);
      pauseFrames = 0;
      running = false;
      hidden = false;
      imagesLoaded = false;
   }
}
