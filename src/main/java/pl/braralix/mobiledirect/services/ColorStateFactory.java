/*
 * Builds the text colour state list used for buttons from three app colour resources.
 */
package pl.braralix.mobiledirect.services;

import android.content.Context;
import android.content.res.ColorStateList;

import pl.braralix.mobiledirect.R;

public class ColorStateFactory {
    private static final int Pressed = 0;
    private static final int Normal = 1;
    private static final int Disabled = 2;

    public static ColorStateList getColorStateList(Context context) {
        int[] colors = new int[3];

        colors[Pressed] = context.getResources().getColor(R.color.button_pressed_text);
        colors[Normal] = context.getResources().getColor(R.color.button_normal_text);
        colors[Disabled] = context.getResources().getColor(R.color.button_disable_text);

        int[][] states = new int[3][];

        // ColorStateList uses the first state set that matches. Pressed is checked before enabled,
        // and the empty set, which matches any state, comes last and so covers disabled buttons.
        states[Pressed] = new int[] {android.R.attr.state_pressed};
        states[Normal] = new int[] {android.R.attr.state_enabled};
        states[Disabled] = new int[] {};

        return new ColorStateList(states, colors);
    }
}
