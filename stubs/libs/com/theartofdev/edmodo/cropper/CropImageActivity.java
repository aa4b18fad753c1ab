// Stand-in for the Android Image Cropper's crop screen: shows the picture and, on "Crop", saves its centred square to the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Crop");

        try {
            InputStream input = getContentResolver().openInputStream(getIntent().getData());
            picture = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(picture);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        layout.addView(crop);

        setContentView(layout);
    }

    // A picture that could not be read, or written back, ends the screen without a result.
    private void crop() {
        if (picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Unlike the library, where the user drags the crop window, the crop is fixed to the
        // centred square, e.g. a 400x300 picture gives the 300x300 square starting at x 50, y 0.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        try {
            File file = File.createTempFile("cropped", ".png", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
