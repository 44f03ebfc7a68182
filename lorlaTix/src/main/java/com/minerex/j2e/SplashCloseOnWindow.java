/*
 * AWT listener that closes the splash screen when a window-opened event arrives; it ignores other
 * events and does nothing when no splash exists.
 */
package com.minerex.j2e;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

public class SplashCloseOnWindow implements AWTEventListener {
   public void eventDispatched(AWTEvent evt) {
      if (evt.getID() == WindowEvent.WINDOW_OPENED) {
         SplashScreen splash = SplashScreen.getSplashScreen();
         if (splash != null)
            splash.close();
      }
   }
}
