/*
 * An ImageView that tints its drawable with a color filter chosen from a ColorStateList for the
 * view's current drawable state. The list comes either from the view's first styled attribute at
 * inflation or from the static setTintedImage, which also sets the image. drawableStateChanged
 * recomputes the colour when the list is stateful, so pressed or focused states change the tint.
 * Tinting uses SRC_IN in every path shown.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint colour.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	/**
	 * No attributes are read here, so the view stays untinted until setTintedImage supplies a
	 * list.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void applyTint()
	{
		if (tintList != null) {
			// If no state in the list matches, the fallback is 0, a fully transparent colour.
			int currentColor = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(currentColor, tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		try {
			if (context != null) {
				TintTypedArray appearance = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A resource id is resolved through AppCompatResources; without one, the attribute
				// is read directly as a colour or colour list.
				int nativeTint = appearance.getResourceId(0, 0);
				if (nativeTint != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, nativeTint);
				} else {
					tintList = appearance.getColorStateList(0);
				}
				appearance.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException ex)
		{
			// leave the view untinted when the tint resource is missing
		}
	}

	public static void setTintedImage(TintableImageView tintableImageView, int drawableRes, ColorStateList tintList)
	{
		if (tintableImageView == null)
        {
            // A null target is rejected rather than ignored.
            throw new IllegalArgumentException("target tintableImageView is null");
		}
		else
		{
			if (drawableRes != 0)
            {
                tintableImageView.setImageResource(drawableRes);
            } else {
                // A drawableRes of 0 clears the image instead of loading a resource.
                tintableImageView.setImageDrawable(null);
            }
			PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
			// apply the tint
			tintableImageView.tintList = tintList;
			tintableImageView.tintMode = tintMode;
			if (tintList != null) {
				int currentColor = tintList.getColorForState(tintableImageView.getDrawableState(), 0);
				tintableImageView.setColorFilterDirect(currentColor, tintMode);
				// Forces a redraw so the new filter appears immediately.
				tintableImageView.invalidate();
			} else {
				// A null list removes any filter left from an earlier tint.
				tintableImageView.clearColorFilterDirect();
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list yields one colour for every state, so recomputing would change
		// nothing.
		if (this.tintList != null && this.tintList.isStateful()) {
			applyTint();
		}
	}

	// calls ImageView's implementation, bypassing any override in subclasses
	private void setColorFilterDirect(int color, PorterDuff.Mode mode) {
		super.setColorFilter(color, mode);
	}

	// calls ImageView's implementation, bypassing any override in subclasses
	private void clearColorFilterDirect() {
		super.clearColorFilter();
	}
}
