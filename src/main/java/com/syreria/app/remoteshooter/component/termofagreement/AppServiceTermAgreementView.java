/*
 * Shows agreement text with an agree button, and turns two localized words in that text into
 * clickable links. Clicks on either link or on the button go to the delegate passed to setDelegat.
 * The callbacks call mDelegate without a null check, so setDelegat must be called before the user
 * can tap anything.
 */
package com.syreria.app.remoteshooter.component.termofagreement;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServiceTermAgreementView extends RelativeLayout{


    public interface AppServiceTermAgreementViewDelegate{
        void didClickAgreement();
        void didClickLinkRule();
        void didClickLinkPrivacuPolucy();
    }

    /**
     * Receives every click from this view; it stays null until setDelegat is called.
     */
    private AppServiceTermAgreementViewDelegate mDelegate;

    public AppServiceTermAgreementView(Context context) {
        super(context);
        loadLayout(context);
    }

    public AppServiceTermAgreementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
        init();
    }

    private void loadLayout(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.app_service_term_agreement_view, this);
        init();
    }

    private void init(){
        // Maps each displayed link word (a localized string) to the tag "rule" or "policy", which
        // the span's onClick uses to pick the delegate method.
        Map<String, String>map = new HashMap<>();
        map.put(getContext().getString(R.string.M_ITEM_MENU_RULE), "rule");
        map.put(getContext().getString(R.string.M_ITEM_MENU_POLICY), "policy");


        SpannableString textBase = createSpannableString(getContext().getString(R.string.M_MSG_START_DOUI), map);

        TextView tv = (TextView)findViewById(R.id.agreementText);
        tv.setText(textBase);
        // Without LinkMovementMethod the TextView does not pass touches to its ClickableSpans, so
        // the links would do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        CustomButton button = (CustomButton)findViewById(R.id.agreeButton);
        button.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick(CustomButton customButton) {
                UIUtils.preventDoubleClick(customButton);
                mDelegate.didClickAgreement();
            }
        });
    }

    public void setDelegat(AppServiceTermAgreementViewDelegate delegat){
        mDelegate = delegat;
    }

    // linkStringMap は、"word":"link" の辞書型で作成する
    // <Note>
    // ターゲットとなる文字列は, 現状 1つのみに対応. 1つの文字列内に複数ヵ所のリンクがある場合は、
    // 検索条件に合致する最初の文字列のみが対象となる
    private SpannableString createSpannableString(String targetString, Map<String, String> linkStringMap){
        // 文字に ClipckSpan を与える場合は、予めSpannableStringを使用する
        final SpannableString result = new SpannableString(targetString);

        for(final Map.Entry<String, String>entry : linkStringMap.entrySet()){
            int startIndex = 0;
            int endIndex = 0;
            // The displayed word is compiled as a case-insensitive regex, and only its first match
            // becomes a link.
            Matcher m = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE).matcher(targetString);
            // When the word is not found, start and end both stay 0, so the span covers an empty
            // range at the start of the text.
            if (m.find()) {
                startIndex = m.start();
                endIndex = m.end();
            }

            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The tag picks the delegate method, and any tag other than "rule" or "policy"
                    // does nothing.
                    String key = entry.getValue();
                    if(key.compareTo("rule") == 0){
                        mDelegate.didClickLinkRule();
                    }else if(key.compareTo("policy") == 0){
                        mDelegate.didClickLinkPrivacuPolucy();
                    }
                }
            };

            // SPAN_INCLUSIVE_INCLUSIVE makes the span grow to cover text inserted at either of its
            // edges.
            result.setSpan(cs, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }
        return result;
    }
}
