import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator starts it, headless, and lets a test hold the game's own
 * frame loop (hideNotify, as the host does when the canvas is hidden) and step frames itself.
 */
class Host {
   static Graphics screen;

   static void start() throws Exception {
      Headless.main(new String[]{"--appclassloader", "system", "MainMidlet"});
      for(int i = 0; i < 300 && !(AppController.gameState == 0 && AppController.imagesLoaded); ++i) {
         Thread.sleep(50);
      }

      // With the system class loader, MicroEmulator knows the MIDlet only once its constructor has
      // returned, and an image the game thread asks for before then is not found; the game's own
      // loadImage fetches those again.
      for(int i = 0; i < 67; ++i) {
         if (AppController.images[i] == null && Host.class.getResource("/" + i + ".png") != null) {
            AppController.loadImage(i, 0);
         }
      }

      screen = Image.createImage(176, 208).getGraphics();
   }

   /**
    * Stops the game thread's frames; the loop only yields while the canvas is hidden.
    */
   static void hold() throws Exception {
      int state = AppController.gameState;
      MainMidlet.controller.hideNotify();
      Thread.sleep(200);
      // A frame already under way may have taken hideNotify's pause request; undo it.
      AppController.pauseFrames = 0;
      if (state == 1 && AppController.gameState == 6) {
         AppController.gameState = 1;
      }
   }

   /**
    * Lets the game thread run frames (and load levels) until gameState is the one given.
    */
   static void runUntil(int state) throws Exception {
      MainMidlet.controller.showNotify();
      for(int i = 0; i < 400 && (AppController.gameState != state || AppController.loadRequested); ++i) {
         Thread.sleep(25);
      }

      hold();
   }

   static void frame() {
      MainMidlet.controller.paint(screen);
   }

   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         frame();
      }
   }

   /**
    * A press seen by the next frame, released after it.
    */
   static void press(int keyCode) {
      MainMidlet.controller.keyPressed(keyCode);
      frame();
      MainMidlet.controller.keyReleased(keyCode);
      frame();
   }

   /**
    * Loads a level through the game thread, as the menu and the level end do, and plays its first
    * frame; with quiet set, no more of its rows fire and the hero survives any hit.
    */
   static void play(int level, boolean quiet) throws Exception {
      AppController.levelIndex = (short)level;
      GameView.startLevel();
      runUntil(1);
      frame();
      if (quiet) {
         AppController.eventIndex = AppController.spawnCount;
         AppController.heroLimits[AppController.levelPhase] = 30000;
      }
   }

   static Actor enemy(int x, int y, int health) {
      short[] data = new short[16];
      data[5] = (short)health;
      data[6] = (short)x;
      data[7] = (short)y;
      AppController.spawnFromData(10100, data);
      return lastLive(0);
   }

   static Actor lastLive(int pool) {
      Actor found = null;
      for(int i = 0; i < AppController.actorPools[pool].length; ++i) {
         Actor actor = AppController.actorPools[pool][i];
         if (!actor.free && (found == null || actor.serial > found.serial)) {
            found = actor;
         }
      }

      return found;
   }
}
