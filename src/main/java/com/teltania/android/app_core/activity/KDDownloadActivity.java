package com.teltania.android.app_core.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b.b.b.g;
import b.b.b.l;

import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.R;

import java.util.HashMap;
import java.util.Map;

public class KDDownloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kddownload);
        getSupportActionBar().s(true);

        ImageView imageView = (ImageView)findViewById(R.id.imageViewQR);
        imageView.setImageBitmap(createQrBitmap());

        TextView versionLabelView = (TextView)findViewById(R.id.textViewVersion);
        versionLabelView.setText(AppHelper.getVersionLabel());
    }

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
     * Encodes a fixed text into a 300x300 QR code with a UTF-8 charset hint. Any failure is logged
     * and returns null, which leaves the ImageView empty.
     */
    Bitmap createQrBitmap() {
        try {
            Map<g, Object> hints = new HashMap<g, Object>();
            hints.put(g.CHARACTER_SET, "UTF-8"); //设置字符转码格式

            b.b.b.x.b_2 matrix = new l().a("http://m.tourguide.example",
                    b.b.b.a_2.QR_CODE, 300, 300, hints);

            int height = matrix.h();
            int width = matrix.k();

            // Only black and white pixels are written, so RGB_565 is enough and uses half the
            // memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x=0; x<width; x++) {
                for (int y=0; y<height; y++) {
                    bitmap.setPixel(x,y, matrix.e(x,y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        }catch (Exception e) {
            Log.d("KDDownloadActivity", "error", e);
            return null;
        }
    }
}
