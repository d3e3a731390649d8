/*
 * Measures the image so the drawable keeps its intrinsic aspect ratio. The constructor copies a
 * match mode, an optional ancestor id and two ratios from XML attributes into final fields.
 * onMeasure takes the content box from the incoming specs, may shrink it to a fraction of a
 * matching ancestor's size, then derives the matched dimension from the drawable and hands EXACTLY
 * specs to ImageView.onMeasure.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view with the option to constrain the image size to maintain the aspect ratio. The image can be scaled
 * to fit the available width, height or both, optionally limited by the size of an ancestor view (given by the
 * ratio parent attribute) scaled by the width and height ratios.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is a bit set: bit 0 turns on width matching and bit 1 height matching,
        // so 1 means width only, 2 height only and 3 both, while the default 0 leaves normal
        // ImageView measuring.
        matchWidth = (a.getInt(0, 0) & 0x1) == 1;
        matchHeight = (a.getInt(0, 0) & 0x2) == 2;
        // -1 means no ancestor limit, and onMeasure then skips the ancestor search.
        ratioParentId = a.getResourceId(1, -1);
        // Both ratios default to 1.0, and while both stay 1.0 the ancestor limit is skipped even
        // when an ancestor id is set.
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
        final int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int horizontalSize = paddingLeft + paddingRight;
        final int verticalSize = paddingTop + paddingBottom;
        // Desired sizes are the spec sizes minus padding, whatever the spec mode, so they can be
        // zero or negative when padding is at least the spec size.
        double desiredWidth =  MeasureSpec.getSize(widthMeasureSpec) - horizontalSize;
        double desiredHeight =  MeasureSpec.getSize(heightMeasureSpec) - verticalSize;

        if (ratioParentId != -1 && (!(widthRatio == 1.0 && heightRatio == 1.0))) {
            // The root view's parent is not a View, so stop there
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the ancestors and stops at the first one whose id matches, even if it has
            // no layout params; if nothing matches, the desired sizes stay as they are.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth;
                        // A positive layout width is a fixed size and is used directly, while
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead. Example: width 400, widthRatio 0.5 and
                        // padding 10 + 10 give 400 * 0.5 - 20 = 180.
                        if (params.width > 0) {
                            parentWidth = (params.width * widthRatio) - horizontalSize;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalSize;
                        }
                        double parentHeight;
                        if (params.height > 0) {
                            parentHeight = (params.height * heightRatio) - verticalSize;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * heightRatio) - verticalSize;
                        }
                        // The ancestor limit only shrinks the desired box, never enlarges it, and
                        // a limit of zero or less is ignored.
                        if (parentHeight > 0 && desiredHeight > parentHeight) {
                            desiredHeight = parentHeight;
                        }
                        if (parentWidth > 0 && desiredWidth > parentWidth) {
                            desiredWidth = parentWidth;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            // With both flags the image scales uniformly by the smaller fit ratio so it fits
            // inside the box. Example: a 300x300 box and a 200x100 drawable give ratios 1.5 and 3,
            // so 1.5 and a 300x150 content size plus padding.
            if (matchWidth && matchHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to default
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double deltaWidth = Math.abs(desiredWidth / intrinsicWidth);
                    final double deltaHeight = Math.abs(desiredHeight / intrinsicHeight);
                    final double ratio = Math.min(deltaWidth, deltaHeight);
                    // Now use this delta ratio to calculate the new height/width
                    final double newWidth = intrinsicWidth * ratio;
                    final double newHeight = intrinsicHeight * ratio;
                    // The extra 0.5 rounds to the nearest value when we cast to int
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + horizontalSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5 ) + verticalSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // Only the height spec is replaced and the width spec passes through
                    // unchanged. Example: width 300 with a 200x100 drawable gives height 150 plus
                    // vertical padding.
                    final double newHeight = desiredWidth * intrinsicHeight / intrinsicWidth;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + verticalSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: height 150 with a 200x100 drawable gives width 300
                    // plus horizontal padding.
                    final double newWidth = desiredHeight * intrinsicWidth / intrinsicHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + horizontalSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // If we don't have a drawable use the default behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
