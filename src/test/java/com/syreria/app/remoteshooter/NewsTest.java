/*
 * Tests the news list and detail screens. The test downloads the news from a CloudServer through
 * AWSUtil, as the home screen does, then stops the server and builds NewsActivity to check the
 * list's count and order. A tap on the first item opens NewsDetailActivity from the recorded
 * Intent, and the saved list from PhotoGateUtil must then show only that item as read. Finally the
 * locale is switched to Japanese and the list is rebuilt. The expected texts are those the
 * CloudServer serves by default.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.syreria.app.remoteshooter.news.NewsActivity;
import com.syreria.app.remoteshooter.news.NewsDetailActivity;
import com.syreria.app.remoteshooter.news.NewsInfo;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The news from the cloud, listed newest first; a tap opens one and marks it read. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCloudNewsAreListedNewestFirstAndATapShowsOneAndMarksItRead() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            // as the home screen does at each start
            CountDownLatch done = new CountDownLatch(1);
            // The callback ignores its error argument and only releases the latch, so the test
            // waits until the download has ended.
            AWSUtil.GetInstance().startDownLoadNewsInfo(error -> done.countDown());
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // The server stops before any screen is built, so the screens must work from what the
            // download kept.
            cloud.stop();
        }

        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = news.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        List<String> texts = PhoneHost.visibleTexts(news.getWindow().getDecorView());
        // Newest first puts the firmware item above the one titled News started.
        assertTrue(texts.indexOf("Firmware update available") < texts.indexOf("News started"));
        assertTrue(texts.contains("2025/03/01"));

        // Position 0 is the newest item, the firmware news.
        shadowOf(list).performItemClick(0);
        // The tap only records an Intent; building the detail screen from it carries its extras
        // over.
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        texts = PhoneHost.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.contains("Firmware update available"));
        assertTrue(texts.contains("2025/03/01"));
        assertTrue(texts.contains("New firmware (Ver.1.10) for Camera A1 is available. Update it from Settings > Firmware."));

        // the read mark is saved with the list
        List<NewsInfo> saved = PhotoGateUtil.getNewsInfos();
        // Only the opened item, now first in the saved list, has bUnRead false; the next one is
        // still unread.
        assertEquals(false, saved.get(0).bUnRead);
        assertEquals(true, saved.get(1).bUnRead);

        // on a phone set to Japanese the same news reads in Japanese
        RuntimeEnvironment.setQualifiers("ja");
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertTrue(PhoneHost.visibleTexts(news.getWindow().getDecorView()).contains("ファームウェア更新のお知らせ"));
    }
}
