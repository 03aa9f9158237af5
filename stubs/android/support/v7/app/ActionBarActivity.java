/*
 * Stand-in for android.support.v7.app.ActionBarActivity (support library v7 appcompat): the
 * deprecated name of AppCompatActivity, nothing of its own.
 */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
