// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member the
// app's bindings use.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one layout; getRoot gives the layout's outermost view. */
public interface ViewBinding {
  View getRoot();
}
