package app.chart.marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;

import d.g.a.a.c.f_2;
import d.g.a.a.f.c_2;
import d.g.a.a.j.e_2;
import d.g.a.a.j.i_2;

import money.com.cwinvoice.R;

/**
 * Custom implementation of the MarkerView.
 */
public class ContentMarkerView extends f_2 {

    public TextView contentText;
    public RefreshListener refreshListener;

    public ContentMarkerView(Context context, int layoutResource_) {
        super(context, layoutResource_);

        contentText = findViewById(R.id.tvContent);
    }

    // Updates the content text for the given entry, or lets the listener do it.
    @Override
    public void a(Entry e, c_2 highlight) {
        // When a listener is set it alone fills the text, and the default formatting below is
        // skipped; super.a still runs in every branch.
        if (refreshListener != null) {
            refreshListener.onRefreshContent(contentText, e);
        }
        else if(e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Candle entries take their value from ce.g() instead of the generic e.c() used below.
            contentText.setText("" +  i_2.h(ce.g(), 0, true));
        }
        else {
            contentText.setText("" + i_2.h(e.c(), 0, true));
        }
        super.a(e, highlight);
    }

    @Override
    public e_2 getOffset() {
        // Shifts left by half the width and up by the full height. A 200x80 view gives (-100,
        // -80).
        int width = getWidth() / 2;
        return new e_2(-(width), -getHeight());
    }

    public void setOnRefreshContentListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public interface RefreshListener {
        void onRefreshContent(TextView tv, Entry e);
    }
}
