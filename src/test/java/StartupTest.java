/*
 * Checks the startup menu and how key codes become bits, after one host start shared by all tests.
 * Key events go through MainMidlet.controller, and each AppController.updateKeyState call folds
 * them into heldKeys, pressed, released and prevHeld. The key tests release every key and update
 * before moving on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
   @BeforeClass
   public static void startHost() throws Exception {
      Host.start();
      Host.hold();
   }

   @Test
   public void reachesTheMenuWithItsImages() throws Exception {
      assertEquals(0, AppController.gameState);
      assertNotNull(AppController.images[6]);
      assertNotNull(AppController.images[12]);
      Host.press(-5);
      assertEquals(11, AppController.gameState);
      assertEquals(1, GameView.menuIndex);
   }

   @Test
   public void keysMapToTheirBits() {
      // -5 and ' ' share bit 1048576, and 'a' maps to no bit.
      int[] codes = {-1, -2, -3, -4, -6, -7, '1', '9', '0', '*', '#', -5, ' ', 'a'};
      long[] bits = {1L, 2L, 4L, 8L, 16L, 32L, 256L, 65536L, 131072L, 262144L, 524288L, 1048576L, 1048576L, 0L};
      for(int i = 0; i < codes.length; ++i) {
         MainMidlet.controller.keyPressed(codes[i]);
         AppController.updateKeyState();
         assertEquals("code " + codes[i], bits[i], AppController.heldKeys);
         // Releasing and updating clears the bit, so the next code is checked alone.
         MainMidlet.controller.keyReleased(codes[i]);
         AppController.updateKeyState();
      }
   }

   @Test
   public void keyEdgesLastOneUpdate() {
      MainMidlet.controller.keyPressed(-1);
      AppController.updateKeyState();
      assertEquals(1L, AppController.pressed);
      MainMidlet.controller.keyPressed(-2);
      AppController.updateKeyState();
      // -1 was already held, so pressed shows only bit 2, while prevHeld keeps the last update's
      // 1.
      assertEquals(2L, AppController.pressed);
      assertEquals(1L, AppController.prevHeld);
      MainMidlet.controller.keyReleased(-1);
      AppController.updateKeyState();
      assertEquals(0L, AppController.pressed);
      assertEquals(1L, AppController.released);
      assertEquals(2L, AppController.heldKeys);
      // An update with no change clears the release edge.
      AppController.updateKeyState();
      assertEquals(0L, AppController.released);
      MainMidlet.controller.keyReleased(-2);
      AppController.updateKeyState();
      assertTrue(AppController.heldKeys == 0L);
   }
}
