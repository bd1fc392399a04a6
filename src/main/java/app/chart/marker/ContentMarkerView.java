package app.chart.marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import money.com.cwinvoice.R;

/**
 * Custom implementation of the MarkerView.
 */
public class ContentMarkerView extends MarkerView {

    public TextView contentText;
    public RefreshListener refreshListener;

    public ContentMarkerView(Context context, int layoutResource_) {
        super(context, layoutResource_);

        contentText = findViewById(R.id.tvContent);
    }

    // Updates the content text for the given entry, or lets the listener do it.
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // When a listener is set it alone fills the text, and the default formatting below is
        // skipped; super.refreshContent still runs in every branch.
        if (refreshListener != null) {
            refreshListener.onRefreshContent(contentText, e);
        }
        else if(e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Candle entries take their value from ce.getHigh() instead of the generic e.getY() used below.
            contentText.setText("" +  Utils.formatNumber(ce.getHigh(), 0, true));
        }
        else {
            contentText.setText("" + Utils.formatNumber(e.getY(), 0, true));
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height. A 200x80 view gives (-100,
        // -80).
        int width = getWidth() / 2;
        return new MPPointF(-(width), -getHeight());
    }

    public void setOnRefreshContentListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public interface RefreshListener {
        void onRefreshContent(TextView tv, Entry e);
    }
}
