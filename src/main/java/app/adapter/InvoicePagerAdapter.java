/*
 * Serves a fixed list of fragments to a ViewPager by index and returns null from saveState, so the
 * base class has no saved page state to restore.
 */
package app.adapter;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class InvoicePagerAdapter extends FragmentStatePagerAdapter {
    public List<Fragment> fragments;
    /**
     * Kept alongside the manager given to the base class.
     */
    public FragmentManager fm;

    public InvoicePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
