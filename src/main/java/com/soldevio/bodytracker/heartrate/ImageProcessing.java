package com.soldevio.bodytracker.heartrate;

/**
 * Red level of camera preview frames for the pulse measurement.
 */
public abstract class ImageProcessing {

    /**
     * Average red value (0-255) over all pixels of an NV21 (YUV420SP) frame: height rows of width
     * Y bytes, then height / 2 rows of interleaved V and U bytes, one pair per two pixels.
     * Each pixel's red is the integer BT.601 conversion R = (1192 * (Y - 16) + 1634 * (V - 128)) >> 10,
     * clamped to 0..255, so a frame with Y 214 and V 128 everywhere gives 230.
     */
    public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int height, int width) {
        int frameSize = width * height;
        long sum = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max((0xff & yuv420sp[yp]) - 16, 0);
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp]) - 128;
                    uvp += 2;
                }
                int r = Math.min(Math.max(1192 * y + 1634 * v, 0), 262143);
                sum += r >> 10;
            }
        }
        return (int) (sum / frameSize);
    }
}
