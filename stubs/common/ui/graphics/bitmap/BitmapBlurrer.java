package common.ui.graphics.bitmap;

import android.graphics.Bitmap;

/**
 * Stand-in for the common library's blur: a box blur, run across the rows and then down the
 * columns, with the edge pixels repeated past the borders.
 */
public class BitmapBlurrer {

    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] rows = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            blurLine(pixels, rows, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            blurLine(rows, pixels, x, width, height, radius);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Averages each channel over a sliding window of 2 * radius + 1 pixels along one line.
    private static void blurLine(int[] in, int[] out, int start, int step, int count, int radius) {
        int[] sums = new int[4];
        for (int i = -radius; i <= radius; i++) {
            add(sums, in[start + clamp(i, count) * step], 1);
        }
        int size = 2 * radius + 1;
        for (int i = 0; i < count; i++) {
            out[start + i * step] = (sums[0] / size) << 24 | (sums[1] / size) << 16
                    | (sums[2] / size) << 8 | sums[3] / size;
            add(sums, in[start + clamp(i - radius, count) * step], -1);
            add(sums, in[start + clamp(i + radius + 1, count) * step], 1);
        }
    }

    private static void add(int[] sums, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            sums[c] += sign * (color >>> (24 - 8 * c) & 0xFF);
        }
    }

    private static int clamp(int i, int count) {
        return Math.max(0, Math.min(count - 1, i));
    }
}
