// Stand-in for the phone's Nokia UI API (no registry serves it): a DirectGraphics that draws on a
// MIDP 2.0 Graphics, the horizontal flip through drawRegion with Sprite.TRANS_MIRROR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            if (manipulation == 8192) {
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
               g.drawImage(image, x, y, anchor);
            }
         }
      };
   }
}
