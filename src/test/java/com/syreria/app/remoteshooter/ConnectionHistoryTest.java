/*
 * Fills the connection-history database directly and checks what ConnectionHistoryActivity lists.
 * Only automatic transfers appear, newest first, each row showing its end time over its image
 * count, and at most fifty of them. Clearing empties both the list and the database, and the help
 * button opens the help screen.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    private final Application app = FreshApp.get();

    private ConnectionHistoryActivity open() {
        return Robolectric.buildActivity(ConnectionHistoryActivity.class, new Intent(app, ConnectionHistoryActivity.class)).setup().get();
    }

    /** What a row shows: its end time over its message. */
    private static List<String> row(ListView list, int position) {
        // Builds the row from the adapter directly, so it works without the list having been laid
        // out.
        View row = list.getAdapter().getView(position, null, list);
        return Arrays.asList(((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    private static String minute(long millis) {
        // The expected text is computed at run time in the default time zone rather than written
        // out.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(millis));
    }

    @Test
    public void listsTheAutomaticTransfersNewestFirstAndClearEmptiesIt() {
        // as ReservedPhotoReceiver records a finished automatic transfer
        BTConnectHistoryDB history = BTConnectHistoryDB.getInstance(app);
        long day = 86400000L;
        history.insert(1_700_000_000_000L, 1_700_000_060_000L, BTConnectHistoryDB.FUNC_RESERVED, 3);
        history.insert(1_700_000_000_000L + day, 1_700_000_120_000L + day, BTConnectHistoryDB.FUNC_RESERVED, 12);
        // A FUNC_CONNECT entry, which the list leaves out, so the count is 2 rather than 3.
        history.insert(1_700_000_000_000L, 1_700_000_090_000L, BTConnectHistoryDB.FUNC_CONNECT, 0);

        ConnectionHistoryActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewHistory);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The second transfer ends a day after the first, so it is listed first. Rows show the end
        // time, not the start.
        assertEquals(Arrays.asList(minute(1_700_000_120_000L + day), "Imported 12 images"), row(list, 0));
        assertEquals(Arrays.asList(minute(1_700_000_060_000L), "Imported 3 images"), row(list, 1));

        Taps.tapButton(screen.findViewById(R.id.buttonHistoryClear), screen.getString(R.string.HISTORY_CLEAR));
        // With nothing left, the list is hidden and the empty-history text is shown in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoHistory).getVisibility());
        assertEquals(0, history.getHistoryInfo(app).size());

        Taps.tapButton(screen.findViewById(R.id.button_help), screen.getString(R.string.M_ITEM_MENU_HELP));
        assertEquals(com.syreria.app.remoteshooter.setting.HelpActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepsTheLatestFiftyTransfers() {
        BTConnectHistoryDB history = BTConnectHistoryDB.getInstance(app);
        for (int i = 1; i <= 51; i++) {
            // Transfer i ends at i minutes plus 30 s and carries i images, so a higher i is newer.
            history.insert(i * 60_000L, i * 60_000L + 30_000L, BTConnectHistoryDB.FUNC_RESERVED, i);
        }
        ListView list = open().findViewById(R.id.listViewHistory);
        // 51 are stored and 50 listed: the newest, 51, comes first and the oldest, 1, is left out,
        // so 2 is last.
        assertEquals(50, list.getAdapter().getCount());
        assertEquals("Imported 51 images", row(list, 0).get(1));
        assertEquals("Imported 2 images", row(list, 49).get(1));
    }
}
