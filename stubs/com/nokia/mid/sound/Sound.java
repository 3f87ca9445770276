// Stand-in for the phone's Nokia UI API (no registry serves it): a tone player that plays nothing
// and so always reports that it is not playing.
package com.nokia.mid.sound;

public class Sound {
   public Sound(byte[] data, int type) {
   }

   public void play(int loop) {
   }

   /**
    * 0 would be playing; 1 is stopped.
    */
   public int getState() {
      return 1;
   }
}
