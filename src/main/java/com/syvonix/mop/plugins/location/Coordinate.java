/*
 * Holds an immutable latitude and longitude pair with value equality.
 */
package com.syvonix.mop.plugins.location;

public final class Coordinate {
   private final double latitude;
   private final double longitude;

   public Coordinate(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public final double getLatitude() {
      return this.latitude;
   }

   public final double getLongitude() {
      return this.longitude;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof Coordinate) {
            Coordinate coordinate = (Coordinate) other;
            // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, matching the
            // bit-based hashCode.
            if (Double.compare(this.latitude, coordinate.latitude) == 0
                    && Double.compare(this.longitude, coordinate.longitude) == 0) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      long bits = Double.doubleToLongBits(this.latitude);
      // Folds the 64 bits into 32 the way Double.hashCode does; latitude 0.0 gives 0 and -0.0
      // gives Integer.MIN_VALUE. Longitude is then mixed in as result * 31 plus its own fold.
      int result = (int)(bits ^ bits >>> 32);
      bits = Double.doubleToLongBits(this.longitude);
      result = result * 31 + ((int)(bits ^ bits >>> 32));
      return result;
   }

   @Override
   public String toString() {
      return "Coordinate(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
   }
}
