// A stand-in for the native GPUImageNativeLibrary under Robolectric: it loads no library and
// gives no key, so XorInputStream keeps its built-in key.
package jp.co.cyberagent.android.gpuimage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GPUImageNativeLibrary.class, isInAndroidSdk = false)
public class ShadowGPUImageNativeLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String readData() {
        return null;
    }
}
