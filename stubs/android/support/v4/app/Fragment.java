// Stand-in for the pre-AndroidX support library's Fragment: Glide 3.8.0 names it in a with()
// overload; the app only passes AndroidX fragments and contexts, so nothing here is used at run time.
package android.support.v4.app;

/**
 * Empty here, unlike the support library's Fragment, which carries the full fragment lifecycle and
 * views.
 */
public class Fragment {
}
