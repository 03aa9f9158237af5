package com.evvirel;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Registered for every run (robolectric.properties), in place of Robolectric's ShadowViewAnimator:
 * it implements nothing, so ViewFlipper pages with the framework's own code, as on a device, where
 * showNext on a flipper with no children does nothing (Robolectric's divides by the child count).
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}
