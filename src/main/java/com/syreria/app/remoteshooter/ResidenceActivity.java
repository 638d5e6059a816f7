/*
 * Lets the user pick a residence region from two options, the first and second entries of the
 * shared residence list, and stores the choice. onCreate loads any saved country code: an empty
 * one marks a first-run display, and a saved one preselects its option. Next stays disabled until
 * updateSelectedCountryCode accepts a choice. Pressing it saves the code, clears the notification
 * update time, sets analytics collection from that entry's flag, opens the screen named by the
 * NextScreen extra, restarts the initialize screen on first run, and finishes.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.analytics.firebaseanalytics.FirebaseHelper;
import com.syreria.app.remoteshooter.camera_registration.SelectCameraActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.AWSUtil;

public class ResidenceActivity extends AppCompatActivity {
    private final String LOG_TAG = ResidenceActivity.class.getSimpleName();

    private TextView topText = null;

    private View btnViewEurope = null;
    private ImageView btnEurope = null;
    private View btnViewOther = null;
    private ImageView btnOther = null;

    private CustomButton buttonNext = null;
    /**
     * Holds the saved code at start, then the code read back from the list for the last accepted
     * choice; the Next handler saves this value.
     */
    private String selectedCountryCode = "";

    private ResidenceInfo[] residenceList = Utils.INSTANCE.getRESIDENCE_INFO_LIST();
    /**
     * Screen name from the NextScreen extra; null when the extra is absent, and then no screen is
     * started from it.
     */
    private String nextScreen = "";

    /**
     * True when no country code has been saved yet. In that case Next also starts the initialize
     * screen with the task-clearing flags.
     */
    private boolean isInitDisplay = false;

	@Override
    public void onCreate( Bundle savedInstanceState ) {

	    super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_residence );

        final Intent intent = this.getIntent();
        nextScreen = intent.getStringExtra( "NextScreen" );

        ScreenTitle screenTitle = findViewById( R.id.screenTitle );
        screenTitle.setScreenTitleDelegat( mScreenTitleDelegate );

        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        final String code = Utils.INSTANCE.getCountryCode( context );
        selectedCountryCode = code;
        if( code.isEmpty() ) {
            isInitDisplay = true;
        } else {
            isInitDisplay = false;
        }

        screenTitle.showScreenTitle( ScreenTitle.ScreenMode.MODE_HIDE_TITLE, "");

        Log.d(LOG_TAG, String.format("  CameraRemote Inisialize=%b  ResidenceCountryCode=%s", isInitDisplay, selectedCountryCode));

        buttonNext = findViewById( R.id.buttonNext );
        // Disabled until a choice is accepted, so Next cannot be pressed before a code is
        // selected.
        buttonNext.setEnabled( false );
        buttonNext.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {

                if( selectedCountryCode.isEmpty() ) {
                    // 地域が設定されていない場合は何もしない
                    return;
                }

                // 地域を保存する
                Utils.INSTANCE.setResidenceCode( context, selectedCountryCode );
                AWSUtil awsUtil = AWSUtil.GetInstance();
                awsUtil.clearUpdateInfoFinishTime();
                // アナリティクスの有効/無効を設定する
                boolean analyticsEnabled = getAnalyticsEnable(selectedCountryCode);
                FirebaseHelper.setFirebaseAnalyticsCollectionEnable( context, analyticsEnabled );

                // Only the two listed names start a screen; any other value falls through and
                // nothing is launched here.
                if( nextScreen != null ){
                    // 次の画面に行く
                    switch( nextScreen ){
                        case "SelectCameraActivity":
                        {
                            final Intent intent = new Intent( context, SelectCameraActivity.class );
                            intent.putExtra("launchFromInitializedActivity", true );
                            startActivity( intent );
                            break;
                        }
                        case "SelectSubCategoryActivity":
                        {
                            final Intent intent = new Intent( context, MainActivity.class );
                            intent.putExtra("launchFromInitializedActivity", true );
                            startActivity( intent );
                            break;
                        }
                    }
                }

                if( isInitDisplay ) {
                    final Intent intent = new Intent(
                            ResidenceActivity.this.getApplicationContext(),
                            InitializeActivity.class
                    );
                    // Runs after any launch above. The clear-task and new-task flags make the
                    // initialize screen the root of a fresh task.
                    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                    startActivity(intent);
                }

                finish();
            }
        });


        btnViewEurope = (View)findViewById( R.id.btnViewEurope );
        btnEurope = (ImageView)findViewById( R.id.radioButtonEurope );

        btnViewOther = (View)findViewById( R.id.btnViewOther );
        btnOther = (ImageView)findViewById( R.id.radioButtonOther );

        // The first option maps to the first list entry and the second option to the second entry,
        // so the list order must match the layout.
        btnViewEurope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String countryCode = residenceList[0].getCountryCode();
                ResidenceActivity.this.updateSelectedCountryCode( countryCode );
            }
        });

        btnViewOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String countryCode = residenceList[1].getCountryCode();
                ResidenceActivity.this.updateSelectedCountryCode( countryCode );
            }
        });

        // Restores the radio state for a saved code; this also enables Next.
        if( selectedCountryCode.isEmpty() == false ){
            updateSelectedCountryCode( selectedCountryCode );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutResidence);
        int main_h = layoutMain.getHeight();
        topText = findViewById(R.id.textDescription);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams 	)(layoutMain.getLayoutParams());
        int marginTop = (int)(main_h / 100 * 24.7);
        param.setMargins( param.leftMargin, marginTop, param.rightMargin, param.bottomMargin );
        layoutMain.setLayoutParams( param );
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so system back does not close this screen. Both this and the title
        // bar's back go through onBack, whose body is empty.
        onBack();
    }

    void onBack(){
    }

    /**
     * Maps the code to a name key, sets the radio images for that key, then stores the code read
     * back from the list for that key and enables Next. A key other than the two handled ones
     * returns early and changes nothing. Because getCountryNameKey falls back to the first entry,
     * an unknown code selects the first entry's key.
     */
    private void updateSelectedCountryCode( String countryCode ){
        int othersCountryCode = getCountryNameKey( countryCode );

        switch( othersCountryCode ){
            case R.string.GDPR_1_002: {   // Others
                btnEurope.setImageResource(R.drawable.radio_off );
                btnOther.setImageResource(R.drawable.radio_on );
            }
            break;

            case R.string.GDPR_1_003: {   // Europe
                btnEurope.setImageResource(R.drawable.radio_on );
                btnOther.setImageResource(R.drawable.radio_off);
            }
            break;

            default:
                return;
        }

        selectedCountryCode = getCountryCode( othersCountryCode );
        buttonNext.setEnabled( true );
    }

    /**
     * Returns the first entry's key when no entry has this code, so every input yields some key.
     */
    private int getCountryNameKey( String countryCode ){
        int othersCountryNameKey = residenceList[0].getCountryNameKey();
        for( ResidenceInfo item : residenceList ){
            if( item.getCountryCode().equals( countryCode )){
                othersCountryNameKey = item.getCountryNameKey();
                break;
            }
        }

        return othersCountryNameKey;
    }

    /**
     * Returns the code of the first entry with this key, or an empty string when no entry has it.
     */
    private String getCountryCode( int countryNameKey ) {
        for( ResidenceInfo item: residenceList ){
            if(item.getCountryNameKey() == countryNameKey ){
                return item.getCountryCode();
            }
        }

        return "";
    }

    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {
        @Override
        public void didClickBack() {
            // Back
            ResidenceActivity.this.onBack();
        }
    };

    /**
     * False when no entry has the code; otherwise the first matching entry's analytics flag.
     */
    private boolean getAnalyticsEnable( String countryCode ){
        boolean result = false;
        for( ResidenceInfo item : residenceList ){
            if( item.getCountryCode().equals( countryCode ) ){
                result = item.getAnalyticsBanne();
                break;
            }
        }

        return result;
    }
}
