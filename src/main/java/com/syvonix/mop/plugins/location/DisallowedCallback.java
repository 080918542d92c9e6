package com.syvonix.mop.plugins.location;

import h.Unit;
import h.z.c.Function0;
import h.z.d.Lambda;

/**
 * Reports a location failure when the applet is not allowed to request location permission.
 */
final class DisallowedCallback extends Lambda implements Function0 {
   final LocationCallback callback;

   DisallowedCallback(LocationCallback callback) {
      super(0);
      this.callback = callback;
   }

   public final void invokeCallback() {
      this.callback.onLocationFailed();
   }

   @Override
   public Object invoke() {
      this.invokeCallback();
      return Unit.INSTANCE;
   }
}
