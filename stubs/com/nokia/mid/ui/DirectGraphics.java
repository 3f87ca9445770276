// Stand-in for the phone's Nokia UI API (no registry serves it): drawing with a manipulation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   /**
    * Manipulation 8192 flips the image horizontally; 0 draws it as it is.
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
