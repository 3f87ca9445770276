// Stand-in for the phone's Nokia UI API (no registry serves it): there is no vibrator, so a
// vibra request does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
   public static void startVibra(int frequency, long duration) {
   }
}
