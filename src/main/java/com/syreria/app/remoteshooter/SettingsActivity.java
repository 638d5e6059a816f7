/*
 * Builds the settings screen and wires each row to its action: editing the device name, toggles
 * for auto transfer, reserved-photo receipt and the Bluetooth startup service, links to other
 * screens, and a full app reset. Most click handlers first put back the last non-empty name if the
 * name field was left empty, using m_BeforeEditName, which the name field's listeners keep
 * current. The reset runs in two stages when paired RED cameras exist: DeleteConfirmDialogManager
 * shows its dialog, the fields display and targetList hold the pending state, and onResume reopens
 * the right dialog after the user returns. Confirming the reset clears stored data on the main
 * thread while a loading dialog stays up for at least one second, and then the activity finishes
 * with RESULT_OK.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogDelegate;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.news.NewsActivity;
import com.syreria.app.remoteshooter.news.NewsInfoManager;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.notification.CameraRemoteNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DeleteConfirmDialogDelegate so the RED camera confirmation dialog can report exec or
 * cancel back through doExec and doCancel.
 */
public class SettingsActivity extends AppCompatActivity implements DeleteConfirmDialogDelegate {
  /**
   * Maximum name length in characters, applied through the LengthFilter in FILTERS.
   */
  public static final int NAME_LIMIT = 26;
  /**
   * Each inserted chunk must match this pattern in full. The ",-." part is a range covering ',',
   * '-' and '.', so the allowed set is letters, digits and * , - . / = _ :.
   */
  private static final String NAME_INPUT_FILTER = "^[a-zA-Z0-9*,-./=_:]+$";
  private final String LOG_TAG = SettingsActivity.class.getSimpleName();
  /**
   * TextView runs filters in array order, so the pattern check runs before the length cap.
   */
  private final InputFilter FILTERS[] = new InputFilter[]{
    new MyFilter(),
    new InputFilter.LengthFilter(NAME_LIMIT)
  };
  /**
   * Name field. Every click handler below reads it, so setEditName must run before any of them can
   * fire.
   */
  private EditTextEx m_EditName;
  /**
   * Last non-empty name. Restored into the field whenever the user leaves the screen or opens
   * another row with the field empty.
   */
  private String m_BeforeEditName;
  /**
   * Replaced by a new dialog on every click of the wait-time row.
   */
  private WaitTimeDialog m_WaitTimeDialog = null;
  /**
   * Plain reset confirmation. Kept in a field so the cancel button and ResetOnClickListener can
   * dismiss it.
   */
  private PopupDialog m_ConfirmResetDialog;
  private TextView residenceMainText = null;
  private TextView residenceNameText = null;

  /**
   * Created when the reset is confirmed and dismissed in startInitializeActivity.
   */
  private LoadingDialog m_LoadingDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // Without the permissions the activity closes and the process is killed. The return skips
      // all view setup below.
      if (!PermissionUtil.permissionCheck(getApplicationContext())){
          finish();
          android.os.Process.killProcess(android.os.Process.myPid());
          return;

      }
      // Pans the window rather than resizing it when the keyboard opens, and keeps the keyboard
      // hidden when the screen first appears.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
              | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      setContentView(R.layout.settings);

      ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
      screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
      screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_TITLE_MENU_SETTING));
      // The name field is set up first so m_EditName is non-null before any other handler can use
      // it.
      setEditName();
      setRemoveEditName();
      setPairingNoSetButton();
      setNews();
      setOwnersManual();
      setHelp();
      setHistory();
      setWaitTime();
      setStorage();
      setFirmwareUp();
      setReset();
      setRule();
      setPrivacyPolicy();
      setAutoTransfer();
      setReceveReservedPhotoReceiveFromAllCamera();
      setResidence();
      setStartupService();
      setLog();
      TextView textView = (TextView) super.findViewById(R.id.textViewAppVersion);
      // The version label is a fixed string rather than a value read from the package.
      textView.setText("Ver.4.10.2.0");
      // Registers a keyboard listener whose callback does nothing, so keyboard changes have no
      // effect here.
      setKeyboardListener(new OnKeyboardVisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }
      });
    } catch (Exception e) {
      // Any exception during setup is only logged, and the screen stays with whatever rows were
      // wired before the failure.
      PhotoGateUtil.writeLog("設定", e);
    }
  }

  /**
   * Shows the current residence and opens ResidenceActivity on tap. The "NextScreen" extra tells
   * that screen which one launched it.
   */
  private void setResidence() {
      View residenceView = findViewById(R.id.settingsItemResidence);
      showSelectedResidence();

      residenceView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              UIUtils.preventDoubleClick(v);
              // 編集（テキストエリア）の表示文字列が空だった場合の処理
              if (m_EditName.getText().toString().equals("")) {
                  m_EditName.setText(m_BeforeEditName);
              }
              Intent intent = new Intent(getApplication(), ResidenceActivity.class);
              intent.putExtra("NextScreen", "SettingsActivity");
              startActivity(intent);
          }
      });
  }

    /**
     * Fills the heading text and the country name. onStart calls it too, so a country picked on
     * the residence screen shows on return.
     */
    private void showSelectedResidence() {
        residenceMainText = findViewById(R.id.textViewSettingsItemResidence);
        residenceNameText = findViewById(R.id.residenceCountry);
        final Context context = getApplicationContext();
        String settingsResidenceText = context.getString(R.string.iA202_001);
        residenceMainText.setText(settingsResidenceText);

        String resetCountryValue = Utils.INSTANCE.getCountryName(context);
        residenceNameText.setText(resetCountryValue);
    }

    /**
     * Runs after layout through post() so getLineCount reflects the wrapped text. If the country
     * name wraps, the heading and country are merged into one two-line text and the separate name
     * view is hidden.
     */
    private void setUpContentTextView() {
        final Context context = getApplicationContext();
        residenceNameText.post(new Runnable() {
            @Override
            public void run() {
                // 国名が複数行になる場合は見出しの下に改行して表示する
                if (residenceNameText.getLineCount() > 1) {
                    String addTargetTextAndSeparatorText = context.getString(R.string.iA202_001) + "\n";
                    String resetValueString =  addTargetTextAndSeparatorText + Utils.INSTANCE.getCountryName(context);
                    residenceMainText.setText(resetValueString);
                    residenceNameText.setVisibility(View.GONE);
                }
            }
        });
    }

  /**
   * Re-runs the startup-service setup because the paired camera list can change while this screen
   * is stopped. The row's visibility is decided again from fresh data.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    setStartupService();
  }

  /**
   * Same steps as onBack: an empty name is replaced by the last non-empty one, so an empty name is
   * never saved.
   */
  @Override
  public void onBackPressed() {
    // 編集（テキストエリア）の表示文字列が空だった場合の処理
    if (m_EditName.getText().toString().equals("")) {
        m_EditName.setText(m_BeforeEditName);
    }
    m_EditName.setIsEditing(false);
    PhotoGateUtil.setName(getApplicationContext(), m_EditName.getText().toString());
    finish();
    super.onBackPressed();
  }

  /**
   * Releases the view tree under the settings root after the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    View rootView = findViewById(R.id.rootSettings);
    PhotoGateUtil.cleanupView(rootView);
  }

  /**
   * Used by the title bar's back arrow. It saves the name and finishes without calling the system
   * back handling.
   */
  private void onBack() {
    // 編集（テキストエリア）の表示文字列が空だった場合の処理
    if (m_EditName.getText().toString().equals("")) {
        m_EditName.setText(m_BeforeEditName);
    }
    m_EditName.setIsEditing(false);
    PhotoGateUtil.setName(getApplicationContext(), m_EditName.getText().toString());
    finish();
  }

  /**
   * Loads the saved name, then attaches the editor-action, click and text-change listeners that
   * keep m_BeforeEditName and the saved name in step.
   */
  private void setEditName() {
    m_EditName = (EditTextEx) findViewById(R.id.editTextName);
    m_EditName.setText(PhotoGateUtil.getName());
    m_EditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 編集（テキストエリア）の表示文字列が空の場合は処理しない。
        if (v.getText().toString().equals("")) {
          return true;
        }
        m_EditName.setIsEditing(false);
        PhotoGateUtil.setName(getApplicationContext(), v.getText().toString());
        // Returning false after saving lets the default action for the key still run.
        return false;
      }
    });
    m_EditName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the first tap of an edit session records the starting text, so later taps in the
        // same session don't overwrite it.
        if (!m_EditName.getIsEditing()) {
          m_EditName.setIsEditing(true);
          m_BeforeEditName = ((TextView) v).getText().toString();
        }
      }
    });
    m_EditName.addTextChangedListener(new TextWatcher() {
      // 編集（テキストエリア）の入力値が変更された時のイベント。
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void afterTextChanged(Editable s) {
          // 編集（テキストエリア）の表示文字列が空の場合は”１つ前に有効だった値へ戻す”
          // ためにｍBeforeEditNameの更新を行わない。
          String changeStr = s.toString();
          // Backspacing "CAM01" one character at a time stores "CAM0", "CAM", "CA", "C" and then
          // skips "". The name restored later is therefore "C".
          if (!changeStr.equals("")) {
            m_BeforeEditName = changeStr;
          }
      }
    });
    // Filters are set after setText, so they apply only to later input and not to the loaded name.
    m_EditName.setFilters(FILTERS);
    m_EditName.setSelection(m_EditName.getText().length());
    // The second call wins, leaving the cursor at the start of the text.
    m_EditName.setSelection(0);
  }

	/**
	 * Clear button for the name. The non-empty text is saved first so it can be restored if the
	 * user leaves the field empty.
	 */
	private void setRemoveEditName() {
		ImageView ivRemove=(ImageView)findViewById(R.id.removeEditTextName);
		ivRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clear button can be tapped only after setEditName has set m_EditName. The
				// null check returns early in that case.
				if(m_EditName == null){
					return;
				}
				if(!m_EditName.getText().toString().equals("")){
					m_BeforeEditName = m_EditName.getText().toString();
				}
        m_EditName.setText("");
			}
		});
	}

	/**
	 * The pairing button opens the help screen, the same destination as the help row.
	 */
	private void setPairingNoSetButton(){
		Button btnPairingNoSet=(Button)findViewById(R.id.buttonPairingNoSet);
		btnPairingNoSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIUtils.preventDoubleClick(v);
				if (m_EditName.getText().toString().equals("")) {
					m_EditName.setText(m_BeforeEditName);
				}
				UIUtils.moveHelpActivity(SettingsActivity.this);
			}
		});
	}
  
  /**
   * Each tap builds a new WaitTimeDialog, so the pickers always start from the stored value.
   */
  private void setWaitTime() {
    View villWaitTime = findViewById(R.id.settingsItemWaitTime);
    villWaitTime.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtils.preventDoubleClick(v);
        // 編集（テキストエリア）の表示文字列が空だった場合の処理
        if (m_EditName.getText().toString().equals("")) {
          m_EditName.setText(m_BeforeEditName);
        }
        if (m_WaitTimeDialog != null) {
          m_WaitTimeDialog = null;
        }
        // ダイヤログの表示
        m_WaitTimeDialog = new WaitTimeDialog();
        m_WaitTimeDialog.show();
      }
    });
  }
  
  /**
   * Two single-digit pickers edit a value as tens and units. The user can reach 1 to 99, never 00.
   */
  private class WaitTimeDialog implements CustomTimePicker.OnTimeChangedListener {
    private View m_Layout;
    private AlertDialog m_Dialog;
    private CustomTimePicker m_DigitPicker1;
    private CustomTimePicker m_DigitPicker2;
    
    public WaitTimeDialog(){
      //GPS更新間隔をダイアログで設定させる
      m_Layout = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.wait_time, (ViewGroup)findViewById(R.id.rootWaitTime));
      // A negative stored value is shown as 60.
      int wait = PhotoGateUtil.getWaitTime();
      if( wait < 0 ) {
        wait = 60;
      }
      m_DigitPicker1 = ((CustomTimePicker)m_Layout.findViewById(R.id.customTimePicker1));
      m_DigitPicker1.setRange(0, 9);
      m_DigitPicker1.setOnChangeListener(this);
      // A value of 45 shows 4 in the first picker and 5 in the second.
      m_DigitPicker1.setVal(wait / 10);
      m_DigitPicker2 = ((CustomTimePicker)m_Layout.findViewById(R.id.customTimePicker2));
      m_DigitPicker2.setRange(0, 9);
      m_DigitPicker2.setOnChangeListener(this);
      m_DigitPicker2.setVal(wait % 10);
      ((CustomButton)m_Layout.findViewById(R.id.btnWaitDialogOK)).setCallback(new CustomButton.CustomButtonCallback() {

        @Override
        public void onClick() {
          // Digits 4 and 5 are stored as 45. Cancel closes the dialog without saving.
          int val = m_DigitPicker1.getVal() * 10 + m_DigitPicker2.getVal();
          PhotoGateUtil.setWaitTime(val);
          m_Dialog.cancel();
        }
      });
      ((CustomButton)m_Layout.findViewById(R.id.btnWaitDialogCancel)).setCallback(new CustomButton.CustomButtonCallback() {

        @Override
        public void onClick() {
          m_Dialog.cancel();
        }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
      builder.setView(m_Layout);
      m_Dialog = builder.create();
      // Called here so the message shows the starting value before any picker moves.
      updateWaitTimeMessage();
    }
    
    @Override
    public void onTimeChanged(CustomTimePicker picker, int val) {
      //ダイヤルの変更を検出
      int digit1val = m_DigitPicker1.getVal();
      int digit2val = m_DigitPicker2.getVal();
      // When both digits reach zero, the picker just moved is set to 1. Rolling the tens to 0 with
      // units 0 gives 10, and rolling the units to 0 with tens 0 gives 01.
      if( digit1val == 0 && digit2val == 0) {
        picker.setVal(1);
      }
      // メッセージの更新
      updateWaitTimeMessage();
    }
    
    private void updateWaitTimeMessage() {
      // インターバル取得
      int digit1val = m_DigitPicker1.getVal();
      int digit2val = m_DigitPicker2.getVal();
      int valResult = digit1val * 10 + digit2val;
      // The two-digit value is formatted as a decimal string and placed into the message format
      // resource.
      String strInterval = Integer.valueOf(valResult).toString();
      
      // メッセージフォーマット取得
      String strFmt = getString(R.string.SETTINGS_GPS_TIME_MESSAGE);
      
      // メッセージの作成
      String strMsg = String.format(strFmt, strInterval);
      ((TextView)m_Layout.findViewById(R.id.txtSetValue)).setText(strMsg);
    }
    
    public void show() {
      m_Dialog.show();
    }
  };

    /**
     * The startup-service row stays visible only if the device supports Bluetooth and at least one
     * paired camera supports BLE. Otherwise the row is hidden and no listener is attached.
     */
    private void setStartupService() {
		final boolean isSupportBLE;
        List<BTManagerService.BTCameraInfo> BTComeraList = PhotoGateUtil.getPairedCameraInformations();
        boolean hasBTCamera = false;
        if(BTComeraList != null){
            for(BTManagerService.BTCameraInfo info : BTComeraList){
                if(info.isBLESupportCamera()){
                    hasBTCamera = true;
                    break;
                }
            }
        }
        if(PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext()) && hasBTCamera){
		    //Bluetoothが使える＆ペアリング済みカメラがある場合
            isSupportBLE = true;
        }else {
		    //それ以外
            isSupportBLE = false;
        }
		if(!isSupportBLE) {
			View view = findViewById(R.id.settingsStartupService);
			view.setVisibility(View.GONE);
		}else{

			updateStartupServiceSetting();
			Switch switchButton = (Switch)findViewById(R.id.switchStartupService);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The new value is taken by inverting the stored flag, not from the switch
					// argument. updateStartupServiceSetting then re-syncs the switch to what was
					// stored.
					boolean isOnBefore = PhotoGateUtil.isStartUpService();

					PhotoGateUtil.setStartUpService(!isOnBefore);
					updateStartupServiceSetting();


					// A change in either direction sends the same setup action to
					// BTManagerService, so the service can start or stop to match the new flag.
					if (isOnBefore && !PhotoGateUtil.isStartUpService()) {
						//ことなる場合起動状態など変更するように
						Intent intent = new Intent(getApplicationContext(), BTManagerService.class);
						intent.setAction("actionSetupService");
						startService(intent);
					} else if (!isOnBefore && PhotoGateUtil.isStartUpService()) {
						//ことなる場合起動状態など変更するように
						Intent intent = new Intent(getApplicationContext(), BTManagerService.class);
						intent.setAction("actionSetupService");
						startService(intent);
					}
				}
			});
		}
	}
	/**
	 * Sets the switch from the stored flag. Both setup and the change listener call it.
	 */
	private void updateStartupServiceSetting() {
		Switch switchButton = (Switch)findViewById(R.id.switchStartupService);
		boolean bOn = PhotoGateUtil.isStartUpService();
		switchButton.setChecked(bOn);
	}

  /**
   * Uses the same invert-then-resync pattern as the startup-service switch, but for the
   * auto-receive flag.
   */
  private void setAutoTransfer() {
	  updateAutoTransferSetting();
	  Switch viewSwitch = (Switch)findViewById(R.id.switchAutoTransferSetting);
	  viewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		  @Override
		  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			  boolean isOnBefore = PhotoGateUtil.isAutoRecieve();

			  PhotoGateUtil.setAutoRecieve(!isOnBefore);
			  updateAutoTransferSetting();
		  }
	  });
  }
  private void updateAutoTransferSetting(){
	  Switch viewSwitch = (Switch)findViewById(R.id.switchAutoTransferSetting);
	  viewSwitch.setChecked(PhotoGateUtil.isAutoRecieve());
  }

  /**
   * The reset row routes through the RED camera dialog first when paired RED cameras exist.
   * Otherwise it goes straight to the plain confirmation.
   */
  private void setReset() {
    View vLayout = findViewById(R.id.settingsItemReset);
    vLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
          UIUtils.preventDoubleClick(v);
          // 編集（テキストエリア）の表示文字列が空だった場合の処理
          if (m_EditName.getText().toString().equals("")) {
              m_EditName.setText(m_BeforeEditName);
          }
          List<REDCameraInfo> deleteTarget = Utils.INSTANCE.getPairedREDCameraList();
          if (deleteTarget != null && !deleteTarget.isEmpty()) {
              // Recording INIT in display marks the RED flow as pending, so onResume can continue
              // it after the user returns from another screen.
              display = DeleteConfirmDialogManager.DIALOG_TYPE.INIT;
              showDeleteREDConfirmDialog(deleteTarget, display);
          } else {
              showDeleteConfirmDialog();
          }
      }
    });
  }

  /**
   * The default button starts the reset. Cancel dismisses the dialog and drops any pending RED
   * state, so onResume won't reopen a dialog.
   */
  private void showDeleteConfirmDialog() {
    m_ConfirmResetDialog = new PopupDialog();
    m_ConfirmResetDialog.setMessage(getResources().getString(R.string.M_MSG_WINDOW_RESET));
    m_ConfirmResetDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
            R.string.SETTING_INITIALIZED_BTN, new ResetOnClickListener()));
    m_ConfirmResetDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT,
            R.string.M_NAME_WINDOW_CANCEL, new PopupDialog.PopupDialogCallback() {
        @Override
        public void onClick() {
            m_ConfirmResetDialog.dismiss();
            clearDeleteTargetREDCameraInfo();
        }
    }));
    m_ConfirmResetDialog.show(getSupportFragmentManager(), "SETTING_RESET");
  }

  /**
   * NO_DIALOG means no RED confirmation is pending. Any other value makes onResume re-check
   * pairing and show the matching dialog.
   */
  private DeleteConfirmDialogManager.DIALOG_TYPE display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;
  /**
   * RED cameras awaiting deletion. onResume narrows it and clearDeleteTargetREDCameraInfo resets
   * it to null.
   */
  private List<REDCameraInfo> targetList = null;
  /**
   * Stores the targets for onResume and passes their product names, in list order, to the dialog
   * of the given type.
   */
  private void showDeleteREDConfirmDialog(final List<REDCameraInfo> deleteTarget, final DeleteConfirmDialogManager.DIALOG_TYPE type) {
    targetList = deleteTarget;
    List<String> productNameList = new ArrayList<>();
    for (REDCameraInfo redCameraInfo : deleteTarget){
        productNameList.add(redCameraInfo.getProductName());
    }
    DeleteConfirmDialogManager deleteConfirmDialogManager = new DeleteConfirmDialogManager(this);
    deleteConfirmDialogManager.setDelegate(this);
    deleteConfirmDialogManager.createDeleteConfirmDialog(getApplicationContext(), type, productNameList);
  }
  /**
   * The user accepted the RED dialog. The pending state is cleared and the final reset
   * confirmation is shown.
   */
  @Override
  public void doExec(CustomButton view) {
    display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;
    showDeleteConfirmDialog();
  }

  /**
   * Cancelling the RED dialog drops the pending state, so onResume shows nothing.
   */
  @Override
  public void doCancel(CustomButton view) {
    clearDeleteTargetREDCameraInfo();
  }
  @Override
  public void doOpenSetting(CustomButton view) {
    // nop
  }

  /**
   * Returns the RED flow to its idle state. Cancel paths and the reset itself call it.
   */
  private void clearDeleteTargetREDCameraInfo() {
    display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;
    targetList = null;
  }

  /**
   * Runs the full reset. Two runnables each call startInitializeActivity, and only the second call
   * finishes the activity. The loading dialog therefore stays up until both the reset work and the
   * minimum display time are done.
   */
  private class ResetOnClickListener implements PopupDialog.PopupDialogCallback {
    //処理中ダイアログの最短表示時間
    private int PROGRESS_TIME_MIN = 1000;
    /**
     * Set by whichever of the two runnables reaches startInitializeActivity first. The other one
     * then does the finish.
     */
    private volatile boolean isResetComplete = false;
    @Override
    public void onClick() {
      m_LoadingDialog = new LoadingDialog();
      m_LoadingDialog.setUpperTextId(R.string.COMMON_PROCESSING);
      m_LoadingDialog.show(getSupportFragmentManager(), "LOADING_DIALOG");
      //既にあれば閉じる
      m_ConfirmResetDialog.dismiss();
      // The Handler binds to the current thread's looper, so the reset work and the delayed
      // runnable both run on that thread.
      Handler handler = new Handler();
      handler.post(new Runnable() {
        @Override
        public void run() {
          //登録情報の初期化
          AWSUtil.GetInstance().updateNSMBStatusCancel();
          //初期化中フラグ
          PhotoGateUtil.setFinishingResetFlag(true);
          //全リセット
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
          // The default preferences are cleared first, and the defaults below are written after
          // the clear, so the clear does not erase them.
          prefs.edit().clear().commit();
          //名前リセット
          PhotoGateUtil.setName(SettingsActivity.this, PhotoGateUtil.createName());

          // 規約同意の初期化
          PhotoGateUtil.setSavedVersionCode(SettingsActivity.this);
          // Records the current version code and marks the terms as agreed, so the reset does not
          // send the user back through the terms screen.
          PhotoGateUtil.setServiceTermAgreement(true);
          
          //GPS更新間隔のリセット
          PhotoGateUtil.setWaitTime(60);
          
          //キャッシュの削除
          final File dir = getCacheDir();
          // Recursively removes the app cache directory. Database caches are emptied separately
          // below.
          deleteDir(dir);
          CacheDataDB db = CacheDataDB.getInstance(SettingsActivity.this);
          db.deleteAll();

          CacheZoomImage zoomImageDb = CacheZoomImage.getInstance(SettingsActivity.this);
          zoomImageDb.deleteAll();
          
          //コピー履歴の削除
          CopyHistoryDB oldDb = CopyHistoryDB.getInstance(SettingsActivity.this);
          oldDb.deleteAll();
          
          //接続履歴の削除(古い接続)
          ConnectHistoryDB connectDb = ConnectHistoryDB.getInstance(SettingsActivity.this);
          connectDb.deleteAll();
          
          //接続履歴の削除(新しい接続)
          BTConnectHistoryDB btDb = BTConnectHistoryDB.getInstance(SettingsActivity.this);
          btDb.deleteAll();

          //受信済みお知らせのチャンネル情報の初期化
          CameraRemoteNotificationManager notiManager = CameraRemoteNotificationManager.getInstance();
          notiManager.resetSaveChannelInfo();
          //BT
          if(PhotoGateUtil.isOverLollipop()) {
							//Bluetoothが使える場合
              if(PhotoGateUtil.isBluetoothSupportedDevice(SettingsActivity.this)) {
                  //サービス削除
                  Intent intent = new Intent(SettingsActivity.this, BTManagerService.class);
                  intent.setAction("removePairingAll");
                  startService(intent);
              }
          }
          List<FWUpInfo> fwUpList = PhotoGateUtil.getFirmwareUpdateInfo();
          if(fwUpList != null) {
            for (FWUpInfo info : fwUpList) {
              if(info.strSaveDir != null) {
                //ファイルの削除
                File parent = new File(info.strSaveDir);
                if (parent.exists()) {
                  // The name is cut from the last "/" onward. For example, ".../fw/abc.bin" gives
                  // "/abc.bin", and new File(dir, "/abc.bin") resolves to dir/abc.bin.
                  String enDir = info.strURL.substring(info.strURL.lastIndexOf("/"));
                  File file = new File(info.strSaveDir, enDir);
                  if (file.exists()) {
                    PhotoGateUtil.writeLog("Reset", "ダウンロードファイルの削除");
                    file.delete();
                    // File.delete on a directory succeeds only when it is empty, so the file is
                    // removed before its folder.
                    parent.delete();
                  }else{
                      parent.delete();
                  }
                }
              }
              // Each entry's update-info file is deleted whether or not a download folder existed.
              PhotoGateUtil.deleteUpdateInfoFile(info);
            }
            PhotoGateUtil.writeLog("Reset", "アップデート情報の削除");
            // The emptied list is stored back, so no firmware update entries remain.
            fwUpList.clear();
            PhotoGateUtil.setFirmwareUpdateInfo(fwUpList);
          } 
          PhotoGateUtil.setCurrentBLETarget(SettingsActivity.this, null);
          PhotoGateUtil.setModifyPushNotification(true);
          PhotoGateUtil.setCameraInfo(new ArrayList<>());
          // An empty camera list and version "0.0" are set before the reload below runs.
          PhotoGateUtil.setLoadCameraInfoAppVersion("0.0");
          CategoryCameraInfoManager.getInstance().loadCategoryAndCameraInfo();
          clearDeleteTargetREDCameraInfo();
          PhotoGateUtil.setMentionInfo(new ArrayList<>());
          PhotoGateUtil.setNewReceiveImageFromCamera(false);
          PhotoGateUtil.setAutoRecieve(true);
          PhotoGateUtil.setReceveReservedPhotoReceiveFromAllCamera(true);
          PhotoGateUtil.resetEnableLaunchFunctionCountUp();
          PhotoGateUtil.resetFunctionLauncedCount();
          PhotoGateUtil.resetFunctionAutoLaunchCount();
		  BTManagerUtil.clearNoProductCamera();


          Context context = getApplicationContext();
          // An empty residence code clears the chosen country.
          Utils.INSTANCE.setResidenceCode(context, "");
          // アプリケーションのリセットと同時に、更新URL、及び更新日時を削除する
          AWSUtil.GetInstance().setUpdateURL("");
          AWSUtil.GetInstance().clearUpdateInfoFinishTime();
          Utils.INSTANCE.clearUpdateDialogInfo();
          // First rendezvous call. For example, if this work ends at 200 ms, the call only sets
          // the flag, and the 1000 ms runnable then finishes the screen.
          startInitializeActivity();
        }
      });

      // If the reset work takes 1500 ms, this runnable is already queued and runs right after it,
      // so the finish happens at about 1500 ms.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          startInitializeActivity();
        }
      }, PROGRESS_TIME_MIN);
    }

    /**
     * The first call only sets the flag. The second dismisses the loading dialog, returns
     * RESULT_OK to the caller and finishes.
     */
    private synchronized void startInitializeActivity() {
      if(isResetComplete) {
        m_LoadingDialog.dismiss();
        setResult(Activity.RESULT_OK, null);
        finish();
      } else {
        isResetComplete = true;
      }
    }

    /**
     * Deletes depth-first and stops at the first child that can't be removed. A null directory
     * returns false.
     */
    private boolean deleteDir(File dir) {
      if (dir == null) {
        return false;
      }
      if (dir.isDirectory()) {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
          boolean success = deleteDir(new File(dir, children[i]));
          if (!success) {
            return false;
          }
        }
      }
      // The directory is now empty so delete it
      return dir.delete();
    }
  }

  /**
   * 入力検証フィルタ
   */
  private static class MyFilter implements InputFilter {

    /**
     * Returns the chunk unchanged or drops all of it. Pasting "AB C" inserts nothing because of
     * the space. A deletion passes an empty source, which fails the pattern but is returned as ""
     * anyway, so deleting still works.
     */
    @Override
    public CharSequence filter(
      CharSequence source
      , int start
      , int end
      , Spanned dest
      , int dstart
      , int dend
    ) {
      CharSequence pass = source;
      if (!source.toString().matches(NAME_INPUT_FILTER)) {
        pass = "";
      }
      return pass;
    }
  }
  
  // タイトルの「＜」ボタンDelegate処理
  private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
    /**
     * The title bar's back arrow goes through onBack, so the name is saved the same way as with
     * the system back key.
     */
    @Override
    public void didClickBack(){
      onBack();
    }
  }


	/**
	 * Opens LoadWebPageActivity with the manual URL from resources, passed under the
	 * "OWNERS_MANUAL" key.
	 */
	private void setOwnersManual(){
		View ownersManualView = findViewById(R.id.settingsOwnersManual);
		ownersManualView.setOnClickListener(new View.OnClickListener() {

		  @Override
		  public void onClick(View v) {
              UIUtils.preventDoubleClick(v);
              // 編集（テキストエリア）の表示文字列が空だった場合の処理
              if (m_EditName.getText().toString().equals("")) {
            	  m_EditName.setText(m_BeforeEditName);
              }
			  Intent intent = new Intent(getApplication(), LoadWebPageActivity.class);
			  intent.putExtra("OWNERS_MANUAL", getResources().getString(R.string.OWNERS_MANUAL_LINK_URL));
			  startActivity(intent);
		  }
		});
	}
	/**
	 * Opens the news list. The unread marker on this row is refreshed in onResume.
	 */
	private void setNews(){
	  View onClickView = findViewById(R.id.settingsItemNews);
	  onClickView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
              UIUtils.preventDoubleClick(v);
              // 編集（テキストエリア）の表示文字列が空だった場合の処理
              if (m_EditName.getText().toString().equals("")) {
            	  m_EditName.setText(m_BeforeEditName);
              }
		  Intent intent = new Intent(getApplication(), NewsActivity.class);
		  startActivity(intent);
		}
	  });
	}

	/**
	 * Opens help through the same helper as the pairing button.
	 */
	private void setHelp() {
		View onClickView = findViewById(R.id.settingsItemHelp);
		onClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                UIUtils.preventDoubleClick(v);
                // 編集（テキストエリア）の表示文字列が空だった場合の処理
                if (m_EditName.getText().toString().equals("")) {
              	  m_EditName.setText(m_BeforeEditName);
                }
			  UIUtils.moveHelpActivity(SettingsActivity.this);
			}
		});
	}


  	/**
  	 * Opens the terms-of-use screen through UIUtils.
  	 */
  	private void setRule(){
		View onClickView = findViewById(R.id.settingsItemRule);
		onClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                UIUtils.preventDoubleClick(v);
                // 編集（テキストエリア）の表示文字列が空だった場合の処理
                if (m_EditName.getText().toString().equals("")) {
                	m_EditName.setText(m_BeforeEditName);
                }
				UIUtils.moveRuleActivity(SettingsActivity.this);
			}
		});
	} 

	/**
	 * Opens the privacy policy screen through UIUtils.
	 */
	private void setPrivacyPolicy(){
	  View onClickView = findViewById(R.id.settingsItemPrivatePolicy);
	  onClickView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		  UIUtils.preventDoubleClick(v);
		  // 編集（テキストエリア）の表示文字列が空だった場合の処理
		  if (m_EditName.getText().toString().equals("")) {
		    m_EditName.setText(m_BeforeEditName);
		  }
		  UIUtils.movePrivacyPolycyActivity(SettingsActivity.this);
		}
	  });
	}

	/**
	 * Passes this class name so FirmwareUpSelectActivity knows which screen opened it.
	 */
	private void setFirmwareUp(){
	  View onClickView = findViewById(R.id.settingsItemFirmwareUp);
	  onClickView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		  UIUtils.preventDoubleClick(v);
		  // 編集（テキストエリア）の表示文字列が空だった場合の処理
		  if (m_EditName.getText().toString().equals("")) {
		    m_EditName.setText(m_BeforeEditName);
		  }
		  Intent intent = new Intent(getApplication(), FirmwareUpSelectActivity.class);
		  intent.putExtra(FirmwareUpSelectActivity.SCREEN_MOVE_PARAMETER, SettingsActivity.class.getName());
		  startActivity(intent);
		}
	  });
	}
	
  /**
   * Opens ConnectionHistoryActivity.
   */
  private void setHistory() {
    // コピー履歴画面へ遷移
    View onClickView = findViewById(R.id.settingsItemHistory);
    onClickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          UIUtils.preventDoubleClick(v);
          // 編集（テキストエリア）の表示文字列が空だった場合の処理
          if (m_EditName.getText().toString().equals("")) {
        	  m_EditName.setText(m_BeforeEditName);
          }
          Intent intent = new Intent(getApplication(), ConnectionHistoryActivity.class);
          startActivity(intent);
      }
    });
  }


	/**
	 * Shows the SD label only when the saved destination exists and lies on removable storage.
	 * Otherwise it shows the default storage label.
	 */
	private void showCurrentStorage() {
		Log.d(LOG_TAG, "--> showCurrentStorage");

		TextView storageName = (TextView)findViewById(R.id.textViewStorage);
		
		//選択タブを判断し、データの表示
		int resId = R.string.STORAGE_BODY;
		String nowSetStorage = PhotoGateUtil.getSaveDestination();
		File file = new File(nowSetStorage);
			if(file.exists() && Environment.isExternalStorageRemovable(file)) {
				resId = R.string.STORAGE_SD;
			}
		storageName.setText(resId);

		Log.d(LOG_TAG, "--> showCurrentStorage");
	}
  
	/**
	 * The label is filled here and again in onStart, so a choice made in SelectStorageActivity
	 * shows on return.
	 */
	private void setStorage() {
    View onClickView = findViewById(R.id.settingsItemStorage);
		
		showCurrentStorage();
		
		onClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.preventDoubleClick(v);
				// 編集（テキストエリア）の表示文字列が空だった場合の処理
				if (m_EditName.getText().toString().equals("")) {
					m_EditName.setText(m_BeforeEditName);
				}
				Intent intent = new Intent(getApplication(), SelectStorageActivity.class);
		        startActivity(intent);
            }
		});
	}
	
	/**
	 * Uses the first child of the content view as the root. Each layout pass compares the full
	 * root height with the visible window frame.
	 */
	public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
		final View activityRootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect r = new Rect();
			private boolean wasOpened;
			
			@Override
			public void onGlobalLayout() {
				activityRootView.getWindowVisibleDisplayFrame(r);
				
				// 表示領域との高さの差でキーボードの開閉を判断する
				int heightDiff = activityRootView.getRootView().getHeight() - r.height();
				// A gap of more than 100 pixels counts as the keyboard being open. For example,
				// 1920 minus a visible 1100 gives 820, so the keyboard counts as shown.
				boolean isShown = heightDiff > 100;
				
				// wasOpened starts false, so the listener is called only when the state flips, not
				// on every layout pass.
				if (isShown == wasOpened) {
					return;
				}
				
				wasOpened = isShown;
				listener.onVisibilityChanged(isShown);
			}
		});
	}
	
	/**
	 * Receives keyboard open and close changes from setKeyboardListener.
	 */
	public interface OnKeyboardVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
	
	/**
	 * The log row and its two buttons are shown only when the saved name starts with the prefix
	 * tested here. Otherwise all four views are hidden.
	 */
	private void setLog() {
		View layoutLog = findViewById(R.id.settingsItemLog);
		View viewLogLine = findViewById(R.id.lineLog);
		Button btnView = (Button)findViewById(R.id.buttonLogView);
		Button btnShare = (Button)findViewById(R.id.buttonLogShare);
		
		String currentName = PhotoGateUtil.getName();
		if(currentName.startsWith("ffdbg")){
			layoutLog.setVisibility(View.VISIBLE);
			viewLogLine.setVisibility(View.VISIBLE);
			btnView.setVisibility(View.VISIBLE);
			btnShare.setVisibility(View.VISIBLE);
		
			btnView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The log is read from the root of external storage and offered to other
						// apps as a single file URI with a text type.
						final String sdRoot = Environment.getExternalStorageDirectory().getPath()+"/";
						final String PhotoGateLog = "PhotoGateLog.txt";    //フォトゲート
						
						String File1 = sdRoot+PhotoGateLog;
						Uri uri = Uri.fromFile(new File(File1));
						
						ArrayList<Uri> uris = new ArrayList<Uri>();
						uris.add(uri);
						
						Intent intentSend = new Intent();
						intentSend.setAction(Intent.ACTION_SEND);
						intentSend.putExtra(Intent.EXTRA_STREAM, uri);
						intentSend.setType("text/*");
						startActivity(intentSend);
					} catch (Exception e) {
						Log.d("SettingsActivity", "Error");
					}
				}
			});
			
			btnShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Share sends three log files from the external storage root in one
						// multiple-item intent. Errors are only logged at debug level.
						final String sdRoot = Environment.getExternalStorageDirectory().getPath()+"/";
						final String PhotoGateLog = "PhotoGateLog.txt";    //フォトゲート
						final String FFIR = "FFIRLog.txt";  //FFIR
						final String FTLP = "FTLPTPIPLog.txt";  //FTLP
						
						String File1 = sdRoot+PhotoGateLog;
						String File3 = sdRoot+FFIR;
						String File4 = sdRoot+FTLP;
						Uri uri1 = Uri.fromFile(new File(File1));
						Uri uri3 = Uri.fromFile(new File(File3));
						Uri uri4 = Uri.fromFile(new File(File4));
						
						ArrayList<Uri> uris = new ArrayList<Uri>();
						uris.add(uri1);
						uris.add(uri3);
						uris.add(uri4);
						
						Intent intentSend = new Intent(Intent.ACTION_SEND_MULTIPLE);
						intentSend.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						intentSend.setType("*/*");
						startActivity(intentSend);
					} catch (Exception e) {
						Log.d("SettingsActivity", "Error");
					}
				}
			});
		}else{
			layoutLog.setVisibility(View.GONE);
			viewLogLine.setVisibility(View.GONE);
			btnView.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
		}
	}

    /**
     * Uses the same invert-then-resync pattern as the other switches, for receiving reserved
     * photos from all cameras.
     */
    private void setReceveReservedPhotoReceiveFromAllCamera() {
		updateReceveReservedPhotoReceiveFromAllCamera();
		Switch viewSwitch = (Switch) findViewById(R.id.switchOrderSetting);
		viewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				boolean isOnBefore = PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera();
				PhotoGateUtil.setReceveReservedPhotoReceiveFromAllCamera(!isOnBefore);
				updateReceveReservedPhotoReceiveFromAllCamera();
			}
		});
	}


	private void updateReceveReservedPhotoReceiveFromAllCamera() {
		Switch viewSwitch = (Switch) findViewById(R.id.switchOrderSetting);
		viewSwitch.setChecked(PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera());
	}

    /**
     * Shows the news marker only while NewsInfoManager reports unread news.
     */
    private void updateNewsNotifyVisibility() {
        View newsNotifyView = findViewById(R.id.viewNewsNotify);
        if(NewsInfoManager.getInstance().exsistUnReadNews()){
            newsNotifyView.setVisibility(View.VISIBLE);
        }else {
            newsNotifyView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the firmware marker when PhotoGateUtil reports that newer firmware exists.
     */
    private void updateFirmwareUpNotifyVisibility() {
        View newsNotifyView = findViewById(R.id.viewFirmwareUpNotify);
        PhotoGateUtil.getFirmwareUpdateInfo();
        boolean isUpgradable = PhotoGateUtil.getIsNewFwExist();
        if(isUpgradable) {
          newsNotifyView.setVisibility(View.VISIBLE);
        } else {
          newsNotifyView.setVisibility(View.GONE);
        }
    }

  /**
   * Refreshes the storage and residence text that child screens may have changed, and starts the
   * screen's analytics trace. onStop ends that trace.
   */
  @Override
  protected void onStart() {
    super.onStart();
    showCurrentStorage();
    showSelectedResidence();
    TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.SETTING_VIEW);
  }

  @Override
  protected void onStop() {
    super.onStop();
    TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.SETTING_VIEW);
  }

  /**
   * Markers are refreshed on every resume. If a RED reset is pending, the flow continues from the
   * current pairing state.
   */
  @Override
  protected void onResume() {
      super.onResume();

      updateNewsNotifyVisibility();
      updateFirmwareUpNotifyVisibility();

      if (display == DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG) {
        return;
      }
      // Without bonding, the RED dialog is shown again as NO_PERMIT_INIT for the same targets.
      boolean bonding = Utils.INSTANCE.checkBondingObtained(getApplicationContext());
      if (!bonding) {
          // ペアリングされていない状態
          display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_PERMIT_INIT;
          showDeleteREDConfirmDialog(targetList, display);
      } else {
          // Narrows the targets to those checkDevicePairedInfo returns. If some remain,
          // INIT_CONFIRM is shown. If none remain, the plain reset confirmation appears instead.
          targetList = Utils.INSTANCE.checkDevicePairedInfo(getApplicationContext(), targetList);
          if (targetList != null && !targetList.isEmpty()) {
              display = DeleteConfirmDialogManager.DIALOG_TYPE.INIT_CONFIRM;
              showDeleteREDConfirmDialog(targetList, display);
          } else {
              showDeleteConfirmDialog();
          }
      }
  }
}
