/*
 * Gives a view pager its three registration step pages. It records each page fragment in the
 * activity's fragments map by position, so other code, such as the code autofill, can reach the
 * fragment that is on screen.
 */
package kz.prirodor.messenger.ui.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import kz.prirodor.messenger.ui.fragments.RegistrationStepFragment;

class RegistrationPagerAdapter extends FragmentPagerAdapter {
    final RegistrationActivity activity;

    public RegistrationPagerAdapter(RegistrationActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet. The
        // new step is stored by position before it is returned.
        RegistrationStepFragment fragment = RegistrationStepFragment.newInstance(position);
        activity.fragments.put(position, fragment);
        return fragment;
    }
    /**
     * Also records the fragments that the manager restores after a re-creation, for which
     * getItem is not called.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        activity.fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public int getCount() {
        // The count is fixed, so valid positions are 0, 1 and 2.
        return 3;
    }
}
