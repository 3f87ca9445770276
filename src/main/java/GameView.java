import javax.microedition.lcdui.Graphics;

class GameView {
   static boolean initialized;
   static int menuIndex;
   static int levelTicks;
   static int colorPhase;
   static int transitionStep;
   static final int[] charWidths;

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
         g.setColor(16777215);
         g.drawString(AppController.errorMessage, 4, 4, 20);
         g.drawString(AppController.statusText, 4, 24, 20);
         break;
      case 5:
         if (AppController.nextState == 0 || AppController.nextState == 11) {
            AppController.gameState = AppController.nextState;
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
      if ((AppController.pressed & AppController.leftMask[keyIndex]) != 0L && menuIndex > 1) {
         --menuIndex;
      } else if ((AppController.pressed & AppController.rightMask[keyIndex]) != 0L && menuIndex < 3) {
         ++menuIndex;
      } else if ((AppController.pressed & AppController.chargeMask[keyIndex]) != 0L) {
         switch(menuIndex) {
         case 2:
            AppController.keyIndex = (keyIndex + 1) % 3;
            break;
         case 3:
            AppController.gameState = 2;
         }
      }
   }

   public static final void updateMidBoss(Actor boss) {
   }

   public static final void updateFinalBoss(Actor boss) {
   }

   static final void drawProgress(Graphics g) {
      clearScreen(g);
      g.setColor(16777215);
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
