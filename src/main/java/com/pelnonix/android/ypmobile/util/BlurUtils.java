/*
 * Blurs a bitmap in place with RenderScript's intrinsic Gaussian blur at radius 20 and returns the
 * same bitmap object. Each call creates and destroys its own RenderScript context, allocations and
 * script.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurUtils {

    public static Bitmap apply(Context context, Bitmap bitmap) {
        return gaussianBlur(bitmap, context);
    }

    /**
     * The output allocation takes the input's type, so both share size and format; the result is
     * copied back into the bitmap passed in. The radius of 20 lies within the 0 to 25 range the
     * intrinsic accepts.
     */
    private static Bitmap gaussianBlur(Bitmap bitmap, Context context) {
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(
                rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur sib = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        sib.setRadius(20f);
        sib.setInput(input);
        sib.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        sib.destroy();
        rs.destroy();
        return bitmap;
    }

}
