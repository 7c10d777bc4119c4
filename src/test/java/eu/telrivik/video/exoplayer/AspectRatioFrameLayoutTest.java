/*
 * Measures AspectRatioFrameLayout with one full-size child in an exact space and checks the size
 * that the layout and the child take in each resize mode, and that an unset ratio, or one close to
 * the space's own, leaves the size alone.
 */
package eu.telrivik.video.exoplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioFrameLayoutTest {

    /** Measures a layout with one child in a width x height space; gives the child's size. */
    private static String measure(float ratio, int resizeMode, int width, int height) {
        AspectRatioFrameLayout layout = new AspectRatioFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // -1 is MATCH_PARENT, so the child takes whatever size the layout settles on.
        layout.addView(child, new AspectRatioFrameLayout.LayoutParams(-1, -1));
        layout.setAspectRatio(ratio);
        layout.setResizeMode(resizeMode);
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return layout.getMeasuredWidth() + "x" + layout.getMeasuredHeight() + " child " + child.getMeasuredWidth() + "x" + child.getMeasuredHeight();
    }

    @Test
    public void measuresToTheVideoRatioInEachResizeMode() {
        float wide = 16f / 9;
        // 1000 / (16/9) = 562.5, cut to 562; for fixed height below, 1000 * 16/9 = 1777.7 gives
        // 1777.
        assertEquals("1000x562 child 1000x562", measure(wide, 0, 1000, 1000));      // fit, wider video
        assertEquals("500x1000 child 500x1000", measure(0.5f, 0, 1000, 1000));     // fit, taller video
        assertEquals("1000x562 child 1000x562", measure(wide, 1, 1000, 1000));     // fixed width
        assertEquals("1777x1000 child 1777x1000", measure(wide, 2, 1000, 1000));   // fixed height
        assertEquals("1000x1000 child 1000x1000", measure(wide, 3, 1000, 1000));   // fill
        // With ratio 0.5, zoom keeps the width and grows the height: 1000 / 0.5 = 2000.
        assertEquals("1000x2000 child 1000x2000", measure(0.5f, 4, 1000, 1000));   // zoom, narrower video
        assertEquals("1777x1000 child 1777x1000", measure(wide, 4, 1000, 1000));   // zoom, wider video
    }

    @Test
    public void anUnsetRatioOrOneWithinOnePercentKeepsTheSize() {
        assertEquals("1000x1000 child 1000x1000", measure(0, 0, 1000, 1000));
        // 1000 / 560 is about 1.7857, and 1.78 / 1.7857 is about 0.997, less than one percent off,
        // so 1000x560 stays.
        assertEquals("1000x560 child 1000x560", measure(1.78f, 0, 1000, 560));
    }
}
