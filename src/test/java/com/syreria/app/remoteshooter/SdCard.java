/*
 * Gives Robolectric's storage a removable card. insert() registers a new external root with
 * free-space figures. Both shadows then derive the per-card app folders from the same Environment
 * call, so getExternalFilesDirs and isExternalStorageRemovable agree on which paths are on a card.
 */
package com.syreria.app.remoteshooter;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An SD card in the phone. Robolectric's storage has one volume: Context.getExternalFilesDirs lists
 * only it, and Environment.isExternalStorageRemovable knows only the exact files it was told about.
 * With these shadows (@Config(shadows = {SdCard.Files.class, SdCard.Volumes.class})) each card that
 * insert() puts in is a volume as on a phone: the app's files folder on it follows the primary one,
 * and every path on it is removable storage.
 */
public final class SdCard {

    private SdCard() {
    }

    /** Puts a card named volume in, with free space, and returns its root. */
    static File insert(String volume) {
        File root = ShadowEnvironment.addExternalDir(volume);
        // Total, free and available block counts; at Robolectric's 4096-byte block size, 100000
        // free blocks are about 0.41 GB, which SelectStorageTest sees as "(Free: 0.4GB)".
        ShadowStatFs.registerStats(root, 200000, 100000, 100000);
        return root;
    }

    private static File[] cardFilesDirs() {
        // One Android/data/<package>/files folder under each inserted card root.
        return Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Files extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The primary folder comes first, so index 0 stays phone storage and cards follow in
            // insertion order.
            List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
            for (File dir : cardFilesDirs()) {
                // A named type becomes a subfolder of the card's files folder; null asks for the
                // files folder itself.
                dir = type == null ? dir : new File(dir, type);
                // Created up front, since callers expect each returned folder to exist.
                dir.mkdirs();
                dirs.add(dir);
            }
            return dirs.toArray(new File[0]);
        }
    }

    @Implements(Environment.class)
    public static class Volumes extends ShadowEnvironment {
        @Implementation
        protected static boolean isExternalStorageRemovable(File path) {
            for (File dir : cardFilesDirs()) {
                // The volume root is the part before "/Android/data", e.g. .../ABCD-1234 for
                // .../ABCD-1234/Android/data/<package>/files.
                String root = dir.getPath().substring(0, dir.getPath().indexOf("/Android/data"));
                // Appending "/" to both sides lets the root itself match while a sibling such as
                // ABCD-12345 does not.
                if ((path.getPath() + "/").startsWith(root + "/")) {
                    return true;
                }
            }
            // Anything not under a card, phone storage included, counts as not removable.
            return false;
        }
    }
}
