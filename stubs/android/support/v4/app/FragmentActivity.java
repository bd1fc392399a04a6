// Stand-in for the pre-AndroidX support library's FragmentActivity: Glide 3.8.0 names it in a with()
// overload; the app's activities are AndroidX ones, so no instance of this class is ever made.
package android.support.v4.app;

/**
 * No body here, unlike the support library's FragmentActivity, which adds
 * getSupportFragmentManager and hosts support fragments.
 */
public class FragmentActivity extends android.app.Activity {
}
