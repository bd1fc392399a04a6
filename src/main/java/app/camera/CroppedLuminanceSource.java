package app.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * 裁剪 byte 矩阵
 */
public final class CroppedLuminanceSource extends LuminanceSource {
    public final byte[] data;
    public final int dataWidth;
    public final int dataHeight;
    /** x 偏移量 */
    public final int left;
    /** y 偏移量 */
    public final int top;

    /**
     *
     * @param data 图像数据
     * @param dataWidth 图像宽度
     * @param dataHeight 图像高度
     * @param left // x 偏移量
     * @param top  // y 偏移量
     * @param width // 裁剪宽
     * @param height // 裁剪高
     */
    public CroppedLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        // Rejects a crop whose right or bottom edge runs past the image. For example, left 100
        // plus width 600 is more than dataWidth 640, so it throws.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // If the caller asks for the entire underlying image, save the copy and give them the
        // original data.
        if (dataWidth == width && dataHeight == height) {
            // A full-size request returns the caller's own array rather than a copy, so writes to
            // the result change data.
            return data;
        }
        int area = width * height;
        byte[] matrix = new byte[area];
        // This is the index of the crop's top-left byte in the row-major buffer. For example, top
        // 2, left 5 and dataWidth 640 give 1285.
        int inputOffset = top * dataWidth + left;

        // If the width matches the full width of the underlying data, perform a single copy.
        if (dataWidth == width) {
            // When the crop is full width, its rows sit next to each other in the buffer, so one
            // copy of width*height bytes is enough.
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = data;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            // Moves ahead one full source row, not one crop row.
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // The caller's buffer is reused only when it can hold a whole crop row.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Crop row y maps to source row y + top.
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    public Bitmap renderCroppedBitmap() {
        int width = getWidth();
        int height = getHeight();

        int[] pixels = new int[width * height];
        byte[] yuv = data;
        int inputOffset = top * dataWidth + left;

        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                int index = outputOffset + x;
                // 65793 is 0x010101, so the byte is repeated into red, green and blue. -16777216
                // is 0xFF000000, which makes the pixel opaque. For example, 0x80 becomes
                // 0xFF808080.
                pixels[index] = ((yuv[x + inputOffset] & 0xff) * 65793) | -16777216;
            }
            inputOffset += dataWidth;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
