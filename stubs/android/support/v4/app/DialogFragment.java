/*
 * Stand-in for android.support.v4.app.DialogFragment (support library v4): the framework's
 * DialogFragment under the support name; show() takes the activity's getSupportFragmentManager(),
 * which is the framework's fragment manager.
 */
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
