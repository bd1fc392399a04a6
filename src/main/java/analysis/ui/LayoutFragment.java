/*
 * Fragment that only inflates R.layout.fragment_layout; onCreate calls getArguments() without
 * keeping the result, and initViews has no body.
 */
package analysis.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base.BaseFragment;

import money.com.cwinvoice.R;

public class LayoutFragment extends BaseFragment {

    public static String TAG = LayoutFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_layout, container, false);
    }

    @Override
    public void initViews() {

    }
}
