package kz.prirodor.messenger.ui.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import kz.prirodor.messenger.ui.fragments.RegistrationStepFragment;

class RegistrationPagerAdapter extends FragmentPagerAdapter {
    final RegistrationActivity activity;

    public RegistrationPagerAdapter(RegistrationActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }
    @Override
    public Fragment getItem(int position) {
        RegistrationStepFragment fragment = RegistrationStepFragment.newInstance(position);
        activity.fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public int getCount() {
        return 4;
    }
}
