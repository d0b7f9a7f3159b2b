/*
 * Registers empty Robolectric shadows for TabHost and TabSpec, so the framework's own code runs
 * and the tabs stay inside the TabWidget.
 */
package app.test;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: Robolectric's own TabHost shadow keeps its tabs apart from the TabWidget.
 * These shadows implement nothing, so the real TabHost and TabSpec run.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
