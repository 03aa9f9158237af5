/*
 * Stand-in for android.support.v4.app.Fragment (support library v4): the framework's Fragment
 * under the support name, so it shows in its activity (layout <fragment> tag or the fragment
 * manager) with the framework's fragment lifecycle.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
