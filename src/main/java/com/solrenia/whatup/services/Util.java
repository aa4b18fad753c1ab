package com.solrenia.whatup.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, time and bitmap helpers. The server's times are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
 * strings; the event form's texts are "dd MMM yyyy" dates and "h:mm AM" times in local time.
 */
public class Util {

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Server time to {date text, time text} in local time, as the event form's pickers write them,
     * e.g. {"05 Mar 2017", "6:30 PM"}. Unreadable input gives two empty texts.
     */
    public static String[] utcToDateAndTime(String utc, Context ctx) {
        try {
            Date date = serverFormat().parse(utc);
            return new String[]{
                    new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date),
                    new SimpleDateFormat("h:mm a", Locale.US).format(date)
            };
        } catch (ParseException e) {
            e.printStackTrace();
            return new String[]{"", ""};
        }
    }

    /**
     * The event form's local date and time texts to a server time. Unreadable input gives "".
     */
    public static String dateAndTwelveHourToUtc(String date, String time, Context ctx) {
        try {
            Date local = new SimpleDateFormat("d MMM yyyy h:mm aa", Locale.US).parse(date + " " + time);
            return serverFormat().format(local);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String calendarDateToUtc(Date date) {
        return serverFormat().format(date);
    }

    /**
     * Server time to the local clock time, e.g. "6:30 PM". Unreadable input gives "".
     */
    public static String utcToHourMinutes(String utc) {
        try {
            return new SimpleDateFormat("h:mm a", Locale.US).format(serverFormat().parse(utc));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Server start and end times to a local range in the configured locale, e.g.
     * "March 5, 6:30 PM - 10:00 PM"; the end repeats the date when it falls on another day.
     * Unreadable input gives "".
     */
    public static String utcToDisplayTime(Context ctx, String startUtc, String endUtc) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        try {
            Date start = serverFormat().parse(startUtc);
            Date end = serverFormat().parse(endUtc);
            SimpleDateFormat dateTime = new SimpleDateFormat("MMMM d, h:mm a", locale);
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String endText = day.format(start).equals(day.format(end))
                    ? new SimpleDateFormat("h:mm a", locale).format(end)
                    : dateTime.format(end);
            return dateTime.format(start) + " - " + endText;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Month 0-11 to its English short name, "Jan" to "Dec".
     */
    public static String getMonthString(int month) {
        return new DateFormatSymbols(Locale.US).getShortMonths()[month];
    }

    /**
     * English short month name to 0-11; -1 for any other text.
     */
    public static int getMonthInteger(String monthName) {
        return Arrays.asList(new DateFormatSymbols(Locale.US).getShortMonths()).indexOf(monthName);
    }

    /**
     * 24-hour clock values to "h:mm AM" / "h:mm PM", e.g. 0:05 gives "12:05 AM" and 13:30 "1:30 PM".
     */
    public static String twentyFourToTwelve(int hourOfDay, int minute) {
        int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        return String.format(Locale.US, "%d:%02d %s", hour, minute, hourOfDay < 12 ? "AM" : "PM");
    }

    /**
     * Writes the bitmap to a new temporary JPEG file for upload and returns it; null for a null
     * bitmap or when writing fails. The picture at path, where it came from, is left untouched.
     */
    public static File bitmapToFile(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            return writeJpeg(File.createTempFile("upload", ".jpg"), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as bitmapToFile.
     */
    public static File phoneBitmapToFile(String path, Bitmap bitmap) {
        return bitmapToFile(path, bitmap);
    }

    /**
     * Writes a downloaded bitmap as JPEG to fileName in the app's cache dir and returns the file;
     * null for a null bitmap or when writing fails.
     */
    public static File downloadedBitmapToFile(String fileName, Bitmap bitmap, Context ctx) {
        if (bitmap == null) {
            return null;
        }
        try {
            return writeJpeg(new File(ctx.getCacheDir(), fileName), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File writeJpeg(File file, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /**
     * The centred square of the bitmap cut to a circle of the given radius. A radius that is not
     * positive (a view not laid out yet) takes half the bitmap's shorter side. Null stays null.
     */
    public static Bitmap circle(Bitmap src, Context ctx, int radius) {
        if (src == null) {
            return null;
        }
        int side = Math.min(src.getWidth(), src.getHeight());
        if (radius <= 0) {
            radius = Math.max(side / 2, 1);
        }
        int left = (src.getWidth() - side) / 2;
        int top = (src.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, radius * 2, radius * 2), paint);
        return output;
    }

    /**
     * The centred square of a downloaded event picture, the shape the app uploads; the rounded
     * corners of the event cards are drawn by the views over it.
     */
    public static Bitmap getCroppedBitmap(Bitmap src, Context ctx) {
        int side = Math.min(src.getWidth(), src.getHeight());
        return Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
    }

    /**
     * The largest power of two that, as a sample size, keeps both sides of the decoded picture
     * at least as large as requested; 1 for a picture already within the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * An EXIF orientation value to the clockwise rotation, in degrees, that sets the picture
     * upright.
     */
    public static float findRotation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The status text colour warms with its ups: grey with none, then orange, deep orange and
     * red from 6 ups.
     */
    public static int getStatusColor(int ups) {
        if (ups <= 0) {
            return Color.GRAY;
        } else if (ups <= 2) {
            return Color.rgb(255, 152, 0);
        } else if (ups <= 5) {
            return Color.rgb(255, 87, 34);
        } else {
            return Color.rgb(229, 57, 53);
        }
    }
}
