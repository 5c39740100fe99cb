/*
 * Shows a QR code for a fixed mobile web address together with the app's version label; the QR
 * bitmap is generated synchronously in onCreate with ZXing and set on the image view.
 */
package com.teltania.android.app_core.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.R;

import java.util.HashMap;
import java.util.Map;

public class KDDownloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kddownload);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = (ImageView)findViewById(R.id.imageViewQR);
        imageView.setImageBitmap(createQrBitmap());

        TextView versionLabelView = (TextView)findViewById(R.id.textViewVersion);
        versionLabelView.setText(AppHelper.getVersionLabel());
    }

    /**
     * The Up button finishes the screen, then the call still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Encodes the URL as a 300x300 QR matrix and copies it pixel by pixel into an RGB_565 bitmap,
     * black for set modules and white otherwise. Any encoding error is logged and null is
     * returned, which leaves the image view empty.
     */
    Bitmap createQrBitmap() {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); //设置字符转码格式

            BitMatrix matrix = new MultiFormatWriter().encode("http://m.tourguide.example",
                    BarcodeFormat.QR_CODE, 300, 300, hints);

            int height = matrix.getHeight();
            int width = matrix.getWidth();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x=0; x<width; x++) {
                for (int y=0; y<height; y++) {
                    bitmap.setPixel(x,y, matrix.get(x,y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        }catch (Exception e) {
            Log.d("KDDownloadActivity", "error", e);
            return null;
        }
    }
}
