/*
 * A LinearLayout that reads an integer duration from its styled attributes and loads a fade
 * animation from resources when it is inflated. The animation listener sets the view to GONE when
 * whichever animation it is attached to ends. The nested saved state carries a visibility int
 * through a Parcel, writing it after the superclass state and reading it back in that same order.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Default kept when the styled attribute is absent, since the constructor passes the same 300
	 * as the fallback.
	 */
	private int duration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as hiding it, so neighbouring views
            // reclaim its space once the animation finishes.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

        // No default style attribute or style resource is given, so only values set on the view's
        // own attributes or theme are read.
        TypedArray appearance = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; the TypedArray must be
        // recycled only after all reads.
        duration = appearance.getInt(0, 300);
        appearance.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The superclass reads its part of the parcel first, so this int must be read after
            // it, mirroring writeToParcel.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
