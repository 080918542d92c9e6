package com.syvonix.mop.plugins.location;

import h.Unit;
import h.z.c.Function1;
import h.z.d.Intrinsics;
import h.z.d.Lambda;

/**
 * Reports a location failure when the user denies the permission request.
 */
final class DeniedCallback extends Lambda implements Function1 {
   final LocationCallback callback;

   DeniedCallback(LocationCallback callback) {
      super(1);
      this.callback = callback;
   }

   public final void onPermissionsDenied(String[] it) {
      Intrinsics.d(it, "it");
      this.callback.onLocationFailed();
   }

   @Override
   public Object invoke(Object permissions) {
      this.onPermissionsDenied((String[])permissions);
      return Unit.INSTANCE;
   }
}
