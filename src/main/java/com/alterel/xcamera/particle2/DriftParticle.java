/*
 * Gives subclasses a random start point: initPosition takes an x from randomSpeed, then a y from
 * edgeFalloff that depends on that x. Both draw on the inherited mRandom and mAspect, so points
 * gather toward the edges and leave a central ellipse empty.
 */
package com.alterel.xcamera.particle2;

public abstract class DriftParticle extends MovingSprite {
    public DriftParticle(int mWidth, int mHeight) {
        super(mWidth, mHeight);
    }

    protected void initPosition() {
        mX = randomSpeed();
        mY = edgeFalloff(mX);
    }

    /**
     * The result is used as an x coordinate. Level k is drawn with chance (k+1)/21, so outer bands
     * are likelier, and |x| lands in [k, k+1] times 0.167*mAspect. Example: sign 12 gives level 4,
     * and a draw of 0.5 gives 4.5 * 0.167 = 0.7515 * mAspect.
     */
    private float randomSpeed() {
        int sign = mRandom.nextInt(21);
        int level = 1;

        if (sign < 1) {
            level = 0;
        } else if (sign >= 1 && sign < 3) {
            level = 1;
        } else if (sign >= 3 && sign < 6) {
            level = 2;
        } else if (sign >= 6 && sign < 10) {
            level = 3;
        } else if (sign >= 10 && sign < 15) {
            level = 4;
        } else {
            level = 5;
        }

        float movSpeed = (mRandom.nextFloat() - 0.5f) * 2.0f;

        if (movSpeed > 0) {
            movSpeed = (level + movSpeed) * 0.167f * mAspect;
        } else {
            movSpeed = (-level + movSpeed) * 0.167f * mAspect;
        }

        return movSpeed;
    }

    private float edgeFalloff(float xPos) {
        float yPos;
        double rndError = 0;

        // Beyond 0.75*mAspect, y is uniform in [-1, 1). Nearer the centre, |y| is lifted to at
        // least 0.75*sqrt(1 - (|x|/(0.75*mAspect))^2), keeping the point outside that ellipse.
        // Example: x = 0 gives |y| in [0.75, 1).
        if (Math.abs(xPos) > 0.75f * mAspect) {
            yPos = (mRandom.nextFloat() - 0.5f) * 2.0f;
        } else {
            rndError = 0.75 * Math.sqrt(1.0 - Math.abs(xPos) / (double) (0.75f * mAspect)
                    * (Math.abs(xPos) / (double) (0.75f * mAspect)));
            yPos = (mRandom.nextFloat() - 0.5f) * 2.0f;

            if (yPos > 0) {
                yPos = (float)(rndError + (yPos * (1.0 - rndError)));
            } else {
                yPos = (float)(-rndError + (yPos * (1.0 - rndError)));
            }
        }

        return yPos;
    }
}
