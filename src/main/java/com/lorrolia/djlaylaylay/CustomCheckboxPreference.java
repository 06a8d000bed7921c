/*
 * All four constructors pass straight through to CheckBoxPreference; only row binding is changed.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// A CheckBoxPreference whose title may span several lines
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looked up after super has bound the row, using the framework title id; the null check
        // allows layouts that have no such view.
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        if (title != null) {
            // Turning single-line off lets long titles wrap instead of being cut off.
            title.setSingleLine(false);
        }
    }
}
