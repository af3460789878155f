/*
 * Captures a service, two flags, text, a count and a TextView so the service's overlay-adding
 * method can run later as a Runnable.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.widget.TextView;

public final class AddHangulWatchOverlayRunnable implements Runnable {
   public final EvvoDorImeService service;
   public final boolean flag1;
   public final boolean flag2;
   public final String text;
   public final int count;
   public final TextView view;

   public AddHangulWatchOverlayRunnable(EvvoDorImeService service, boolean flag1, boolean flag2, String text, int count, TextView view) {
      this.service = service;
      this.flag1 = flag1;
      this.flag2 = flag2;
      this.text = text;
      this.count = count;
      this.view = view;
   }

   @Override
   public final void run() {
      // All five captured values are passed to the service in constructor order, without checks.
      service._lambda$addAllHangulWatchOverlay$28$com_evvodor_saehangulg1_handwritingpad2_EvvoDorImeService(flag1,flag2,text,count,view);
   }
}
