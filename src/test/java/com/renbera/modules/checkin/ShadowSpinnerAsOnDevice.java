package com.renbera.modules.checkin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner's selection as on a device: the listener hears of it after the spinner has laid out the chosen row.
 * (Robolectric's own shadow calls the listener at once, before the spinner has any row view.)
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerAsOnDevice extends ShadowAbsSpinner {

    @RealObject
    private AbsSpinner spinner;

    /**
     * Replaces the shadow's own setSelection, so the listener is not called at once.
     */
    @Implementation
    @Override
    protected void setSelection(int position) {
        // @Direct runs AbsSpinner's real setSelection, skipping this shadow, so the listener fires
        // only after layout as on a device.
        reflector(SpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
