/*
 * Captures a service, the font-ready and hold flags, text, a count and a TextView so the service's
 * overlay method can run later as a Runnable.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.widget.TextView;

public final class AddHangulWatchOverlayRunnable implements Runnable {
   public final EvvoDorImeService service;
   public final boolean fontReady;
   public final boolean hold;
   public final String text;
   public final int count;
   public final TextView view;

   public AddHangulWatchOverlayRunnable(EvvoDorImeService service, boolean fontReady, boolean hold, String text, int count, TextView view) {
      this.service = service;
      this.fontReady = fontReady;
      this.hold = hold;
      this.text = text;
      this.count = count;
      this.view = view;
   }

   @Override
   public final void run() {
      // All five captured values are passed to the service in constructor order, without checks.
      service.applyAllHangulWatchOverlay(fontReady,hold,text,count,view);
   }
}
