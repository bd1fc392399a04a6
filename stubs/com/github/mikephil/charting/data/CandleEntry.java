// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a candle (high/low shadow, open/close); its y is the middle of the shadow.
package com.github.mikephil.charting.data;

/**
 * The fields are final here, with no setters or range getters, which MPAndroidChart's CandleEntry
 * has.
 */
public class CandleEntry extends Entry {
    private final float shadowHigh, shadowLow, open, close;

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
        this.shadowHigh = shadowH;
        this.shadowLow = shadowL;
        this.open = open;
        this.close = close;
    }

    public float getHigh() {
        return shadowHigh;
    }

    public float getLow() {
        return shadowLow;
    }

    public float getOpen() {
        return open;
    }

    public float getClose() {
        return close;
    }
}
