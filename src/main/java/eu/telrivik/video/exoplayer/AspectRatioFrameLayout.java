/*
 * Sizes a frame layout so its content keeps a set width-to-height ratio, using one of five resize
 * modes. Setting the ratio or mode requests a new layout only when the value changes. onMeasure
 * first measures normally. Unless no ratio is set or the measured shape is within one percent of
 * it, it then measures again with exact sizes derived from the ratio.
 */
package eu.telrivik.video.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * A relative mismatch of up to 1% between the requested and measured ratio is tolerated
     * without measuring again.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    private static final int RESIZE_MODE_FIT = 0;
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;
    private static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    private static final int RESIZE_MODE_FILL = 3;
    private static final int RESIZE_MODE_ZOOM = 4;

    private float videoAspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public float getAspectRatio() {
        return videoAspectRatio;
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    public int getResizeMode() {
        return resizeMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0 means none has been set, so the plain measurement stands.
        if (videoAspectRatio == 0) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float viewAspectRatio = (float) width / height;
        // Positive when the content is wider than the view: 16/9 in a 1000x1000 view gives about
        // 0.78.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return;
        }

        switch (resizeMode) {
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * videoAspectRatio);
                break;
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / videoAspectRatio);
                break;
            case RESIZE_MODE_FILL:
                // keep the measured size
                break;
            case RESIZE_MODE_ZOOM:
                // Zoom fills the view at the ratio: a 1000x500 view with ratio 1.0 scales 500 up
                // by 2 to 1000x1000, cropping the excess height.
                int scaledWidth = (int) (height * videoAspectRatio);
                if (scaledWidth < width) {
                    float ratio = (float) width / scaledWidth;
                    width = (int) (scaledWidth * ratio);
                    height = (int) (height * ratio);
                } else {
                    width = scaledWidth;
                }
                break;
            case RESIZE_MODE_FIT:
            default:
                // Fit shrinks one side: 16/9 in 1000x1000 keeps the width and sets the height to
                // 562.
                if (aspectDeformation > 0) {
                    height = (int) (width / videoAspectRatio);
                } else {
                    width = (int) (height * videoAspectRatio);
                }
                break;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
