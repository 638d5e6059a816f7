/*
 * Connection guidance screen that inflates its layout and puts the title in camera-connect mode.
 * It fills a ListView with two tutorial rows through CustomListAdapter, wires the help button to
 * the help screen, and fills the bottom bar with the stored phone name and camera SSID. Callers
 * can later replace the bottom text, enable or disable help, and attach a title delegate. The view
 * consumes every touch itself.
 */
package com.syreria.app.remoteshooter.component.connectWait;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.list.CustomListAdapter;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.List;

public class NavigateView extends ConstraintLayout {

    public NavigateView(Context context) {
        super(context);
        loadLayout(context);
    }

    public NavigateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
    }

    public NavigateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadLayout(context);
    }

    private void loadLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.navigate_view, this);

        ScreenTitle screenTitle = (ScreenTitle) this.findViewById(R.id.screenTitle);
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_CONNECT, getResources().getString(R.string.M_TITLE_CONNECT_CONNECTCAMERA));

        // Two rows in display order, ids 0 and 1, with the same icon; only the first passes true
        // as its last argument.
        List<CustomListInfo> infos = new ArrayList<>();
        CustomListInfo info = new CustomListInfo(0,
                R.drawable.ic_icon_camera_simple_tutorial,
                R.string.M_MSG_CONNECT_CAMERASETTING,
                true);
        infos.add(info);
        CustomListInfo finalInfo = new CustomListInfo(1,
                R.drawable.ic_icon_camera_simple_tutorial,
                R.string.M_MSG_CONNECT_CAMERA_OK,
                false);
        infos.add(finalInfo);
        CustomListAdapter adapter = new CustomListAdapter(context);
        adapter.setListInfos(infos);
        ListView listView = (ListView) this.findViewById(R.id.listTutorial);
        // The adapter gets its list before it is attached, so both rows show on the first layout.
        listView.setAdapter(adapter);
        Button helpButton = (Button) this.findViewById(R.id.buttonHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.moveHelpActivity(getContext());
            }
        });
        // Initial bottom values are read once here at construction; setBottomViewContent replaces
        // them later.
        String username = PhotoGateUtil.getName();
        String ssid = PhotoGateUtil.getCameraSSID();
        updpateBottomView(username, ssid);
    }

    private void updpateBottomView(final String username, final String ssid) {
        BottomConnectView bottomView = (BottomConnectView) this.findViewById(R.id.bottomView);
        bottomView.setPhoneName(username);
        bottomView.setCameraSsid(ssid);
    }

    public void setBottomViewContent(final String username, final String ssid) {
        updpateBottomView(username, ssid);
    }

    /**
     * Looks the button up on each call instead of keeping a field, so it works for any constructor
     * path.
     */
    public void setHelpButtonEnable(boolean isEnable) {
        findViewById(R.id.buttonHelp).setEnabled(isEnable);
    }

    /**
     * loadLayout sets no delegate, so title actions reach the caller only after this call.
     */
    public void setTitleDelegate(ScreenTitleDelegate delegate) {
        ScreenTitle screenTitle = (ScreenTitle) this.findViewById(R.id.screenTitle);
        screenTitle.setScreenTitleDelegat(delegate);

    }

    /**
     * Delegates to the superclass unchanged; onTouchEvent calls it on each touch-up.
     */
    @Override
    public boolean performClick() {
        boolean val = super.performClick();
        return val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Action 1 is MotionEvent.ACTION_UP: a finished tap calls performClick, and returning true
        // consumes every touch so none falls through to views behind this screen.
        if (event.getAction() == 1) {
            performClick();
        }
        return true;
    }
}
