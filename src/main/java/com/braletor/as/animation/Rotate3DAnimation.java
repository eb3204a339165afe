package com.braletor.as.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 * This animation also scales the view to improve the effect.
 */
public class Rotate3DAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mScaleX;
    private final float mScaleY;
    private float mPivotX;
    private float mPivotXValue;
    private float mPivotY;
    private float mPivotYValue;

    private Camera mCamera;
    private boolean mReverse;
    private int mHeight;
    private int mParentHeight;
    private int mWidth;
    private int mParentWidth;

    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The scaling
     * is performed around a pivot derived from a pair of X and Y values,
     * called centerX and centerY.
     *
     * @param fromDegrees the start angle of the 3D rotation
     * @param toDegrees   the end angle of the 3D rotation
     * @param centerX     the X pivot value of the animation
     * @param centerY     the Y pivot value of the animation
     * @param scaleX      the target X scale
     * @param scaleY      the target Y scale
     * @param reverse     true if the animation should run reversed, false otherwise
     */
    public Rotate3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float scaleX, float scaleY, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mPivotXValue = centerX;
        mPivotYValue = centerY;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mReverse = reverse;
    }

    /**
     * Uses the sizes stored by the last initialize() call.
     */
    public void resetPivot(float centerX, float centerY) {
        mPivotXValue = centerX;
        mPivotYValue = centerY;

        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        mWidth = width;
        mHeight = height;
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;
        // applyTransformation uses this camera, so initialize() must run before the first frame.
        mCamera = new Camera();
        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Reverse swaps the endpoints, so the angle runs from toDegrees back to fromDegrees.
        // Example: 0 to 90, reversed, at time 0.25 gives 90 + (0 - 90) * 0.25 = 67.5.
        final float fromDegrees = mReverse ? mToDegrees : mFromDegrees;
        float degrees = fromDegrees + ((mReverse ? mFromDegrees : mToDegrees)
                - fromDegrees) * interpolatedTime;

        final Matrix matrix = t.getMatrix();

        final Camera camera = mCamera;
        // Save and restore leave the camera unrotated after each frame, so rotations do not pile
        // up; getMatrix overwrites the transformation matrix.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // 放大与缩放结合
        if (mReverse) {
            // Reversed, the scale shrinks from the target back to 1. Example: scaleX 2 at time
            // 0.25 gives 1 + 1 * 0.75 = 1.75, against 1.25 going forward.
            matrix.postScale(1 + (mScaleX - 1) * (1 - interpolatedTime),
                    1 + (mScaleY - 1) * (1 - interpolatedTime),
                    mPivotX - mPivotXValue, mPivotY - mPivotYValue);

        } else {
            matrix.postScale(1 + (mScaleX - 1) * interpolatedTime,
                    1 + (mScaleY - 1) * interpolatedTime,
                    mPivotX - mPivotXValue, mPivotY - mPivotYValue);
        }
    }

    /**
     * Scales the pivot by parent / (parent - view) size. Example: parent 1080, view 360, pivot 100
     * gives 150, so postScale scales about 150 - 100 = 50.
     */
    private float resolvePivotX(float pivot) {
        if (mParentWidth == mWidth) {
            return pivot;
        }
        return pivot * mParentWidth / (mParentWidth - mWidth);
    }

    private float resolvePivoY(float pivot) {
        if (mParentHeight == mHeight) {
            return pivot;
        }
        return pivot * mParentHeight / (mParentHeight - mHeight);
    }

    /**
     * Flips direction for later frames without restarting the animation.
     */
    public void reverse() {
        mReverse = !mReverse;
    }

    public boolean isReverse() {
        return mReverse;
    }

}
