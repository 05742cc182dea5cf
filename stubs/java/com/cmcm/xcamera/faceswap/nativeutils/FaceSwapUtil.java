// Stand-in for the native face-swap library (com.cmcm.xcamera.faceswap.nativeutils.FaceSwapUtil):
// a plain swap done with org.openpnp:opencv on the Mats the caller gives. The source picture is
// fitted onto the destination face by the similarity transform between the two landmark sets and
// pasted inside the hull of the destination landmarks, with an edge feathered by swapLevel.
// Landmarks are x,y pairs in pixels of their own picture; no extra result Mats are returned.
package com.cmcm.xcamera.faceswap.nativeutils;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class FaceSwapUtil {

    /**
     * A Mat made from an address frees that native Mat when it is collected, and so would the
     * caller's own Mat: the wrappers are kept so that only the caller's Mats free them.
     */
    private static final List<Mat> wrappers = new ArrayList<>();

    private static synchronized Mat wrap(long address) {
        Mat mat = new Mat(address);
        wrappers.add(mat);
        return mat;
    }

    /**
     * Pastes the face of srcImg into dstImg in place.
     */
    public static long[] swapFace(long dstImg, long dstFaceRect, float[] dstLandmarks, int dstCount,
                                  long srcImg, long srcFaceRect, float[] srcLandmarks, int srcCount, int swapLevel) {
        Mat dst = wrap(dstImg);
        swap(dst, dstLandmarks, dstCount, wrap(srcImg), srcLandmarks, srcCount, swapLevel).copyTo(dst);
        return new long[0];
    }

    /**
     * Writes dstImg with the face of srcImg pasted in into outImg; dstImg is left as it is.
     */
    public static long[] delaunaySwapFace(long dstImg, long dstFaceRect, float[] dstLandmarks, int dstCount,
                                          long srcImg, long srcFaceRect, float[] srcLandmarks, int srcCount,
                                          long outImg, int swapLevel) {
        swap(wrap(dstImg), dstLandmarks, dstCount, wrap(srcImg), srcLandmarks, srcCount, swapLevel)
                .copyTo(wrap(outImg));
        return new long[0];
    }

    private static Mat swap(Mat dst, float[] dstLandmarks, int dstCount, Mat src, float[] srcLandmarks, int srcCount,
                            int swapLevel) {
        int count = Math.min(dstCount, srcCount);
        Mat result = dst.clone();
        if (count < 3 || src.type() != dst.type()) {
            return result;
        }
        Mat transform = Calib3d.estimateAffinePartial2D(points(srcLandmarks, count), points(dstLandmarks, count));
        if (transform.empty()) {
            return result;
        }
        Mat warped = new Mat();
        Imgproc.warpAffine(src, warped, transform, dst.size());

        Point[] dstPoints = points(dstLandmarks, count).toArray();
        MatOfPoint outline = new MatOfPoint();
        outline.fromArray(toInt(dstPoints));
        MatOfInt hullIndices = new MatOfInt();
        Imgproc.convexHull(outline, hullIndices);
        int[] indices = hullIndices.toArray();
        Point[] hull = new Point[indices.length];
        for (int i = 0; i < indices.length; i++) {
            hull[i] = dstPoints[indices[i]];
        }
        Mat mask = Mat.zeros(dst.size(), CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, new MatOfPoint(toInt(hull)), new Scalar(255));
        int feather = 4 * Math.max(1, swapLevel) + 1;
        Imgproc.GaussianBlur(mask, mask, new Size(feather, feather), 0);

        int channels = dst.channels();
        byte[] out = new byte[(int) dst.total() * channels];
        byte[] face = new byte[out.length];
        byte[] alpha = new byte[(int) dst.total()];
        result.get(0, 0, out);
        warped.get(0, 0, face);
        mask.get(0, 0, alpha);
        for (int i = 0; i < alpha.length; i++) {
            int a = alpha[i] & 0xff;
            for (int c = 0; c < channels; c++) {
                int o = i * channels + c;
                out[o] = (byte) (((out[o] & 0xff) * (255 - a) + (face[o] & 0xff) * a) / 255);
            }
        }
        result.put(0, 0, out);
        return result;
    }

    private static MatOfPoint2f points(float[] landmarks, int count) {
        Point[] points = new Point[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Point(landmarks[2 * i], landmarks[2 * i + 1]);
        }
        return new MatOfPoint2f(points);
    }

    private static Point[] toInt(Point[] points) {
        Point[] rounded = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            rounded[i] = new Point(Math.round(points[i].x), Math.round(points[i].y));
        }
        return rounded;
    }
}
