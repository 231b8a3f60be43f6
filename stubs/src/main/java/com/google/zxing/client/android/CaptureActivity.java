// Stand-in for the barcode scanner app's capture screen (com.google.zxing.client.android.CaptureActivity),
// which no registry serves, and for the camera behind it (a device). The picture the camera sees is
// the image file named by the "camera_image" setting (musiclink.properties, read by DebugConfig);
// zxing core decodes the QR code in it. Its text comes back under "qr_code_info" with RESULT_OK; no
// picture or no code gives RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import app.permission.DebugConfig;
import app.permission.Logger;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(DebugConfig.getCameraImage());
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("qr_code_info", text));
        }
        finish();
    }

    /** The text of the QR code in the picture at {@code path}, or null. */
    private static String decode(String path) {
        Bitmap picture = null;
        if (!TextUtils.isEmpty(path)) {
            try (InputStream in = new FileInputStream(path)) {
                picture = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Logger.e(TAG, "decode: " + e);
            }
        }
        if (picture == null) {
            Logger.e(TAG, "no picture at " + path);
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        // The camera sees the picture on a white page, so transparent parts read as light.
        Bitmap seen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas page = new Canvas(seen);
        page.drawColor(Color.WHITE);
        page.drawBitmap(picture, 0, 0, null);
        int[] pixels = new int[width * height];
        seen.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            Logger.e(TAG, "no QR code in " + path);
            return null;
        }
    }
}
