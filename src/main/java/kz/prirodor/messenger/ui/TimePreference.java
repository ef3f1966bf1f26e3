package kz.prirodor.messenger.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day picked in a dialog and stored as a long of milliseconds after midnight; the
 * summary shows it as HH:mm.
 */
public class TimePreference extends DialogPreference {
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        long time = getPersistedLong(0);
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        picker.setCurrentHour((int) (time / 3600000));
        picker.setCurrentMinute((int) (time / 60000 % 60));
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistLong((picker.getCurrentHour() * 60 + picker.getCurrentMinute()) * 60000L);
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        long time = getPersistedLong(0);
        return String.format("%02d:%02d", time / 3600000, time / 60000 % 60);
    }
}
