// Stand-in for the Android support library's Fragment, which no registry here serves: the
// framework's own Fragment, as MainActivity hosts the fragments with getFragmentManager().
package android.support.v4.app;

/**
 * Extends the framework Fragment, unlike the support library's Fragment, which does not.
 */
public class Fragment extends android.app.Fragment {
}
