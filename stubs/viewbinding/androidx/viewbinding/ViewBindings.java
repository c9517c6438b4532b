// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member the
// app's bindings use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookups for the generated bindings. */
public final class ViewBindings {
  private ViewBindings() {}

  /**
   * Finds the view with this id among the children of rootView and their descendants, never
   * rootView itself. A rootView that is not a ViewGroup has no children, so this gives null.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
