/*
 * Robolectric tests of the album screens, which save JPEGs through PhotoGateUtil, back-date them
 * in the media store, then open AlbumActivity. They check that the grid groups photos by day, that
 * selecting cells gives share intents of the right action and type, that a tapped photo opens
 * AlbumPagerActivity and returns its page, and that duplicate saves get distinct names. Every test
 * depends on the @Before setup, which installs the media store provider, sets storage figures and
 * runs async tasks inline. The helpers save, openAlbum, shown, touch and share carry each test
 * from stored rows to the intents it checks.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.album.AlbumGridCellView;
import com.syreria.app.remoteshooter.component.album.CheckView;
import com.syreria.app.remoteshooter.component.album.SectionView;
import com.syreria.app.remoteshooter.component.album.ShareView;
import com.syreria.app.remoteshooter.component.album.pager.AlbumPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private final Application app = FreshApp.get();

    @Before
    public void phoneStorage() {
        // Installed before any test saves, so each test starts from its own media store.
        MediaStoreProvider.install();
        // Registers 100000 blocks with 50000 free and available on external storage, so StatFs
        // queries there get figures with half the space free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // the album's background loads run at once, so the test needs no waits
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Encodes a black 64x48 RGB image as JPEG bytes; each call yields a new, identical array.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Seconds, not milliseconds, because DATE_ADDED is stored in seconds.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * 86400 seconds, one day earlier, so the tests expect it under a separate day section.
     */
    private final long dayBefore = now - 86400;

    /** Saves a photo the way the app saves a received one, added to the media store at the time given. */
    private String save(byte[] photo, long added) {
        String path = PhotoGateUtil.saveImageFile(photo, photo.length);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // Matches the row by its _data path and overwrites DATE_ADDED, so the album sorts and
        // groups the photo by the given time, not the save time.
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), values, "_data = ?", new String[]{path});
        return path;
    }

    private AlbumActivity openAlbum() {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)).setup().get();
        // Runs what was posted during setup(), so the grid is laid out before the test reads it.
        ShadowLooper.idleMainLooper();
        return album;
    }

    private static String day(long seconds) {
        // Converts seconds to milliseconds and formats with year and date, as the test expects a
        // section header to read.
        return DateUtils.formatDateTime(null, seconds * 1000, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Walks the tree depth-first, parent before children, so list order follows layout order;
     * isShown excludes views under a hidden ancestor.
     */
    private static <T extends View> List<T> shown(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** A finger down and up at (x, y) of the view's touch surface (its last child). */
    private static void touch(ViewGroup view, int x, int y) {
        // The last child receives the events, so the view must have at least one child.
        View surface = view.getChildAt(view.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and point, which makes a tap rather than a long press or
        // drag.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Intent share(Activity screen) {
        // Clicks the first child of the first visible ShareView, then expects a chooser as the
        // next started activity.
        shown(screen.getWindow().getDecorView(), ShareView.class).get(0).getChildAt(0).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Lets a second pass, so delayed work such as the cells' one-second tap pause has ended
        // before a test taps again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsSavedPhotosByDayAndSharesTheChosenDay() throws Exception {
        byte[] photo = jpeg();
        save(photo, dayBefore);
        save(photo, now);
        save(photo, now);

        AlbumActivity album = openAlbum();
        View root = album.getWindow().getDecorView();
        List<String> texts = PhoneHost.visibleTexts(root);
        String today = day(now);
        String yesterday = day(dayBefore);
        // Today's header must come before yesterday's, so the newest day is listed first.
        assertTrue(texts.contains(yesterday) && texts.indexOf(today) < texts.indexOf(yesterday));
        assertEquals(3, shown(root, AlbumGridCellView.class).size());

        // Tapping the CheckView in today's section selects that whole day, namely the second and
        // third saves, hence ids 2 and 3.
        for (SectionView section : shown(root, SectionView.class)) {
            if (PhoneHost.visibleTexts(section).contains(today)) {
                touch(shown(section, CheckView.class).get(0), 1, 1);
            }
        }
        Intent send = share(album);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        // Sets are compared, so the order of the streams does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.parse("content://media/external/images/media/2"),
                        Uri.parse("content://media/external/images/media/3"))),
                new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void aVideoIsSharedAsVideoAndWithPhotosAsAnyType() throws Exception {
        File movie = new File(PhotoGateUtil.getFilesDirPath(), "2024_0506_07080900.mp4");
        movie.getParentFile().mkdirs();
        Files.write(movie.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Inserted before the photo, so the video gets id 1, which the cell lookup below relies
        // on.
        PhotoGateUtil.ContentResolverInsert(app, movie.getPath(), "video/mp4");
        save(jpeg(), now);

        AlbumActivity album = openAlbum();
        List<AlbumGridCellView> cells = shown(album.getWindow().getDecorView(), AlbumGridCellView.class);
        AlbumGridCellView videoCell = cells.get(0).id == 1 ? cells.get(0) : cells.get(1);
        touch(videoCell, 1, 1);
        Intent send = share(album);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://media/external/video/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        touch(cells.get(0) == videoCell ? cells.get(1) : cells.get(0), 1, 1);
        send = share(album);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void aTappedPhotoOpensInThePagerAndItsPageComesBack() throws Exception {
        byte[] photo = jpeg();
        save(photo, now);
        save(photo, dayBefore);

        AlbumActivity album = openAlbum();
        // Index 1 is the older photo, since today's section is laid out first.
        AlbumGridCellView older = shown(album.getWindow().getDecorView(), AlbumGridCellView.class).get(1);
        touch(older, older.getWidth() / 2, older.getHeight() / 2);
        // the cells ignore taps for a second after one (a flag they share)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("currentPage", -1));

        // Counted before the pager opens, so the last assertion shows it unregisters every
        // receiver it added.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        ActivityController<AlbumPagerActivity> controller = Robolectric.buildActivity(AlbumPagerActivity.class, open).setup();
        AlbumPagerActivity pager = controller.get();
        ShadowLooper.idleMainLooper();
        // the title is the photo's date and time
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(dayBefore * 1000)),
                ((TextView) pager.findViewById(R.id.screenTitleText)).getText().toString());
        pager.findViewById(R.id.backButton).performClick();
        // Back returns RESULT_OK with the page unchanged, 1, so the album can restore its
        // position.
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        assertEquals(1, shadowOf(pager).getResultIntent().getIntExtra("currentPage", -1));
        controller.pause().stop().destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void theSameShotSavedTwiceKeepsBothFiles() throws Exception {
        File shot = File.createTempFile("shot", ".jpg");
        Files.write(shot.toPath(), jpeg());
        ExifInterface exif = new ExifInterface(shot.getPath());
        // The saved name is derived from this EXIF original time rather than from the clock.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
        exif.saveAttributes();
        byte[] photo = Files.readAllBytes(shot.toPath());

        String first = PhotoGateUtil.saveImageFile(photo, photo.length);
        String second = PhotoGateUtil.saveImageFile(photo, photo.length);
        assertEquals(PhotoGateUtil.getFilesDirPath() + "/2024_0506_07080900.jpg", first);
        // A second save of the same bytes gets a "(2)" suffix instead of overwriting the first.
        assertEquals(PhotoGateUtil.getFilesDirPath() + "/2024_0506_07080900(2).jpg", second);
        // The full length confirms the second file holds all the bytes.
        assertEquals(photo.length, new File(second).length());
        assertEquals(2, shown(openAlbum().getWindow().getDecorView(), AlbumGridCellView.class).size());
    }
}
