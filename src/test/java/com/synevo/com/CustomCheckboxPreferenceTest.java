/*
 * Checks that CustomCheckboxPreference lets its title wrap, where the stock CheckBoxPreference
 * keeps it on one line. bindTitle inflates the preference's own layout and widget layout in a
 * themed context, sets a long title, binds through a test view holder and returns the title view
 * for the checks.
 */
package com.synevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * The preference layouts need the attributes of the preference theme overlay in order to
     * inflate.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.preference.R.style.PreferenceThemeOverlay);

    /** Binds the preference to its own layout, as PreferenceGroupAdapter does, and returns the title. */
    private TextView bindTitle(CheckBoxPreference preference) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        // The checkbox widget goes into the widget frame, where the adapter would place it.
        inflater.inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        return (TextView) view.findViewById(android.R.id.title);
    }

    @Test
    public void titleWraps() {
        // The plain preference keeps its layout's single-line title, so the check tells them apart.
        TextView plain = bindTitle(new CheckBoxPreference(context));
        assertTrue(plain.isSingleLine());
        assertEquals(1, plain.getMaxLines());

        TextView title = bindTitle(new CustomCheckboxPreference(context));
        assertFalse(title.isSingleLine());
        assertNotEquals(1, title.getMaxLines());
    }

    @Test
    public void layoutWithoutTitleIsBoundWithoutError() {
        // A bare FrameLayout has no title view, and binding must still not throw.
        new CustomCheckboxPreference(context).onBindViewHolder(
                PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
