/*
 * Checks the storage picker on a phone with primary storage plus one SdCard volume. The list shows
 * both volumes with their free space and puts a check mark on the current destination. A tap moves
 * the save destination to the card, saved photos then land there, and Settings names the card. A
 * stored destination that is gone, or an old folder on the phone, is reset to the app's files
 * folder. Check marks, names and sizes are read back from rows the adapter renders, as a user
 * would see them.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdCard.Files.class, SdCard.Volumes.class})
public class SelectStorageTest {

    private final Application app = FreshApp.get();
    private File card;

    @Before
    public void phoneWithACard() {
        MediaStoreProvider.install();
        // 50000 free blocks of 4096 bytes are about 0.2 GB, the phone row's "(Free: 0.2GB)".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The volume name only appears in the card's path; its row is labelled "SD card".
        card = SdCard.insert("ABCD-1234");
    }

    private ListView openList() {
        SelectStorageActivity screen = Robolectric.buildActivity(SelectStorageActivity.class,
                new Intent(app, SelectStorageActivity.class)).setup().get();
        return screen.findViewById(R.id.listViewStorage);
    }

    /** A row as shown: check mark (or none), name and free space. */
    private static List<String> row(ListView list, int position) {
        // A new view from the adapter reflects the current selection, so each call shows the state
        // after the latest click.
        View row = list.getAdapter().getView(position, null, list);
        // Any drawable other than the check icon counts as unchecked.
        int mark = shadowOf(((ImageView) row.findViewById(R.id.imageViewStorageBody)).getDrawable()).getCreatedFromResId();
        return Arrays.asList(mark == R.drawable.ic_icon_check ? "checked" : "-",
                ((TextView) row.findViewById(R.id.textViewStorageName)).getText().toString(),
                ((TextView) row.findViewById(R.id.textViewStorageSize)).getText().toString());
    }

    @Test
    public void theCardChosenIsWherePhotosAreSavedFromThen() throws Exception {
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("checked", "Phone storage", "(Free: 0.2GB)"), row(list, 0));
        assertEquals(Arrays.asList("-", "SD card", "(Free: 0.4GB)"), row(list, 1));

        // Position 1 is the card row; 1 is passed as the item id too.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Photos go into DCIM/Camera Remote under the card root.
        String onCard = card.getPath() + "/DCIM/Camera Remote";
        assertEquals(onCard, PhotoGateUtil.getSaveDestination());
        assertEquals("checked", row(list, 1).get(0));
        assertEquals("-", row(list, 0).get(0));

        byte[] photo = AlbumTest.jpeg();
        String saved = PhotoGateUtil.saveImageFile(photo, photo.length);
        // The saved path must lie inside the chosen folder, and the file must hold every byte of
        // the JPEG.
        assertTrue(saved.startsWith(onCard + "/") && new File(saved).length() == photo.length);

        // A newly created Settings screen reads the choice back, so the choice has outlived the
        // picker.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        assertEquals("SD card", ((TextView) settings.findViewById(R.id.textViewStorage)).getText().toString());
    }

    @Test
    public void aCardThatIsGoneOrAnOldPhoneFolderFallsBackToThePhone() {
        File oldFolder = new File(Environment.getExternalStorageDirectory(), "Camera Remote (old)");
        oldFolder.mkdirs();
        // The first path is under the card but in a folder that does not exist; the second exists,
        // but on phone storage outside the app's folder. Both must fall back.
        for (String stored : new String[]{card.getPath() + "/gone/DCIM/Camera Remote", oldFolder.getPath()}) {
            PhotoGateUtil.setSaveDestination(stored);
            // Opening the list is what checks the stored destination and resets it.
            ListView list = openList();
            assertEquals("checked", row(list, 0).get(0));
            assertEquals(PhotoGateUtil.getFilesDirPath(), PhotoGateUtil.getSaveDestination());
        }
    }
}
