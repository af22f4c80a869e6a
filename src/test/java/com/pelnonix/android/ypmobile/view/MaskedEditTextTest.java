/*
 * Checks that MaskedEditText fits digits into the phone mask: separators in the input give way to
 * the mask's own, and a partial number fills the mask only as far as its digits go.
 */
package com.pelnonix.android.ypmobile.view;

import static org.junit.Assert.assertEquals;

import com.pelnonix.android.ypmobile.view.maskededittext.MaskedEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone fields of the business editor: a full number is 14 characters with its mask.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskedEditTextTest {
    @Test
    public void digitsAreSetInThePhoneMask() {
        MaskedEditText phone = new MaskedEditText(RuntimeEnvironment.getApplication(), null);
        phone.setText("818-555 1234");
        assertEquals("(818) 555-1234", phone.getText().toString());

        // Five digits stop the mask after the second group's first two digits, with no trailing
        // separator.
        phone.setText("81855");
        assertEquals("(818) 55", phone.getText().toString());
    }
}
