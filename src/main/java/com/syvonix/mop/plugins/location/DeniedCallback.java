/*
 * Adapts a one-argument permission-denied hook to a LocationCallback and reports failure whichever
 * permissions were denied.
 */
package com.syvonix.mop.plugins.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DeniedCallback extends Lambda implements Function1 {
   final LocationCallback callback;

   DeniedCallback(LocationCallback callback) {
      super(1);
      this.callback = callback;
   }

   public final void onPermissionsDenied(String[] it) {
      Intrinsics.checkNotNullParameter(it, "it");
      this.callback.onLocationFailed();
   }

   @Override
   public Object invoke(Object permissions) {
      // The argument must be a String[]; any other type fails this cast before the callback runs.
      this.onPermissionsDenied((String[])permissions);
      return Unit.INSTANCE;
   }
}
