/*
 * Builds a MicroTrimView from an attribute set with range 3, position 2 and horizontal false. It
 * checks that the vertical seek bar is used, then clicks the add and subtract buttons and records
 * each position the ICallBack reports. Clicks that would leave 0..range report nothing, so six
 * clicks give four callbacks.
 */
package com.allarix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;

import com.allarix.rxdrone.Phone;
import com.allarix.rxdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A trim read from its RxMicroTrim attributes steps by one and stays within 0..range. */
@RunWith(RobolectricTestRunner.class)
public class MicroTrimViewTest {

    @Test
    public void verticalTrimStepsWithinItsRange() {
        Phone.sounds();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.range, "3")
                .addAttribute(R.attr.position, "2")
                .addAttribute(R.attr.horizontal, "false")
                .build();
        MicroTrimView trim = new MicroTrimView(RuntimeEnvironment.getApplication(), attrs);
        assertTrue(trim.findViewById(R.id.seekBar) instanceof VerticalSeekBar);
        trim.dispatchWindowFocusChanged(true);
        final List<Integer> steps = new ArrayList<Integer>();
        // The callback is registered after focus, so only the clicks below are recorded.
        trim.onClickEvent(new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int position) {
                steps.add(position);
            }
        });

        trim.findViewById(R.id.addBtn).performClick();
        // Two add clicks from position 2 produce a single step, 3; range is the upper end.
        trim.findViewById(R.id.trim_vadd).performClick();
        for (int i = 0; i < 4; i++) {
            trim.findViewById(R.id.trim_vsub).performClick();
        }

        // Of the four subtract clicks only three are reported, 2, 1 and 0; the fourth finds the
        // position already at 0.
        assertEquals("[3, 2, 1, 0]", steps.toString());
        assertEquals(0, trim.getPosition());
    }
}
