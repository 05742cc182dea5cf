/*
 * Wraps a native Caffe network reached through a JNI handle and runs it on Android bitmaps. The
 * constructor allocates the handle and a fixed-size ARGB_8888 input bitmap, and loadModel
 * initializes the network and reads its input size. predictBitmap letterboxes the caller's image
 * into that input bitmap, possibly rotated 180 degrees, and passes it to native code. It then
 * crops a central band with the source's aspect ratio out of the same bitmap into a reused result
 * bitmap. Native resources are released in finalize.
 */
package cmcm.com.caffemodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class CmCmCaffe {

    static {
        try {
            System.loadLibrary("caffe-jni");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default network input size; the input bitmap is allocated at this size in the constructor,
     * and loadModel later overwrites these fields with the sizes reported by the network.
     */
    private int inputWidth = 128;
    private int inputHeight = 160;
    private Bitmap inputBitmap;
    private Bitmap resultBitmap;
    private Canvas resultCanvas;
    private Canvas inputCanvas;
    private Paint paint;

    private int channelCount = 4;
    /**
     * Zero means no native handle; hasHandle tests exactly this value.
     */
    private long nativeHandle = 0;
    private boolean initialized = false;
    private Timings timings = new Timings();

    public CmCmCaffe() {
        nativeHandle = new_handle();
        inputBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        inputCanvas = new Canvas(inputBitmap);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * 输入一幅图片，经模型处理后返回结果图像
     *
     * @param in  输入图像
     * @param recreate 是否重新创建结果图像
     *
     * @return 结果图像，处理失败时为null
     */
    public Bitmap predictBitmap(Bitmap in, boolean recreate, boolean rtl, int orientation) {
        // Yields null when in is null or the native call fails; on success it returns the shared
        // resultBitmap field, which the next call draws over.
        Bitmap resultBitmap = null;
        if(in!=null){
            long startTime = System.currentTimeMillis();

            long preStartTime = System.currentTimeMillis();
            drawInput(in, rtl, orientation);
            timings.preprocessTime = System.currentTimeMillis() - preStartTime;

            long preNetTime = System.currentTimeMillis();
            if(predictInput(inputBitmap)){
                // predictTime is only updated when prediction succeeds, so after a failure it
                // keeps the previous value.
                timings.predictTime = System.currentTimeMillis() - preNetTime;
                drawResult(in, inputBitmap, recreate);
                resultBitmap = this.resultBitmap;
            }
        }
        return resultBitmap;
    }
    private void drawResult(Bitmap src, Bitmap texture, boolean recreate) {
        // Example: a 640x480 source gives scaleX=106 and scaleY=80, and for a 128-wide texture
        // to=128*80/106=96. The crop then takes rows 32 to 128 of the 160-high texture into a
        // 128x96 result.
        int scaleX = (src.getWidth() / 6);
        int scaleY = (src.getHeight() / 6);
        // src:texture = scaleX/scaleY : to
        int textureWidth = texture.getWidth();
        int textureHeight = texture.getHeight();
        int base = textureWidth;
        int to = base * scaleY / scaleX;
        // The result bitmap and canvas are kept between calls unless recreate is set, so a change
        // in source aspect ratio needs recreate=true to change the result height.
        if(recreate || resultBitmap == null)
            resultBitmap = Bitmap.createBitmap(inputWidth, to, Bitmap.Config.ARGB_8888);
        if(recreate || resultCanvas == null)
            resultCanvas = new Canvas(resultBitmap);

        Rect from = new Rect(0, textureHeight/2 - to/2, textureWidth, textureHeight/2 + to/2);
        RectF to2 = new RectF(0, 0, (float) resultBitmap.getWidth(), (float) resultBitmap.getHeight());
        // Clearing first stops pixels from the previous frame showing through transparent parts of
        // the texture.
        resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        resultCanvas.drawBitmap(texture, from, to2, paint);
    }

    protected void drawInput(Bitmap in, boolean mirror, int rotation) {
        // Fits the source into the input bitmap while keeping its aspect ratio. Example: 640x480
        // gives s1=0.75 against s2=1.25, so h=96 and the image occupies rows 32 to 128 with
        // transparent bands above and below.
        float s1 = 1.f*in.getHeight() / in.getWidth();
        float s2 = 1.f*inputBitmap.getHeight() / inputBitmap.getWidth();
        Rect fromRect = new Rect(0, 0, in.getWidth(), in.getHeight());
        RectF toRect = new RectF(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
        if(s2 > s1){
            int h = (int) (s1 * inputBitmap.getWidth());
            toRect.top = (inputBitmap.getHeight() - h) / 2;
            toRect.bottom = toRect.top + h;
        }else if(s2 < s1) {
            int w = (int) (inputBitmap.getHeight() / s1);
            toRect.left = (inputBitmap.getWidth() - w) / 2;
            toRect.right = toRect.left + w;
        }

        inputCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The canvas keeps its matrix between calls, so the else branch must reset it; otherwise a
        // rotation from an earlier frame would persist.
        if ((mirror && (rotation == 90 || rotation == 180)) || (!mirror && (rotation == 0 || rotation == 90))) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180, inputWidth/2, inputHeight/2);
            inputCanvas.setMatrix(matrix);
        } else {
            inputCanvas.setMatrix(null);
        }
        if (in != null && !in.isRecycled()){
            inputCanvas.drawBitmap(in, fromRect, toRect, paint);
        }
    }

    // 模型处理（用caffe）
    private boolean predictInput(Bitmap in) {
        boolean ok = false;
        // Native prediction runs only when the bitmap matches the current inputWidth/inputHeight
        // and is ARGB_8888; otherwise false is returned without calling native code.
        if(in!=null && in.getHeight() == inputHeight && in.getWidth() == inputWidth
                && in.getConfig()== Bitmap.Config.ARGB_8888){
            ok = predictWidthBitmap(getHandle(), in);
            if(!ok) Log.e(CmCmCaffe.class.toString(), "native predictWidthBitmap failed");

        }
        return ok;
    }
    /**
     * 加载模型
     */
    public boolean loadModel(String param, String model) {
        // Without a handle, initialize is skipped and initialized keeps its previous value.
        if(hasHandle()){
            initialized = initialize(getHandle(), param, model);
        }
        if(initialized){
            // initialized is true here, so these calls query the native network instead of
            // returning 0.
            inputWidth = getInputWidth2();
            inputHeight = getInputHeight2();
        }
        return  initialized;
    }

    /**
     * 是否加载了模型
     */
    public boolean isLoaded() {
        return initialized;
    }

    /**
     * 输入图像的宽度
     */
    public int getInputWidth2() {
        return isLoaded() ? getInputWidth(getHandle()) : 0;
    }

    /**
     * 输入图像的高度
     */
    public int getInputHeight2() {
        return isLoaded() ? getInputHeight(getHandle()) : 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Zeroing the handle after freeing it makes a second pass skip free_handle.
        if(hasHandle()){
            free_handle(getHandle());
            nativeHandle = 0;
        }
    }

    private boolean hasHandle() {
        return getHandle() != 0;
    }

    protected long getHandle(){
        return nativeHandle;
    }

    /**
     * Durations are in milliseconds from System.currentTimeMillis; this class writes only
     * preprocessTime and predictTime.
     */
    public class Timings {
        public long predictTime = 0;
        public long preprocessTime = 0;
        public long stageTime3 = 0;
        public long stageTime4 = 0;
        public long stageTime5 = 0;
        public long stageTime6 = 0;
    }

    private native long new_handle();
    private native boolean initialize(long handle, final String model_root_strb, final String listFileName_strb);
    private native int getInputWidth(long handle);
    private native int getInputHeight(long handle);
    private native boolean predictWidthBitmap(long handle, Bitmap in);
    private native void free_handle(long handle);


}
