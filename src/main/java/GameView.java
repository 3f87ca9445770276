import javax.microedition.lcdui.Graphics;

class GameView {
   static boolean initialized;
   static int menuIndex;
   static int levelTicks;
   static int colorPhase;
   static int transitionStep;
   static final int[] charWidths;
   static int drawnColumn;
   static int drawnRows;

   /**
    * Runs once, from AppController.init().
    */
   public static final void init() {
      AppController.detectPlatform();
   }

   /**
    * Runs one frame: the key edges first, then the current gameState's work and drawing.
    */
   public static final void draw(Graphics g) {
      AppController.updateKeyState();
      switch(AppController.gameState) {
      case 0:
         if (!AppController.imagesLoaded) {
            drawProgress(g);
         } else {
            clearScreen(g);
            AppController.drawText(g, "SIB", 76, 70, 1);
            AppController.drawText(g, "PRESS A KEY", 44, 120, 1);
            if (AppController.pressed != 0L) {
               AppController.gameState = 11;
            }
         }
         break;
      case 3:
         clearScreen(g);
         g.setColor(0xFFFFFF);
         g.drawString(AppController.errorMessage, 4, 4, Graphics.TOP | Graphics.LEFT);
         g.drawString(AppController.statusText, 4, 24, Graphics.TOP | Graphics.LEFT);
         break;
      case 1:
         if (AppController.pauseFrames > 0) {
            MainMidlet.controller.pauseGame();
         } else {
            AppController.updateGame();
            ++levelTicks;
            // Nothing else lowers chargeHold, so the beam lasts chargeHold frames.
            if (AppController.chargeHold > 0) {
               --AppController.chargeHold;
            }
         }

         drawField(g);
         break;
      case 5:
         if (AppController.nextState == 0 || AppController.nextState == 11) {
            AppController.gameState = AppController.nextState;
         } else if (AppController.nextState == 5) {
            drawProgress(g);
            if (!AppController.loadRequested) {
               AppController.pendingLoad = false;
               drawnColumn = 0;
               drawnRows = 0;
               AppController.gameState = 1;
            }
         } else if (AppController.nextState == 6) {
            // The field slides down until it has left the screen; then the next level loads.
            ++transitionStep;
            AppController.scrollY = transitionStep * 8;
            drawField(g);
            if (AppController.scrollY > 208) {
               AppController.levelPhase = (byte)colorPhase;
               AppController.scrollY = 0;
               if (AppController.levelIndex > 10) {
                  AppController.gameState = 7;
                  AppController.endTimer = 0;
               } else {
                  startLevel();
               }
            }
         }
         break;
      case 6:
         if ((AppController.pressed & (AppController.upMask[AppController.keyIndex] | AppController.downMask[AppController.keyIndex])) != 0L) {
            AppController.pauseChoice = 1 - AppController.pauseChoice;
         } else if ((AppController.pressed & AppController.chargeMask[AppController.keyIndex]) != 0L) {
            if (AppController.pauseChoice == 0) {
               AppController.pauseFrames = 0;
               AppController.gameState = 1;
            } else {
               AppController.gameState = 11;
            }
         }

         drawField(g);
         AppController.drawText(g, "RESUME", 56, 60, 1);
         AppController.drawText(g, "MENU", 56, 84, 1);
         AppController.drawText(g, ">", 40, 60 + AppController.pauseChoice * 24, 1);
         break;
      case 7:
         ++AppController.endTimer;
         clearScreen(g);
         AppController.drawText(g, "GAME OVER", 44, 70, 1);
         AppController.drawText(g, String.valueOf(AppController.score), 60, 100, 0);
         // About two seconds at 20 frames a second.
         if (AppController.endTimer > 40 && AppController.pressed != 0L) {
            AppController.gameState = 11;
         }
         break;
      case 11:
         updateMenu();
         clearScreen(g);
         AppController.drawText(g, "NEW GAME", 40, 60, 1);
         AppController.drawText(g, "CONTROLS ".concat(String.valueOf(AppController.keyIndex)), 40, 84, 1);
         AppController.drawText(g, "EXIT", 40, 108, 1);
         AppController.drawText(g, ">", 24, 36 + menuIndex * 24, 1);
      }
   }

   /**
    * Menu items 1..3: New game, Controls, Exit. The steering keys of the current layout move the
    * cursor and its charge keys choose.
    */
   static final void updateMenu() {
      int keyIndex = AppController.keyIndex;
      if ((AppController.pressed & AppController.upMask[keyIndex]) != 0L && menuIndex > 1) {
         --menuIndex;
      } else if ((AppController.pressed & AppController.downMask[keyIndex]) != 0L && menuIndex < 3) {
         ++menuIndex;
      } else if ((AppController.pressed & AppController.chargeMask[keyIndex]) != 0L) {
         switch(menuIndex) {
         case 1:
            AppController.score = 0;
            AppController.bonusTotal = 0;
            AppController.weaponLevel = 0;
            AppController.levelPhase = 0;
            AppController.lives = 2;
            AppController.jetCount = 1;
            AppController.levelIndex = 5;
            startLevel();
            break;
         case 2:
            AppController.keyIndex = (keyIndex + 1) % 3;
            break;
         case 3:
            AppController.gameState = 2;
         }
      }
   }

   /**
    * Boss 40200. It enters from the top at dy / 8 px a frame until y 60 and sways about x 80 by
    * angleTable, re-arming its live children each time the sway comes round. It is hittable only
    * while timer (its live children) is 0; at health 0 it dies as updateBoss's state 10 does.
    */
   public static final void updateMidBoss(Actor boss) {
      if (boss.health <= 0 || boss.state == 10) {
         AppController.updateBoss(boss);
         return;
      }

      if (boss.y < 60) {
         boss.y += boss.dy / 8;
      }

      boss.counter = (short)((boss.counter + 1) % AppController.angleTable.length);
      boss.x = (short)(80 + AppController.angleTable[boss.counter]);
      if (boss.counter == 0) {
         rearm(boss);
      }

      boss.hittable = boss.timer == 0;
   }

   /**
    * Boss 50200. It enters from the top at 1 px a frame until y 40 and steps its frame through
    * frameCount. counter counts animation cycles down to the next re-arm of its live children:
    * frameCount cycles the first time, 4 after that. It is hittable only while timer (its live
    * children) is 0; at health 0 it dies as updateBoss's state 10 does.
    */
   public static final void updateFinalBoss(Actor boss) {
      if (boss.health <= 0 || boss.state == 10) {
         AppController.updateBoss(boss);
         return;
      }

      if (boss.y < 40) {
         ++boss.y;
      }

      boss.frame = (short)((boss.frame + 1) % boss.frameCount);
      boss.srcX = (short)(boss.frame * boss.width);
      if (boss.frame == 0 && --boss.counter == 0) {
         boss.counter = 4;
         rearm(boss);
      }

      boss.hittable = boss.timer == 0;
   }

   /**
    * Re-arms a boss's live children as updateBoss does: a turret (20300) fires once and stays
    * hittable for 60 frames, a minion (50300) fires once and stays hittable for 30. dir marks the
    * dead: 9 or 10 for a turret, 4 for a minion.
    */
   static final void rearm(Actor boss) {
      for(int i = 0; i < boss.childCount; ++i) {
         Actor child = boss.children[i];
         if (child.type == 20300 && child.dir < 9) {
            child.fireDelay = 60;
            child.timer = -1;
         } else if (child.type == 50300 && child.dir < 4) {
            child.fireDelay = 30;
            child.timer = -1;
         }
      }
   }

   /**
    * Asks the game thread to load levelIndex; state 5 with nextState 5 waits for it.
    */
   static final void startLevel() {
      AppController.loadRequested = true;
      AppController.pendingLoad = true;
      AppController.nextState = 5;
      AppController.gameState = 5;
   }

   /**
    * The background, the actors from depth 0 up, the beam and the HUD. In state 5 the field is
    * shifted down by scrollY.
    */
   static final void drawField(Graphics g) {
      clearScreen(g);
      int shift = 0;
      if (AppController.gameState == 5) {
         shift = AppController.scrollY;
      }

      if (AppController.gridLevel) {
         scrollBackground();
      }

      // gameBuffer is one screen of a circular buffer: its row r shows at (r + offset) % 160.
      int offset = (AppController.scrollAccum >> 3) + shift;
      g.setClip(0, shift, 160, 160);
      g.drawImage(AppController.gameBuffer, 0, offset, 0);
      g.drawImage(AppController.gameBuffer, 0, offset - 160, 0);

      for(int depth = 0; depth < 10; ++depth) {
         for(int slot = 0; slot < AppController.depthSlots[depth].length; ++slot) {
            Actor actor = AppController.depthSlots[depth][slot];
            if (actor != null && actor.image != -1) {
               AppController.drawSprite(g, actor.image, actor.x - actor.width / 2, actor.y - actor.height / 2, actor.srcX, actor.srcY, actor.width, actor.height);
            }
         }
      }

      Actor hero = AppController.hero;
      if (AppController.chargeHold > 0) {
         int beamHalf = AppController.lastCharge / 4;
         g.setClip(0, shift, 160, 160);
         g.setColor(0xFFFFA0);
         g.fillRect(hero.x - beamHalf, shift, beamHalf * 2 + 1, hero.y - hero.height / 2);
      }

      // Sprites that reach past the field are cut off at its edges.
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(160, 0, 16, 208);
      g.fillRect(0, 160, 160, 48);
      if (AppController.showHud) {
         // drawImageClipped shifts by scrollY in state 5, so the stocks are redrawn in play.
         if (AppController.dirty && shift == 0) {
            Graphics hud = AppController.hudImage.getGraphics();
            hud.setColor(0);
            hud.fillRect(0, 0, 160, 24);
            // The stocks, as their pickups' frames: lives (101) left, jets (201) right.
            for(int i = 0; i < AppController.lives; ++i) {
               AppController.drawImageClipped(hud, AppController.images[17], 4 + i * 18, 4, 0, 0, 16, 16);
            }

            for(int i = 0; i < AppController.jetCount; ++i) {
               AppController.drawImageClipped(hud, AppController.images[17], 140 - i * 18, 4, 32, 0, 16, 16);
            }

            AppController.dirty = false;
         }

         g.drawImage(AppController.hudImage, 0, 160, 0);
         AppController.drawText(g, String.valueOf(AppController.score), 4, 192, 0);
      }
   }

   /**
    * Draws into the buffer rows that have just left the bottom the strip that scrolls in at the
    * top: the next section, levelEntries[eventColumn + 1], held at the last entry.
    */
   static final void scrollBackground() {
      if (drawnColumn != AppController.eventColumn) {
         drawStrip(AppController.eventColumn, 0, 160 - drawnRows);
         drawnColumn = AppController.eventColumn;
         drawnRows = 0;
      }

      int offset = AppController.scrollAccum >> 3;
      if (offset > drawnRows) {
         drawStrip(AppController.eventColumn + 1, 160 - offset, 160 - drawnRows);
         drawnRows = offset;
      }
   }

   /**
    * Buffer rows top..bottom - 1 from the section of the given column, with loadLevel's row and
    * tile arithmetic.
    */
   static final void drawStrip(int column, int top, int bottom) {
      int section = AppController.levelEntries[Math.min(column, AppController.entryCount - 1)];
      int sheet = AppController.levelSheetIndex[AppController.levelEntries[0]];
      int tileW = AppController.tileW;
      int tileH = AppController.tileH;
      int rowsOnScreen = 160 / tileH;
      Graphics g = AppController.gameBuffer.getGraphics();

      for(int row = top / tileH; row * tileH < bottom; ++row) {
         int gridRow = row + AppController.curGridRows - (section - AppController.gridRowStart[sheet] + 1) * rowsOnScreen;

         for(int col = 0; col < AppController.curGridCols; ++col) {
            g.setClip(col * tileW, top, tileW, bottom - top);
            g.clipRect(col * tileW, row * tileH, tileW, tileH);
            int tile = AppController.curGrid[gridRow][col];
            g.drawImage(AppController.images[AppController.currentImageId], col * tileW - tile % AppController.tilesPerRow * tileW, row * tileH - tile / AppController.tilesPerRow * tileH, 0);
         }
      }
   }

   static final void drawProgress(Graphics g) {
      clearScreen(g);
      g.setColor(0xFFFFFF);
      g.drawRect(27, 99, 121, 9);
      g.fillRect(28, 100, AppController.loadPercent * 120 / 100, 8);
   }

   static final void clearScreen(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
   }

   static {
      // Font 1 runs from space to '~', 8 px a glyph.
      charWidths = new int[95];

      for(int i = 0; i < 95; ++i) {
         charWidths[i] = 8;
      }
   }
}
