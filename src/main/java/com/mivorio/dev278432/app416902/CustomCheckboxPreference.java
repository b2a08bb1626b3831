/*
 * A checkbox preference whose title may wrap over several lines instead of being cut to one,
 * applied every time a row is bound.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int theme) {
        super(context,attrs,theme);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
    }

    /**
     * Declared final and run on every bind, because recycled rows would otherwise keep the
     * single-line setting; a missing title view is skipped.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
