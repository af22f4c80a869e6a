package com.rallerex.android.base.datatype;

/** ESPlane of form NormalX*x+NormalY*y+NormalZ*z+distance = 0 */
public class ESPlane {

   /* local fields */

   public ESVector3f normal;
   /**
    * A point p lies on the plane when normal·p equals -distance.
    */
   public float distance;

   /* constructor */

   public ESPlane() {
      normal = new ESVector3f();
      distance = 0.0f;
   }
}
