// Stand-in for androidx.viewbinding's ViewBinding (androidx.databinding:viewbinding is not served), which the cropper's CropImageActivity bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
