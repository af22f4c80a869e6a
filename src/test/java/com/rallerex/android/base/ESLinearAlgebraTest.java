/*
 * Checks the 4x4 matrix and vector helpers of ESLinearAlgebra against values worked out by hand.
 * Matrices are built from 16 floats, and results are read back element by element within 1e-5.
 * Products, transposes and inverses are checked as matrices. A look-at view and an axis rotation
 * are checked by where they send known points and directions.
 */
package com.rallerex.android.base;

import static org.junit.Assert.assertEquals;

import com.rallerex.android.base.datatype.ESMatrix4f;
import com.rallerex.android.base.datatype.ESVector3f;

import org.junit.Test;

public class ESLinearAlgebraTest {

    /**
     * The 16 values go to esInitializeMatrix4f in the same order assertMatrix reads them back, so
     * one list describes both input and expectation. Fewer than 16 values throw
     * ArrayIndexOutOfBoundsException.
     */
    private static ESMatrix4f matrix(float... m) {
        ESMatrix4f result = new ESMatrix4f();
        ESLinearAlgebra.esInitializeMatrix4f(result, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
                m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
        return result;
    }

    private static void assertMatrix(ESMatrix4f actual, float... expected) {
        for (int i = 0; i < 16; i++) {
            // Element i is compared with get(i / 4, i % 4). For i = 7 that is get(1, 3), the
            // fourth entry of the second group of four.
            assertEquals("element " + i, expected[i], actual.get(i / 4, i % 4), 1e-5f);
        }
    }

    private static void assertVector(ESVector3f actual, float x, float y, float z) {
        assertEquals(x, actual.x, 1e-5f);
        assertEquals(y, actual.y, 1e-5f);
        assertEquals(z, actual.z, 1e-5f);
    }

    @Test
    public void multipliesTransposesAndInverts() {
        // Squaring a by hand: the diagonal 2, 1, 4 becomes 4, 1, 16, and the last column (1, 2, 3)
        // becomes 2*1+1 = 3, 1*2+2 = 4 and 4*3+3 = 15.
        ESMatrix4f a = matrix(2, 0, 0, 1, 0, 1, 0, 2, 0, 0, 4, 3, 0, 0, 0, 1);
        ESMatrix4f product = new ESMatrix4f();
        ESLinearAlgebra.esMultiplyMatrix4f(product, a, a);
        assertMatrix(product, 4, 0, 0, 3, 0, 1, 0, 4, 0, 0, 16, 15, 0, 0, 0, 1);

        // Passing product as both output and input checks that the transpose still comes out right
        // when they are the same object.
        ESLinearAlgebra.esTransposeMatrix4f(product, product);
        assertMatrix(product, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 16, 0, 3, 4, 15, 1);

        ESMatrix4f inverse = new ESMatrix4f();
        // Inversion is called on an instance, while multiply and transpose are static. The inverse
        // is checked by multiplying it back into a, which overwrites a with what must be the
        // identity.
        new ESLinearAlgebra().esInvertMatrix4f(inverse, a);
        ESLinearAlgebra.esMultiplyMatrix4f(a, a, inverse);
        assertMatrix(a, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    @Test
    public void lookAtAndRotationMoveTheViewToMinusZ() {
        ESMatrix4f view = new ESMatrix4f();
        // The eye at (0,1,5) looks at (0,1,0), five units away. The target therefore lands at
        // (0,0,-5), and a point two units to the right of the eye lands at (2,0,0).
        ESLinearAlgebra.esInitializeMatrix4fLookAt(view, new ESVector3f(0, 1, 5), new ESVector3f(0, 1, 0), new ESVector3f(0, 1, 0));
        ESVector3f point = new ESVector3f();
        ESLinearAlgebra.esMultiplyMatrix4fPoint3f(point, view, new ESVector3f(0, 1, 0));
        assertVector(point, 0, 0, -5);
        ESLinearAlgebra.esMultiplyMatrix4fPoint3f(point, view, new ESVector3f(2, 1, 5));
        assertVector(point, 2, 0, 0);

        ESMatrix4f rotation = new ESMatrix4f();
        // The axis (0,2,0) is not of unit length, yet the expected result is a plain 90 degree
        // turn about +Y that sends -Z to -X. The axis length must therefore not scale the result.
        new ESLinearAlgebra().esInitializeMatrix4fRotation(rotation, new ESVector3f(0, 2, 0), 90);
        ESLinearAlgebra.esMultiplyMatrix4fVector3f(point, rotation, new ESVector3f(0, 0, -1));
        assertVector(point, -1, 0, 0);
    }
}
