package dsp.graph.components;

class BandFilterBase {
     
    // Transfer function coeffs
    public double b[] = new double[3];
    public double a[] = new double[3];

    /**
     * Holds PI*PI, which is the value the design below squares against.
     */
    static final double pi2 = Math.PI * Math.PI;

    public BandFilterBase( double centerHz, double bandwidth, double gain, double fs )
    {
        set(centerHz, bandwidth, gain, fs);
    }

    // Band properties:
    //    Center frequency Hz
    //    Bandwidth
    //    Gain in dB
    public void set( double centerHz, double bandwidth, double gain, double fs)
    {
        // Calculate G0/G etc
        double G0 = 0; // Zero gain outside the band
        // Linear peak gain, 10^(gain/20).
        double G = Math.pow(10, gain / 20);
        // The band-edge gain is three quarters of the peak in dB. For 12 dB, G is about 3.98 and
        // this is 9 dB, about 2.82.
        double G1 = Math.pow(10,  3 * gain / 80);

        // Normalise the centre frequency
        double w0 = 2 * Math.PI * centerHz / fs;
        // Bandwidth is passed through unchanged and used as radians.
        double Dw = bandwidth;

        set(G0, G, G1, w0, Dw);
    }

    public float process( float x, float x1, float x2, float y1, float y2 ) {
        return (float)(
                  b[0] * x
                + b[1] * x1
                + b[2] * x2
                + (0 - a[1] * y1 - a[2] * y2)
        );
    }

    // Biquadratic filter design - digital version of an analog filter
    public void set(
        double G0, // Nominal gain in-band
        double G,  // gain at w0
        double GB, // gainband : gain at edges of band
        double w0, // centre frequency in radians: 2pi*centerHz/sampleRate
        double Dw) { // Bandwidth in radians
        double GG = G * G;
        double GBGB = GB * GB;
        double w0w0 = w0 * w0;

        // Gain must be nonzero. At 0 dB, G and GB are both 1, F is 0, and the divisions by F yield
        // non-finite coefficients.
        double F = Math.abs(GG - GBGB);
        double G00 = Math.abs(GG - G0*G0);
        double F00 = Math.abs(GBGB - G0*G0);
        double num = G0*G0*sq( w0w0 - pi2) + GG*F00*pi2*Dw*Dw/F;
        double den =            sq( w0w0 - pi2) +          F00*pi2*Dw*Dw/F;
        double G1 = Math.sqrt(num / den);
        double G01 = Math.abs(GG - G0*G1);
        double G11 = Math.abs(GG - G1*G1);
        double F01 = Math.abs(GBGB - G0*G1);
        double F11 = Math.abs(GBGB - G1*G1);
        double W2 = Math.sqrt(G11 / G00) * sq( Math.tan(w0 / 2) ) ;
        double DW = (1 + Math.sqrt( F00 / F11 ) * W2) * Math.tan(Dw / 2);
        double C = F11 * DW * DW - 2 * W2 * (F01 - Math.sqrt(F00*F11));
        double D1 = 2 * W2 * (G01 - Math.sqrt(G00 * G11));
        double A = Math.sqrt((C + D1) / F);
        double B = Math.sqrt((GG*C + GBGB*D1) / F);

        // Assemble the coeffs
        double divider = ( 1 + W2 + A ) ;
        b[ 0 ] = ( G1 + G0 * W2 + B ) / divider;
        b[ 1 ] = -2 * ( G1 - G0 * W2 ) / divider;
        b[ 2 ] = ( G1 - B + G0 * W2 ) / divider;
        a[ 0 ] = 1;
        a[ 1 ] = -2 * (1 - W2) / divider;
        a[ 2 ] = ( 1 + W2 - A ) / divider;
    }

    private final double sq(double d)
    {
        return d*d;
    }
}
