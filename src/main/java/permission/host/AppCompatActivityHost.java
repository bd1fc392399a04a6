package permission.host;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import b.b.k.c_2;
import b.i.e.b_2;

/**
 * Permission host for a c_2 activity. Rationale dialogs go through the androidx FragmentManager
 * that getFragmentManager returns.
 */
public class AppCompatActivityHost extends SupportFragmentManagerHost<c_2> {
    public AppCompatActivityHost(c_2 host) {
        super(host);
    }

    @Override
    public void requestPermissions2(int requestCode, String... permissions) {
        b_2.o(getHost(), permissions, requestCode);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return b_2.p(getHost(), permission);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().w();
    }
}
