// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur: the blur done in Java, three passes of a
// separable box blur (close to a Gaussian of the given radius).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * rs and e are ignored, so no element is refused, whereas the library accepts only U8 and
     * U8_4.
     */
    public static ScriptIntrinsicBlur create(final RenderScript rs, final Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(final float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(final Allocation input) {
        this.input = input;
    }

    public void forEach(final Allocation output) {
        final int w = input.width;
        final int h = input.height;
        // Unlike the library's Gaussian kernel, the box half-width here is round(radius/3), at
        // least 1: a radius of 5 gives 2, so boxes are 5 pixels wide.
        final int r = Math.max(1, Math.round(radius / 3));
        int[] a = input.pixels.clone();
        int[] b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(a, b, w, h, r, 1, w);
            boxBlur(b, a, h, w, r, w, 1);
        }
        System.arraycopy(a, 0, output.pixels, 0, Math.min(a.length, output.pixels.length));
    }

    /** Blurs each line (length n, count lines, stride step inside a line, lineStep between lines). */
    private static void boxBlur(final int[] src, final int[] dst, final int n, final int lines, final int r,
                                final int step, final int lineStep) {
        final int size = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            final int base = line * lineStep;
            final int[] sum = new int[4];
            for (int k = -r; k <= r; k++) {
                add(sum, src[base + clamp(k, n) * step], 1);
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = ((sum[0] / size) << 24) | ((sum[1] / size) << 16) | ((sum[2] / size) << 8)
                        | (sum[3] / size);
                add(sum, src[base + clamp(i + r + 1, n) * step], 1);
                add(sum, src[base + clamp(i - r, n) * step], -1);
            }
        }
    }

    private static int clamp(final int i, final int n) {
        return i < 0 ? 0 : i >= n ? n - 1 : i;
    }

    private static void add(final int[] sum, final int pixel, final int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xff);
        sum[2] += sign * ((pixel >> 8) & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }

    public void destroy() {
    }
}
