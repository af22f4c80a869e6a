package com.rallerex.android.base.datatype;

/** ESRay from origin in given direction */
public class ESRay {

   /* local fields */

   public ESPoint3f origin;
   public ESVector3f direction;

   /* constructor */

   public ESRay() {
      // Both parts are allocated up front so callers can set their components in place.
      origin = new ESPoint3f();
      direction = new ESVector3f();
   }
}
