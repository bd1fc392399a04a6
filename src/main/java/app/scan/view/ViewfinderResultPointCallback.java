/*
 * Passes each possible result point reported during decoding to the viewfinder view. DecodeThread
 * supplies it as a decode hint, so it is called on the decode thread.
 */
package app.scan.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import money.com.cwinvoice.lib.zxing.view.ViewfinderView;

public final class ViewfinderResultPointCallback implements ResultPointCallback {
    public final ViewfinderView viewfinderView;

    public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
