/*
 * An ImageView that scales its drawable uniformly to cover the padded content area and pins it to
 * the top-left corner, so any overflow is cut off at the bottom or right. Every constructor
 * switches to the MATRIX scale type, and the matrix is rebuilt whenever the frame or the layout
 * changes.
 */
package at.vallezo.app2018;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {
    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Let the system do its magic.
        super.onLayout(changed, left, top, right, bottom);

        // Update the image matrix for the new dimensions.
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Same thing here.
        recomputeImgMatrix();
        // setFrame recomputes before the new size is applied, so getWidth still holds the old size
        // here; onLayout repeats the work with the final dimensions.
        return super.setFrame(l, t, r, b);
    }

    /**
     * Triggers the image matrix to be recreated so it respects ScaleType.MATRIX.
     */
    private void recomputeImgMatrix() {
        // Without a drawable there is nothing to scale, and the matrix is left as it is.
        if (getDrawable() == null) {
            return;
        }
        // The current image matrix is reused, and setScale below replaces any earlier transform in
        // it.
        final Matrix matrix = getImageMatrix();
        float scale;
        final int viewWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int viewHeight = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        final int drawableWidth = getDrawable().getIntrinsicWidth();
        final int drawableHeight = getDrawable().getIntrinsicHeight();

        // The cross products compare aspect ratios without division and pick the larger scale, so
        // the image covers the view. Example: a 1080x600 view with a 1000x1000 image gives 600,000
        // vs 1,080,000, so scale = 1080/1000 = 1.08, making the image 1080x1080, of which the
        // lower 480 px are cropped.
        scale = viewHeight * drawableWidth > viewWidth * drawableHeight ?
                (float) viewHeight / (float) drawableHeight :
                (float) viewWidth / (float) drawableWidth;

        // Scale only, with no translation, so the image stays anchored at the top-left corner.
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
