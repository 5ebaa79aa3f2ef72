/*
 * Holds a window choice numbered 0 to 3 and an integer log2.
 */
package dsp.math;

/**
 * Helpers for the fast Fourier transform.
 */
public final class FFT {

    private FFT() {
    }

    /** The window applied to a block before the transform. */
    public enum FftWindow {
        none(0), hanning(1), hamming(2), nuttall(3);

        private final int value;

        FftWindow(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }

        /**
         * minValue and maxValue give the inclusive range 0 to 3 for checking a stored int.
         */
        public static int minValue() {
            return none.value;
        }

        public static int maxValue() {
            return nuttall.value;
        }
    }

    /** floor(log2(n)) for n of at least 1: 4410 gives 12, so 1 << 12 = 4096 fits in it. */
    public static int log2Rounded(int n) {
        // A power of two gives its exact exponent, so 4096 gives 12; n of 0 gives -1.
        return 31 - Integer.numberOfLeadingZeros(n);
    }
}
