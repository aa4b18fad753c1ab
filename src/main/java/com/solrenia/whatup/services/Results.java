package com.solrenia.whatup.services;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Results {

    /**
     * Resolves a picked image URI to a file path through the MediaStore DATA column. Returns ""
     * when no row or column matches.
     */
    public static String processUriIntoFilepath(Activity activity, Uri imageUri) {
        String img_path = "";
        Cursor cursor;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        /* Check if it is a document uri */
        try {
            // Throws IllegalArgumentException for a non-document URI, and the catch below then
            // queries the URI directly. Document ids look like "image:42"; the part after the
            // colon is the MediaStore _ID. An id without a colon, as the downloads give, falls
            // back the same way.
            String docID = DocumentsContract.getDocumentId(imageUri);
            /* The ID is not the whole file path, nor is it all numeric, get only when needed. */
            String id = docID.split(":")[1];

            /* Look the image up by its id */
            String selection = MediaStore.Images.Media._ID + "=?";
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    filePathColumn,
                    selection,
                    new String[]{id},
                    null);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            cursor = activity.getContentResolver().query(imageUri, filePathColumn, null, null, null);
        }
        cursor.moveToFirst();
        /* Get the index */
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        // Guards against an empty result, where moveToFirst found no row.
        if (columnIndex > -1 && cursor.getCount()>0) {
            img_path = cursor.getString(columnIndex);
        }
        /* Release the cursor or die the leaks */
        cursor.close();
        return img_path;
    }

    /**
     * Decodes the image downsampled toward reqWidth by reqHeight, rotates it by EXIF and crops it
     * to a centred square. Returns null when neither the path nor the URI decodes.
     */
    public static Bitmap processBitmap(Activity activity, String img_path, Uri imageUri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        /* Attempt to Setup Bitmap range based on the MetaData */
        BitmapFactory.Options options = new BitmapFactory.Options();

        /* If set to true, the decoder will return null (no bitmap), but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels. */
        options.inJustDecodeBounds = true;

        /* Use this to scale the image according to the original density */
        options.inScaled = false;

        // This pass only fills in the dimensions; the returned bitmap is null.
        bitmap = BitmapFactory.decodeFile(img_path, options);

        /* Calculate inSampleSize */
        options.inSampleSize = Util.calculateInSampleSize(options, reqWidth, reqHeight);

        /* Decode bitmap with inSampleSize set */
        options.inJustDecodeBounds = false;

        /* Attempt to create the Bitmap so that we can crop it based on the picked range */
        bitmap = BitmapFactory.decodeFile(img_path, options);

        // Falls back to the URI when the path is empty or unreadable, reusing the same options and
        // so the same sample size.
        boolean fromUri = bitmap == null;
        if (fromUri) {
            try {
                InputStream input = activity.getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(input , null, options);
                input.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* Rotate according to the orientation */
        Matrix matrix = new Matrix();
        try {
            // EXIF is read from where the picture was decoded: the path, or the URI, which Android
            // reads EXIF from since N. An IOException there skips the rotation only.
            ExifInterface exif = null;
            if (!fromUri) {
                exif = new ExifInterface(img_path);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream input = activity.getContentResolver().openInputStream(imageUri);
                exif = new ExifInterface(input);
                input.close();
            }
            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            matrix.postRotate(Util.findRotation(orientation));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            // The square is centred on the longer side. For 400x300, x = 200 - 150 = 50, giving a
            // 300x300 crop.
            if (bitmap.getWidth() >= bitmap.getHeight()){
                bitmap = Bitmap.createBitmap( bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
            } else{
                bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
            }
        }
        return bitmap;
    }
}
