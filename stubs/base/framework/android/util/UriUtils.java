/*
 * Stand-in for the maker's utility library (not served by any registry), written for PhotoAlarm:
 * turns the folder Uri of ACTION_OPEN_DOCUMENT_TREE into a file path.
 */
package base.framework.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class UriUtils {

    /**
     * "primary:DCIM/Camera" is DCIM/Camera on the primary external storage; another volume id is
     * /storage/&lt;id&gt;/... Any other Uri throws IllegalArgumentException.
     */
    public static String getPath(Uri uri, Context context) {
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())
                || !DocumentsContract.isTreeUri(uri)) {
            throw new IllegalArgumentException("Not a storage folder: " + uri);
        }
        String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String root = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + parts[0];
        return rest.length() > 0 ? root + "/" + rest : root;
    }
}
