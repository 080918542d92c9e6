/*
 * Supplies new NormalLocationManager instances to a Lazy; the shared instance holds no state, and
 * each LocationHelper's Lazy calls it at most once.
 */
package com.syvonix.mop.plugins.location;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NormalLocationFactory extends Lambda<NormalLocationManager> implements Function0<NormalLocationManager> {
   public static final NormalLocationFactory instance = new NormalLocationFactory();

   NormalLocationFactory() {
      super(0);
   }

   @Override
   public final NormalLocationManager invoke() {
      return new NormalLocationManager();
   }
}
