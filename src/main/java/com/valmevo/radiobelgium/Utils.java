package com.valmevo.radiobelgium;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.Scanner;

public class Utils {

    /**
     * Lower-cases the text and upper-cases the first letter of each whitespace-separated word, so
     * "THE BAND" becomes "The Band". Null stays null.
     */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                builder.append(c);
            } else {
                builder.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
                startOfWord = false;
            }
        }
        return builder.toString();
    }

    /**
     * Posts the runnable to the main looper, also when already called on the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Reads the whole stream as UTF-8. An empty stream gives an empty string.
     */
    public static String convertStreamToString(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Returns a square white bitmap with the source centred in it. The padding is a fraction of
     * the source's larger side added on each side, so 0.3 on a 100 px logo gives a 160 px square.
     */
    public static Bitmap createSquaredBitmap(Bitmap source, float padding) {
        int largestSide = Math.max(source.getWidth(), source.getHeight());
        int size = largestSide + 2 * Math.round(largestSide * padding);
        Bitmap squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squared);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, null);
        return squared;
    }

    /**
     * Converts pixels to density-independent pixels using the system display metrics.
     */
    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
