/*
 * Fights each boss through a real level. fight() lets the level's rows run until the boss has
 * spawned, then waits for rearm to make its children hittable. It checks that the beam cannot hurt
 * the boss while a child lives, and that the boss dies once they are gone. The kill must end the
 * level into the slide to the next one, and after the final boss the slide must end the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BossTest {
   @BeforeClass
   public static void startHost() throws Exception {
      Host.start();
      Host.hold();
      Host.press(-5);
   }

   /**
    * Plays the level until its boss row has spawned the boss and it has armed its children; then
    * destroys the children while they are armed and beams the boss.
    */
   static void fight(int level, int type) throws Exception {
      Host.play(level, false);
      // As Host.play's quiet mode does, but with the rows still firing so that the boss row is
      // reached.
      AppController.heroLimits[AppController.levelPhase] = 30000;
      Actor boss = null;
      for(int i = 0; i < 2000 && boss == null; ++i) {
         Host.frame();
         Actor last = Host.lastLive(0);
         // The newest live actor in pool 0 is one of the boss's children once they exist.
         if (last != null && last.parent != null && last.parent.type == type) {
            boss = last.parent;
         }
      }

      assertEquals(0, AppController.scrollSpeed);
      for(int i = 0; i < 300 && !boss.children[0].hittable; ++i) {
         Host.frame();
      }

      // Each armed turret fires once.
      Host.frame();
      assertTrue(AppController.activeCounts[4] >= boss.childCount - 2);
      assertTrue(boss.y > 0 && boss.y < 160);
      assertTrue(boss.x > 0 && boss.x < 160);
      // The beam passes through it while its children live.
      AppController.hero.x = boss.x;
      AppController.lastCharge = 19;
      // lastCharge 19 gives drawField a 9 px beam (19 / 4 = 4 each side); 1000 frames outlast the
      // whole fight, since chargeHold drops by one a frame.
      AppController.chargeHold = 1000;
      int health = boss.health;
      Host.frames(10);
      assertFalse(boss.hittable);
      assertEquals(health, boss.health);
      for(int i = 0; i < boss.childCount; ++i) {
         boss.children[i].health = 0;
      }

      for(int i = 0; i < 100 && boss.health > 0; ++i) {
         AppController.hero.x = boss.x;
         Host.frame();
      }

      // timer counts the boss's live children, so 0 is what made it hittable.
      assertEquals(0, boss.timer);
      assertTrue(boss.health <= 0);
      for(int i = 0; i < 600 && AppController.gameState == 1; ++i) {
         Host.frame();
      }

      assertEquals(level + 1, AppController.levelIndex);
      assertEquals(6, AppController.nextState);
   }

   @Test
   public void theMidBossFallsOnceItsChildrenDo() throws Exception {
      fight(8, 40200);
   }

   @Test
   public void theFinalBossFallsAndTheGameEnds() throws Exception {
      fight(10, 50200);
      for(int i = 0; i < 100 && AppController.gameState != 7; ++i) {
         Host.frame();
      }

      assertEquals(7, AppController.gameState);
   }

   @Test
   public void aMinionsArcWrapsAtItsEnd() throws Exception {
      Host.play(5, true);
      AppController.spawnMinion(Host.enemy(80, 40, 10), (short)0, (short)0);
      Actor minion = Host.lastLive(0);
      minion.counter = 31;
      minion.fireDelay = 5;
      minion.timer = -1;
      AppController.updateShooters(minion);
      assertEquals(0, minion.counter);
      Actor bullet = Host.lastLive(4);
      assertEquals(0, bullet.velX);
      assertTrue(bullet.velY < 0);
   }
}
