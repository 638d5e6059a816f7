/*
 * Shows the subcategories of the category last pushed onto CategoryCameraInfoManager, reusing all
 * list, title and click handling from SelectCategoryActivity. It always uses the regular
 * registration title mode, so back never asks to exit; back pops the pushed index and closes the
 * screen with the reverse slide animation.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.ResidenceActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;

public class SelectSubCategoryActivity extends SelectCategoryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        // Replaces the mode the parent chose from paired cameras.
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_REG, "");
    }

    @Override
    protected void onStart(){
        super.onStart();
        Context context = getApplicationContext();
        if (Utils.INSTANCE.getCountryCode(context).isEmpty()) {//居住地が未だ設定されていない場合
            Intent intent = new Intent(context, ResidenceActivity.class);
            // Adds this screen's name under NextScreen for the residence screen.
            intent.putExtra("NextScreen", "SelectSubCategoryActivity");
            startActivity(intent);
            finish();
        }
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        screenTitle.updateExistNewInfoBadgeVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        isMoveScreen = false;
    }

    @Override
    void onBack() {
        if (isMoveScreen) {
            return;
        }
        isMoveScreen = true;
        // Undoes the push made when this subcategory was tapped, so the parent screen's title
        // refers to the right category again.
        CategoryCameraInfoManager.getInstance().popCategoryIndexBack();
        finish();
        // The close transition uses the mirrored animations of the open slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        } else {
            overridePendingTransition(R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }
    }
}
