/*
 * Chooses Exit from the menu and checks that the game thread finishes and the MIDlet reports
 * itself destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEndsTheThreadAndDestroysTheMidlet() throws Exception {
      Host.start();
      Thread game = null;
      // The slack of 8 lets enumerate hold threads started after activeCount; each stack is
      // searched for AppController.run at any depth.
      Thread[] threads = new Thread[Thread.activeCount() + 8];
      for(int i = Thread.enumerate(threads) - 1; i >= 0; --i) {
         StackTraceElement[] stack = threads[i].getStackTrace();
         for(int j = 0; j < stack.length; ++j) {
            if (stack[j].getMethodName().equals("run") && stack[j].getClassName().equals("AppController")) {
               game = threads[i];
            }
         }
      }

      assertTrue(game != null);
      Host.hold();
      Host.press(-5);
      Host.press(-2);
      Host.press(-2);
      assertEquals(3, GameView.menuIndex);
      Host.press(-5);
      assertEquals(2, AppController.gameState);
      // hold left the canvas hidden; showing it lets the loop run again and see state 2.
      MainMidlet.controller.showNotify();
      game.join(10000);
      assertTrue(!game.isAlive());
      // MicroEmulator drops a MIDlet's context once it reports itself destroyed.
      assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
   }
}
