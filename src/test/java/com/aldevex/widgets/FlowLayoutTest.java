package com.aldevex.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import com.aldevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Chips laid out left to right, wrapping to a new row when the next one would pass the edge. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private static View child(Activity activity, int width, int height, boolean tail) {
        View view = new View(activity);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(width, height);
        lp.lineLength = -1;
        lp.hasTail = tail;
        view.setLayoutParams(lp);
        return view;
    }

    @Test
    public void wrapsWhenTheRowIsFullAndAfterATail() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.horizontalSpacing, "10px").addAttribute(R.attr.verticalSpacing, "5px").build());
        View a = child(activity, 40, 20, false), b = child(activity, 40, 30, false), c = child(activity, 40, 20, false);
        View d = child(activity, 10, 20, true), e = child(activity, 10, 20, false);
        for (View v : new View[] {a, b, c, d, e}) {
            flow.addView(v);
        }

        flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());

        assertEquals(0, a.getLeft());
        assertEquals(50, b.getLeft());          // 40 wide plus the 10px spacing
        assertEquals(0, c.getLeft());           // 100 would be passed: next row
        assertEquals(35, c.getTop());           // below the taller 30px child and 5px spacing
        assertEquals(50, d.getLeft());
        assertEquals(0, e.getLeft());           // d has a tail: next row
        assertEquals(60, e.getTop());
        assertEquals(80, flow.getMeasuredHeight());
        assertEquals(90, flow.getMeasuredWidth());
    }
}
