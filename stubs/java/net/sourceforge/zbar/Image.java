// Stand-in for ZBar (net.sourceforge.zbar) Image: a frame for ImageScanner. Formats: "Y800"/"GREY" (8-bit
// luminance bytes, e.g. the Y plane at the start of an NV21 camera frame) and "RGB4" (ARGB ints, one a
// pixel); convert("Y800") turns an RGB4 image into luminance.
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] bytes;
    private int[] ints;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.bytes = data;
        this.ints = null;
    }

    public void setData(int[] data) {
        this.ints = data;
        this.bytes = null;
    }

    /**
     * Only "Y800" and "GREY" are accepted as targets here; ZBar converts to other formats through
     * its native library.
     */
    public Image convert(String format) {
        if (!isLuminance(format)) {
            throw new UnsupportedOperationException("cannot convert to " + format);
        }
        Image image = new Image(width, height, format);
        image.setData(luminance());
        return image;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /** The 8-bit luminance of each pixel, row by row. */
    byte[] luminance() {
        if (isLuminance(format) && bytes != null) {
            return bytes;
        }
        if ("RGB4".equals(format) && ints != null) {
            byte[] luminance = new byte[width * height];
            for (int i = 0; i < luminance.length; i++) {
                int pixel = ints[i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                luminance[i] = (byte) ((r + 2 * g + b) / 4);
            }
            return luminance;
        }
        throw new UnsupportedOperationException("unsupported image format " + format);
    }

    private static boolean isLuminance(String format) {
        return "Y800".equals(format) || "GREY".equals(format);
    }
}
