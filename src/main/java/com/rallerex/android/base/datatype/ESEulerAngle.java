package com.rallerex.android.base.datatype;

/** ESEulerAngle is a 2D angle in the XY plane */
public class ESEulerAngle extends Tuple2f {

   public ESEulerAngle() {
      x = 0;
      y = 0;
   }

   /**
    * Stores pitch in x and yaw in y.
    */
   public ESEulerAngle(float pitch, float yaw) {
      super(pitch, yaw);
   }

   public ESEulerAngle(float[] array) {
      super(array);
   }
}
