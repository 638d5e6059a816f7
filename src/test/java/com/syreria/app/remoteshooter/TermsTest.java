/*
 * Robolectric test of the links in the splash screen's agreement text. It taps two linked words in
 * a row and checks that only the first one started a screen. It then builds the privacy policy
 * page from the recorded intent and checks the URL it loads. After a cancelled result is fed back,
 * the rule link opens the rules. The test ends by checking that the terms are still not counted as
 * agreed.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.setting.PrivacyPolicyActivity;
import com.syreria.app.remoteshooter.setting.RuleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The links of the terms view to the privacy policy page and the rules. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theTermsLinksOpenThePrivacyPolicyPageAndTheRulesOneAtATime() {
        // The residence code is set before the splash is built, so the activity is created with it
        // in place.
        Utils.INSTANCE.setResidenceCode(app, "euro");
        Activity splash = Robolectric.buildActivity(InitializeActivity.class).setup().get();

        tapWord(splash, R.string.M_ITEM_MENU_POLICY);
        // a second tap while the page opens does nothing
        tapWord(splash, R.string.M_ITEM_MENU_RULE);
        // Exactly one start is recorded, which proves that the second tap started nothing.
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        WebView web = page.findViewById(R.id.webViewPage);
        assertEquals(app.getString(R.string.WEB_APP_PRIVACY_POLICY_URL), shadowOf(web).getLastLoadedUrl());
        // The policy page needs JavaScript turned on for its WebView.
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // Feeds back the cancelled return from the policy page. The rule tap after this is
        // expected to open a screen, unlike the one made while the page was open.
        shadowOf(splash).receiveResult(policy, Activity.RESULT_CANCELED, null);
        tapWord(splash, R.string.M_ITEM_MENU_RULE);
        Intent rule = shadowOf(app).getNextStartedActivity();
        assertEquals(RuleActivity.class.getName(), rule.getComponent().getClassName());
        Activity rules = Robolectric.buildActivity(RuleActivity.class, rule).setup().get();
        // Line breaks in the license text are compared as spaces against the visible text.
        assertTrue(PhoneHost.visibleTexts(rules.getWindow().getDecorView()).contains(app.getString(R.string.M_MSG_LICENSE_CONTENTS).replace('\n', ' ')));
        // Leaving through the links does not count as agreeing to the terms.
        assertFalse(PhotoGateUtil.isServiceTermAgreement());
    }

    /** A tap on a linked word of the terms text: its link, as LinkMovementMethod calls it. */
    private static void tapWord(Activity splash, int word) {
        TextView text = splash.findViewById(R.id.agreementText);
        // The offset is one past the word's start, so getSpans finds the span that covers the word
        // and not one that merely ends where it begins. A word that is absent gives -1 + 1 = 0,
        // and then only spans at the text's start can fire; with no span there, nothing happens at
        // all.
        int offset = text.getText().toString().indexOf(splash.getString(word)) + 1;
        for (ClickableSpan link : ((Spanned) text.getText()).getSpans(offset, offset, ClickableSpan.class)) {
            link.onClick(text);
        }
        ShadowLooper.idleMainLooper();
    }
}
