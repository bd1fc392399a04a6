// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a short text drawn in the chart's bottom-right corner.
package com.github.mikephil.charting.components;

/**
 * Text starts empty here, where MPAndroidChart starts it as "Description Label".
 */
public class Description extends ComponentBase {
    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
