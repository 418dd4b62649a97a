/*
 * Draws the order's UPI text as a square QR code on screen. If encoding fails, it reports the
 * error and closes the screen.
 */
package com.solmetia.payment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solmetia.R;

/**
 * Shows the order's UPI link, given under PaymentLauncher.EXTRA_DATA, as a QR code to scan with any
 * UPI app. Closing it returns to PaymentManager, which then checks the order's status.
 */
public class MobRobQRActivity extends AppCompatActivity {
    /**
     * The side length in pixels of both the encoded matrix and the bitmap.
     */
    private static final int SIZE = 512;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobrob_qr);
        try {
            // A value that cannot be encoded raises WriterException or IllegalArgumentException;
            // the catch below handles both.
            BitMatrix matrix = new QRCodeWriter().encode(
                    getIntent().getStringExtra(PaymentLauncher.EXTRA_DATA), BarcodeFormat.QR_CODE, SIZE, SIZE);
            // RGB_565 uses 2 bytes per pixel and no alpha, so a 512 by 512 bitmap takes 524,288
            // bytes.
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.RGB_565);
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.qr_image)).setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Closing here returns the user to the previous screen instead of showing an empty QR
            // view.
            finish();
        }
    }
}
