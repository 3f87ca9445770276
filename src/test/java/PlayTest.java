/*
 * Drives the game through Host: each test loads a level with Host.play, quiet where the level's
 * rows would get in the way, then steps frames on the test thread and reads AppController's static
 * fields. The class starts one emulated game, holds its thread and leaves the title screen. Every
 * test shares that game, so each one loads its own level and sets the fields it relies on first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
   @BeforeClass
   public static void startHost() throws Exception {
      Host.start();
      Host.hold();
      Host.press(-5);
   }

   /**
    * Unlike Host.press, no frame runs after the release, so the caller's next frame is the first
    * to see it.
    */
   static void holdKey(int keyCode, int frames) {
      MainMidlet.controller.keyPressed(keyCode);
      Host.frames(frames);
      MainMidlet.controller.keyReleased(keyCode);
   }

   @Test
   public void newGameLoadsLevelFiveAndPlayBegins() throws Exception {
      AppController.gameState = 11;
      GameView.menuIndex = 1;
      // Seeded so that the 0 asserted below shows that New Game reset it.
      AppController.score = 50;
      Host.press(-5);
      assertEquals(5, AppController.gameState);
      assertTrue(AppController.loadRequested);
      // startLevel only asks; the game thread does the load, so it must be let run.
      Host.runUntil(1);
      Host.frame();
      assertEquals(5, AppController.levelIndex);
      assertTrue(AppController.gridLevel);
      // Level 5 draws its tiles from image 56, as the next test also relies on.
      assertEquals(56, AppController.currentImageId);
      assertEquals(0, AppController.score);
      assertEquals(2, AppController.lives);
      assertEquals(1, AppController.jetCount);
      assertEquals(1, AppController.hero.state);
      assertFalse(AppController.pendingLoad);
   }

   @Test
   public void theBackgroundScrollsInTheNextSection() throws Exception {
      Host.play(5, true);
      AppController.scrollSpeed = 8;
      // Once eventColumn moves on, scrollBackground redraws the rest of the buffer from column 1's
      // section.
      for(int i = 0; i < 400 && AppController.eventColumn < 1; ++i) {
         Host.frame();
      }

      // One column on, the buffer holds section levelEntries[1] as loadLevel draws a section.
      int section = AppController.levelEntries[1];
      int[] pixel = new int[1];
      int[] expected = new int[1];
      for(int y = 4; y < 160; y += 37) {
         for(int x = 3; x < 160; x += 41) {
            // drawStrip's row arithmetic with 16 px tiles, 10 rows a screen and the sheet's start
            // row taken as 4: at y 4 the buffer row is 0, so gridRow is curGridRows - (section -
            // 3) * 10.
            int gridRow = y / 16 + AppController.curGridRows - (section - 4 + 1) * 10;
            int tile = AppController.curGrid[gridRow][x / 16];
            AppController.gameBuffer.getRGB(pixel, 0, 1, x, y, 1, 1);
            // The sheet is 32 tiles wide: tile 37 sits at column 5, row 1, so its pixels start at
            // (80, 16).
            AppController.images[56].getRGB(expected, 0, 1, tile % 32 * 16 + x % 16, tile / 32 * 16 + y % 16, 1, 1);
            assertEquals("at " + x + "," + y, expected[0], pixel[0]);
         }
      }
   }

   @Test
   public void aBitmapLevelLoads() throws Exception {
      Host.play(9, false);
      assertFalse(AppController.gridLevel);
      int[] pixel = new int[1];
      int[] expected = new int[1];
      AppController.images[1].getRGB(expected, 0, 1, 5, 5, 1, 1);
      AppController.gameBuffer.getRGB(pixel, 0, 1, 10, 10, 1, 1);
      assertEquals(expected[0], pixel[0]);
      AppController.gameBuffer.getRGB(pixel, 0, 1, 150, 150, 1, 1);
      assertEquals(expected[0], pixel[0]);
      // Level 9's shadow row is mode 0.
      Host.frames(4);
      assertFalse(AppController.showShadows);
   }

   @Test
   public void eventsFireInOrderAndTheSettingsTakeEffect() throws Exception {
      Host.play(5, false);
      assertEquals(8, AppController.scrollSpeed);
      Host.frames(3);
      // Three frames fire the first four rows, whose settings the next asserts read back.
      assertEquals(4, AppController.eventIndex);
      assertEquals(3, AppController.heroLimits[1]);
      assertEquals(78, AppController.dropThresholds[2]);
      assertTrue(AppController.showShadows);
      assertEquals(20, AppController.shadowOffsetX);
      // Like Host.play's quiet mode, for phase 0, so the hero lives on to reach the 999 row.
      AppController.heroLimits[0] = 30000;
      // The 200 row waits for offset 10 of column 0.
      boolean invincible = AppController.invincible;
      // scrollAccum >> 3 is the pixel offset by which drawField scrolls the buffer.
      while(AppController.scrollAccum >> 3 < 10) {
         assertEquals(4, AppController.eventIndex);
         Host.frame();
      }

      Host.frame();
      // Checked against the value before, so the row is shown to flip the flag whatever it was.
      assertEquals(!invincible, AppController.invincible);
      assertEquals(5, AppController.eventIndex);
      Host.frames(12);
      assertTrue(AppController.activeCounts[0] > 0);
      boolean slowMotion = AppController.slowMotion;
      for(int i = 0; i < 1000 && AppController.hero.state != 2; ++i) {
         Host.frame();
      }

      // The 999 row sends the hero into the exit climb.
      assertEquals(2, AppController.hero.state);
      assertEquals(!slowMotion, AppController.slowMotion);
      Host.play(6, false);
      Host.frames(4);
      assertEquals(12, AppController.scrollSpeed);
      assertEquals(10, AppController.shadowOffsetX);
      assertEquals(14, AppController.shadowOffsetY);
   }

   @Test
   public void shootingAnEnemyPaysItsPoints() throws Exception {
      Host.play(5, true);
      AppController.score = 0;
      // Health 1 at the hero's x: one shot kills it.
      Actor target = Host.enemy(AppController.hero.x, 90, 1);
      Host.press(-5);
      for(int i = 0; i < 20 && !target.free; ++i) {
         Host.frame();
      }

      assertTrue(target.free);
      // Score was zeroed, so 10 is exactly what this enemy pays.
      assertEquals(10, AppController.score);
   }

   @Test
   public void theBeamHurtsWhatIsAboveTheHeroUntilItRunsOut() throws Exception {
      Host.play(5, true);
      // Holding fire for 30 frames charges a beam; chargeAndBurstTiming gets the same lastCharge
      // of 19 from a longer hold.
      holdKey(-5, 30);
      Host.frames(10);
      Host.frame();
      assertEquals(19, AppController.lastCharge);
      int hold = AppController.chargeHold;
      assertTrue(hold > 0);
      // lastCharge 19 makes the beam 19 / 4 = 4 px each side of hero.x, so the enemy at hero.x is
      // inside it and the one 60 px over is not.
      Actor above = Host.enemy(AppController.hero.x, 40, 100);
      Actor aside = Host.enemy(AppController.hero.x + 60, 40, 100);
      Host.frame();
      assertEquals(98, above.health);
      assertEquals(100, aside.health);
      // GameView lowers chargeHold by one each played frame, so hold frames spend it exactly.
      Host.frames(hold);
      assertEquals(0, AppController.chargeHold);
      // With the beam spent, a tap fires again.
      Host.press(-5);
      assertTrue(AppController.activeCounts[5] > 0);
   }

   @Test
   public void theJetClearsBulletsAndHurtsEnemies() throws Exception {
      Host.play(5, true);
      AppController.jetCount = 1;
      Actor target = Host.enemy(30, 30, 100);
      AppController.spawnProjectile(100, 20, 0, 0, 0);
      Host.press(-6);
      // The jet is spent and every enemy bullet is gone after the same press.
      assertEquals(0, AppController.jetCount);
      assertEquals(0, AppController.activeCounts[4]);
      Host.frames(20);
      assertEquals(55, target.health);
      // No jet left: no more damage.
      Host.press(-6);
      Host.frames(20);
      assertEquals(55, target.health);
   }

   @Test
   public void pickupsDoTheirPart() throws Exception {
      Host.play(5, true);
      AppController.weaponLevel = 0;
      AppController.lives = 1;
      // Spawned on the hero, so the next frame collects it: 401 raises weaponLevel.
      AppController.spawnPickup(401, AppController.hero.x, AppController.hero.y, 0);
      Host.frame();
      assertEquals(1, AppController.weaponLevel);
      // A powerup flies to the stock and is credited once it leaves the screen.
      AppController.spawnPickup(101, AppController.hero.x, AppController.hero.y, 0);
      Host.frames(12);
      assertEquals(2, AppController.lives);
      AppController.spawnPickup(301, AppController.hero.x, AppController.hero.y, 0);
      Host.frame();
      // 301 puts two actors in pool 2; it is the pickup tied to followersSpawned in
      // unusablePickupsBecome501.
      assertEquals(2, AppController.activeCounts[2]);
      int score = AppController.score;
      AppController.spawnPickup(501, AppController.hero.x, AppController.hero.y, 0);
      Host.frame();
      assertEquals(score + 100, AppController.score);
   }

   @Test
   public void deathRespawnAndGameOver() throws Exception {
      Host.play(5, true);
      AppController.heroLimits[AppController.levelPhase] = 0;
      AppController.lives = 1;
      AppController.weaponLevel = 1;
      Host.frames(70);
      AppController.hero.timer = 1;
      Host.frame();
      assertEquals(4, AppController.hero.state);
      for(int i = 0; i < 100 && AppController.hero.state != 1; ++i) {
         Host.frame();
      }

      assertEquals(1, AppController.hero.state);
      // The hero spent a life: lives drops from 1 to 0 and weaponLevel resets, while jetCount is
      // set back to 1.
      assertEquals(0, AppController.lives);
      assertEquals(0, AppController.weaponLevel);
      assertEquals(1, AppController.jetCount);
      Host.frames(70);
      AppController.hero.timer = 1;
      // No lives are left, so this death ends the game.
      for(int i = 0; i < 60 && AppController.gameState == 1; ++i) {
         Host.frame();
      }

      assertEquals(7, AppController.gameState);
      Host.press(-5);
      // Too early: state 7 takes a key only once endTimer, counted up each frame, is past 40.
      assertEquals(7, AppController.gameState);
      Host.frames(40);
      Host.press(-5);
      assertEquals(11, AppController.gameState);
   }

   @Test
   public void pauseAndResume() throws Exception {
      Host.play(5, true);
      // -7 pauses; state 6 does not call updateGame, so scrollAccum cannot move.
      Host.press(-7);
      assertEquals(6, AppController.gameState);
      int scroll = AppController.scrollAccum;
      Host.frames(5);
      assertEquals(scroll, AppController.scrollAccum);
      // pauseChoice is 0 here, so the charge key resumes and clears pauseFrames.
      Host.press(-5);
      assertEquals(1, AppController.gameState);
      Host.frame();
      assertNotEquals(scroll, AppController.scrollAccum);
      // Hiding the canvas pauses too; the second item goes to the menu.
      MainMidlet.controller.hideNotify();
      // hideNotify's pause request is taken by the next state 1 frame, which calls pauseGame.
      Host.frame();
      assertEquals(6, AppController.gameState);
      Host.press(-2);
      Host.press(-5);
      assertEquals(11, AppController.gameState);
   }

   @Test
   public void theLevelEndLeadsIntoTheNextLevel() throws Exception {
      Host.play(5, true);
      int phase = AppController.levelPhase;
      // State 2 is the exit climb that the 999 row starts.
      AppController.hero.state = 2;
      for(int i = 0; i < 200 && AppController.gameState == 1; ++i) {
         Host.frame();
      }

      assertEquals(6, AppController.levelIndex);
      // nextState 6 is GameView's slide: the field moves down 8 px a frame until it is past 208.
      assertEquals(6, AppController.nextState);
      // The slide ends by calling startLevel, which sets loadRequested; levelPhase takes
      // colorPhase there and scrollY returns to 0.
      for(int i = 0; i < 200 && !AppController.loadRequested; ++i) {
         Host.frame();
      }

      assertNotEquals(phase, AppController.levelPhase);
      assertEquals(0, AppController.scrollY);
      Host.runUntil(1);
      assertEquals(6, AppController.lastLevel);
      // Past level 10 the game is over.
      Host.play(10, true);
      AppController.hero.state = 2;
      for(int i = 0; i < 300 && AppController.gameState != 7; ++i) {
         Host.frame();
      }

      assertEquals(7, AppController.gameState);
   }

   @Test
   public void fullPoolsAndListsAndOrphanedChildrenStopTheGame() throws Exception {
      Host.play(5, true);
      for(int i = 0; i < 40 && AppController.gameState == 1; ++i) {
         // Each call takes a slot of pool 7 without freeing one; running out stops the game in
         // state 3, whose screen shows errorMessage.
         AppController.allocActor(7);
      }

      assertEquals(3, AppController.gameState);
      assertEquals("proc 7", AppController.errorMessage);
      // Explosions are the one exception.
      Host.play(5, true);
      for(int i = 0; i < 40; ++i) {
         AppController.spawnExplosion(10, 10);
      }

      assertEquals(1, AppController.gameState);
      Actor actor = AppController.allocActor(7);
      actor.depth = 2;
      for(int i = 0; i < 90 && AppController.gameState == 1; ++i) {
         // Registered over and over at depth 2, the actor uses up that depth's slots, and the game
         // stops with the depth named.
         AppController.registerActor(actor);
      }

      assertEquals(3, AppController.gameState);
      assertEquals("no more depth proc for 2", AppController.errorMessage);
      Host.play(5, true);
      AppController.spawnTurret(Host.enemy(80, 40, 10), (short)0, (short)0, null);
      AppController.freeActor(Host.lastLive(0));
      assertEquals(3, AppController.gameState);
      assertEquals("free_process", AppController.errorMessage);
   }

   @Test
   public void dropsFollowTheRisingBands() throws Exception {
      Host.play(5, true);
      // Stocks below the levels that unusablePickupsBecome501 turns into 501, so each drop keeps
      // its type.
      AppController.weaponLevel = 1;
      AppController.lives = 1;
      AppController.jetCount = 1;
      AppController.followersSpawned = false;
      // Row b has its first b + 1 thresholds at 0 and the rest at 101, and the drop must be
      // types[b]: row 2, {0, 0, 0, 101, 101}, gives 301.
      int[][] thresholds = {{0, 101, 101, 101, 101}, {0, 0, 101, 101, 101}, {0, 0, 0, 101, 101}, {0, 0, 0, 0, 101}, {0, 0, 0, 0, 0}};
      int[] types = {401, 101, 301, 201, 501};
      for(int band = 0; band < 5; ++band) {
         for(int i = 0; i < 5; ++i) {
            AppController.dropThresholds[i] = (byte)thresholds[band][i];
         }

         AppController.dropRandomItem(80, 80);
         assertEquals(types[band], Host.lastLive(1).type);
         AppController.freeActor(Host.lastLive(1));
      }

      // Empty stocks raise the roll's floor: with all three empty it is 40.
      AppController.dropThresholds[0] = 40;
      AppController.dropThresholds[1] = 101;
      AppController.dropThresholds[2] = 101;
      AppController.dropThresholds[3] = 101;
      AppController.dropThresholds[4] = 101;
      AppController.weaponLevel = 0;
      AppController.lives = 0;
      AppController.jetCount = 0;
      for(int i = 0; i < 20; ++i) {
         AppController.dropRandomItem(80, 80);
         assertEquals(1, AppController.activeCounts[1]);
         AppController.freeActor(Host.lastLive(1));
      }
   }

   @Test
   public void unusablePickupsBecome501() throws Exception {
      Host.play(5, true);
      int[] requested = {401, 101, 201, 301};
      // Stocks below the levels tested next, with followers not yet out: each requested type is
      // kept.
      AppController.weaponLevel = 1;
      AppController.lives = 3;
      AppController.jetCount = 3;
      AppController.followersSpawned = false;
      for(int i = 0; i < 4; ++i) {
         AppController.spawnPickup(requested[i], 80, 80, 0);
         assertEquals(requested[i], Host.lastLive(1).type);
      }

      AppController.weaponLevel = 2;
      AppController.lives = 4;
      AppController.jetCount = 4;
      AppController.followersSpawned = true;
      for(int i = 0; i < 4; ++i) {
         AppController.spawnPickup(requested[i], 80, 80, 0);
         assertEquals(501, Host.lastLive(1).type);
      }
   }

   @Test
   public void chargeAndBurstTiming() throws Exception {
      Host.play(5, true);
      AppController.weaponLevel = 0;
      // A tap fires 8 frames, a volley every third frame: 3 volleys of 2 shots.
      int shots = AppController.actorSerial;
      Host.press(-5);
      Host.frames(10);
      assertEquals(6, AppController.actorSerial - shots);
      Host.frames(20);
      MainMidlet.controller.keyPressed(-5);
      Host.frames(12);
      // After 12 frames held no charge has built; the 13th frame brings it to 6.
      assertEquals(0, AppController.chargePower);
      Host.frame();
      assertEquals(6, AppController.chargePower);
      Host.frames(40);
      MainMidlet.controller.keyReleased(-5);
      Host.frame();
      assertEquals(19, AppController.lastCharge);
   }

   @Test
   public void projectilesFlyAtTheLevelsSpeed() throws Exception {
      Host.play(5, true);
      AppController.hero.x = 80;
      AppController.hero.y = 100;
      AppController.spawnProjectile(50, 60, 0, 0, 0);
      Actor bullet = Host.lastLive(4);
      // Speed 98 + 5 on the longer axis, in 1/42 px, rounded.
      assertEquals(77, bullet.velX);
      assertEquals(103, bullet.velY);
      // Position is held in 1/42 px, so x 50 is 2100.
      assertEquals(50 * 42, bullet.fixedX);
      AppController.spawnProjectile(50, 60, -1, 2, 0);
      bullet = Host.lastLive(4);
      // A step given as (-1, 2) replaces the aim: 103 / 2 = 51.5 comes out as -51, and dx, dy keep
      // the given step.
      assertEquals(-51, bullet.velX);
      assertEquals(103, bullet.velY);
      assertEquals(-1, bullet.dx);
      assertEquals(2, bullet.dy);
   }

   @Test
   public void a400WalksAndTurnsAsA500Does() throws Exception {
      Host.play(5, true);
      short[] data = new short[16];
      data[4] = 1;
      data[5] = 8;
      data[6] = 80;
      data[7] = 40;
      data[8] = 1;
      data[9] = 1;
      data[11] = 5;
      data[12] = 1;
      data[13] = 4;
      data[15] = 1;
      AppController.spawnFromData(400, data);
      // The newest pool 0 actor is the walker's child, so its parent is the walker.
      Actor walker = Host.lastLive(0).parent;
      Host.frames(10);
      // From y 40 it has walked down and turned to dir 5; its live child keeps it unhittable, as
      // with the bosses.
      assertTrue(walker.y > 45);
      assertEquals(5, walker.dir);
      assertFalse(walker.hittable);
      walker.children[0].health = 0;
      Host.frames(2);
      assertTrue(walker.hittable);
   }

   @Test
   public void a700WithAVariantDrawsItsOwnSpriteFlat() throws Exception {
      Host.play(5, true);
      short[] data = new short[16];
      data[4] = 1;
      data[6] = 80;
      data[7] = 40;
      AppController.spawnFromData(700, data);
      Actor actor = Host.lastLive(0);
      assertEquals(33, actor.image);
      // Depth 0 is drawn first by drawField, under every other actor.
      assertEquals(0, actor.depth);
      Host.frames(2);
      assertEquals(1, AppController.gameState);
   }
}
