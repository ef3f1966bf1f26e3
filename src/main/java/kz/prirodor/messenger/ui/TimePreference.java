/*
 * A DialogPreference that edits a time of day with a 24-hour TimePicker and persists it as
 * milliseconds after midnight. The dialog reads the stored value into the picker. A positive close
 * writes the picker's value back. The summary is derived from the same stored value.
 */
package kz.prirodor.messenger.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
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
        // Example: 34200000 ms / 3600000 gives hour 9, and 34200000 / 60000 = 570, which % 60
        // gives minute 30.
        picker.setCurrentHour((int) (time / DateUtils.HOUR_IN_MILLIS));
        picker.setCurrentMinute((int) (time / DateUtils.MINUTE_IN_MILLIS % 60));
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // 9:30 becomes (9*60+30)*60000 = 34200000 ms. A negative or cancelled close writes
            // nothing.
            persistLong((picker.getCurrentHour() * 60 + picker.getCurrentMinute()) * DateUtils.MINUTE_IN_MILLIS);
            // Tells listeners the preference changed, so the summary is shown again with the new
            // time.
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        long time = getPersistedLong(0);
        // Unlike the picker's hour, the hour here is not cast to int. With no value stored, the
        // summary is "00:00".
        return String.format("%02d:%02d", time / DateUtils.HOUR_IN_MILLIS, time / DateUtils.MINUTE_IN_MILLIS % 60);
    }
}
