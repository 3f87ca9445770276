/*
 * Moves the menu cursor to Controls and cycles the key layout: going from 1 to 2 and then wrapping
 * to 0 follows updateMenu's (keyIndex + 1) % 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest {
   @Test
   public void controlsCyclesTheLayout() throws Exception {
      Host.start();
      Host.hold();
      Host.press(-5);
      Host.press(-2);
      assertEquals(2, GameView.menuIndex);
      Host.press(-5);
      assertEquals(2, AppController.keyIndex);
      Host.press(-5);
      assertEquals(0, AppController.keyIndex);
      // Layout 0 chooses with the digits, not the fire key.
      Host.press(-5);
      assertEquals(0, AppController.keyIndex);
      Host.press('5');
      assertEquals(1, AppController.keyIndex);
   }
}
