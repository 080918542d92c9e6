/*
 * Adapts a no-argument hook to a LocationCallback and reports location failure when it runs;
 * locate passes it to onDisallowByApplet.
 */
package com.syvonix.mop.plugins.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DisallowedCallback extends Lambda implements Function0 {
   final LocationCallback callback;

   DisallowedCallback(LocationCallback callback) {
      // Arity 0 matches Function0's no-argument invoke.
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
