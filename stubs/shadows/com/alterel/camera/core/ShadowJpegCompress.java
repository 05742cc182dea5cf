// A stand-in for the app's native JpegCompress (core-lib) under Robolectric: it loads no library
// and encodes the bitmap's pixels as a real JPEG (javax.imageio) into the given descriptor.
package com.alterel.camera.core;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(value = JpegCompress.class, isInAndroidSdk = false)
public class ShadowJpegCompress {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean compress(Bitmap pic, int quality, FileDescriptor fd) {
        if (pic == null || pic.isRecycled() || fd == null || !fd.valid()) {
            return false;
        }
        int width = pic.getWidth();
        int height = pic.getHeight();
        int[] pixels = new int[width * height];
        pic.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            return false;
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
        // The descriptor stays open: the caller closes its own file.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new FileOutputStream(fd))) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }
}
