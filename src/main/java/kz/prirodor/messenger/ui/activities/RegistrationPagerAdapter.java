package kz.prirodor.messenger.ui.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.ag;
import android.support.v4.app.ar;

import kz.prirodor.messenger.ui.fragments.RegistrationStepFragment;

class RegistrationPagerAdapter extends ar {
    final RegistrationActivity activity;

    public RegistrationPagerAdapter(RegistrationActivity activity, ag fm) {
        super(fm);
        this.activity = activity;
    }
    @Override
    public Fragment a(int position) {
        RegistrationStepFragment fragment = RegistrationStepFragment.newInstance(position);
        activity.fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public int b() {
        return 4;
    }
}
