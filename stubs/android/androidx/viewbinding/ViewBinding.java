/*
 * STAND-IN for androidx.viewbinding (not served by the registries here): the interface the
 * hand-written binding classes in com.skt.tid.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
