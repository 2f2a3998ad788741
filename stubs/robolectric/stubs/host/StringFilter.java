// Stand-in for the host's (Android's) android.widget.Filter behaviour, in the Robolectric host: Android's Filter.filter
// hands performFiltering the typed text as a String (constraint.toString()), as the app's filters expect; Robolectric's
// own ShadowFilter hands on the raw Editable. This one hands on the String, then filters as Robolectric's does.
// Registered in robolectric.properties.
package stubs.host;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;

@Implements(Filter.class)
public class StringFilter extends ShadowFilter {

    @Implementation
    @Override
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        super.filter(constraint == null ? null : constraint.toString(), listener);
    }
}
