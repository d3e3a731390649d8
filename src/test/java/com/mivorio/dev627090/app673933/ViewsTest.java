/*
 * Robolectric tests for the app's custom views, each built with the home activity as context and
 * an attribute set made by Robolectric. They check that an aspect-ratio image view sets its height
 * from its width, and that a tintable view turns its colour attribute into a colour filter. They
 * also check that a layout reads the maximum texture size once from a hardware canvas and then
 * stops drawing. Finally, a sliding panel must hide when its fade ends and carry its visibility
 * through a Parcel.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets a fresh
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @Test
    public void aspectRatioImageViewKeepsTheImageRatioToTheWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // Example: a 200 by 100 image at an exact width of 300 gives 300 × 100 / 200 = 150, well
        // under the 1000 limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColors, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // #ff00ff00 is opaque green, so the expected filter is Color.GREEN in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void maxTextureSizeIsReadOnceFromAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertTrue(!layout.willNotDraw());
        // The anonymous canvas answers only the three calls the layout makes. What the layout
        // reads is kept in static fields of MaxTextureSize, which stay set for later tests in the
        // same run.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        // willNotDraw turning true shows that the layout switched off its own drawing after the
        // first read, so later frames do not query the canvas again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndKeepsItsSavedVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        // The listener is called directly with no animation running, as if the fade had just
        // finished.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        // The parcel is written in the order SavedState reads it: the superclass state first, then
        // the visibility int. setDataPosition(0) rewinds the parcel before reading.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(View.INVISIBLE);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        // Writing the state out and reading it back checks that writeToParcel produces the same
        // layout that CREATOR reads.
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(View.INVISIBLE, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).visibility);
    }
}
