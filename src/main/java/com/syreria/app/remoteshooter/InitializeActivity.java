/*
 * Runs the launch screen that gates startup and routes to the next screen. onCreate ends the
 * process when the permission check fails, asks for a residence country and then for agreement to
 * the terms of service on first use, and sets up stored settings, analytics, notification
 * channels, the Bluetooth service, a one-time image MIME correction and a move of old SD card
 * folders. After agreement, checkPermission, or onRequestPermissionsResult when a system dialog
 * was shown, leads either to the tutorial or to the logo download. Both paths end in
 * mLogoViewCallback.complete, which opens MainActivity or ResidenceActivity and finishes this
 * activity. isMoveScreen blocks repeated taps on the terms view until onActivityResult clears it.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseHelper;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.termofagreement.AppServiceTermAgreementView;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.notification.LogoView;
import com.syreria.app.remoteshooter.notification.NotificationUtils;
import com.syreria.app.remoteshooter.setting.PrivacyPolicyActivity;
import com.syreria.app.remoteshooter.setting.RuleActivity;
import com.syreria.app.remoteshooter.tutorial.TutorialActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Implementing the ActivityCompat callback lets onRequestPermissionsResult pick up the startup
 * flow once a permission request returns.
 */
public class InitializeActivity extends Activity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

	// ログ用タグ
	private final String LOG_TAG = InitializeActivity.class.getName();

	// ロボ画面に渡す待ち時間デフォルト値
	public final static int DEFAULT_WAIT_TIME = 60;

	private static final String EXECUTE_DATE = "-%04d.%02d%02d";

	/** アプリ利用規約の画面リクエストコード */
	public static final int REQUEST_APP_SERVICE_TERM_AGREEMENT = 101;
	/** プライバシーポリシーの画面リクエストコード */
	public static final int REQUEST_PRIVACY_POLICY = 102;
	/**
	 * Request code for the tutorial; onActivityResult answers it by showing the logo and starting
	 * the download that ends in mLogoViewCallback.
	 */
	private final int REQUEST_TUTORIAL = 100;

	/**
	 * Set true before the terms view opens a dialog or screen, so further taps are ignored;
	 * cleared in onActivityResult for the three request codes. It stays true after the agreement
	 * dialog, because that path starts no screen for a result.
	 */
	private boolean isMoveScreen = false; // 遷移中判定

	/**
	 * True only when the terms view was shown during this launch; the permission flow then opens
	 * the tutorial instead of going straight to the logo download.
	 */
	private boolean isShowAppTermAgreement = false; // アプリ利用規約の表示済み判定

	private final String FUJIFILM_FOLDER = "/fujifilm";
	private final String RECEIVE_FOLDER = "/Photo Receiver";
	private final String OLD_RECEIVE_FOLDER = "/Photo Receiver";
	private final String OLD_RECEIVE_FOLDER_SD = "/Photo Receiver(SD)";
	private final String MIMETYPE_CHECKED_FILE = "MimeTypeChecked.txt";
	/**
	 * Appended to the receive folder path as a SQL LIKE pattern; the % matches any characters, so
	 * every .jpg in that folder or below it matches.
	 */
	private final String JPEG_KEYWORD = "/%.jpg";

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception in the steps below is logged at the catch, and onCreate then goes on to
		// the SD folder move after it.
		try {
			if(PermissionUtil.permissionCheck(this)){
				// 画面作成
				setContentView(R.layout.initialize);

				// ユーザの操作で再生されたアプリケーションに戻すために、
				// 前に存在しているMainActivityを終了させる
				int flags = getIntent().getFlags();
				// The launch only brought an existing task to the front, so this instance
				// finishes; the return also skips every later step of onCreate, including the SD
				// folder move.
				if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
					PhotoGateUtil.writeLog(LOG_TAG,
							"Camera Remote Application is Launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT");
					finish();
					return;
				}

				// ロゴ・テクスト背景画像表示用ビュー
				mLogoView = (LogoView) findViewById(R.id.logoview);

				// アプリ利用規約を受け入れ済みかを判定
				if (!PhotoGateUtil.isServiceTermAgreement()) {
					// 居住国が未設定の場合は居住国選択画面を表示
					Context context = getApplication();
					// With no residence country stored, the country screen opens first, and the
					// return leaves this activity unfinished and skips the remaining setup.
					final String input = Utils.INSTANCE.getCountryCode(context);
					if (input.isEmpty()) {
						Intent intent = new Intent(context, ResidenceActivity.class);
						startActivity(intent);
						return;
					} else {
						isShowAppTermAgreement = true;

						// アプリ利用規約の画面を起動
						AppServiceTermAgreementView view = (AppServiceTermAgreementView) findViewById(R.id.appServiceTermAgreementView);
						view.setVisibility(View.VISIBLE); // アプリ利用規約の画面を表示
						// All three handlers check and set isMoveScreen first, so only the first
						// tap starts anything.
						view.setDelegat(new AppServiceTermAgreementView.AppServiceTermAgreementViewDelegate() {
							// アプリ利用規約の画面で「同意」ボタンをタップしたときに呼び出される処理
							@Override
							public void didClickAgreement() {
								if (isMoveScreen) return;
								isMoveScreen = true;

								// アラートダイアログで窓アクセスの許諾を促す
								AlertDialog.Builder ad = new AlertDialog.Builder(
										InitializeActivity.this);
								ad.setTitle("");
								ad.setMessage(getString(R.string.M_MSG_WINDOW_PERMISSION));
								// The dialog cannot be cancelled, so the OK button is the only way
								// forward.
								ad.setCancelable(false);

								// アラートダイアログで「OK」が選択されたときに起動
								ad.setPositiveButton(
										getString(R.string.M_NAME_PERMISSION_OK),
										new DialogInterface.OnClickListener() {
											// The agreement is stored before checkPermission runs,
											// because checkPermission does nothing while the
											// agreement is unrecorded; passing true asks for every
											// permission, not only those still missing.
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// アラートダイアログを閉じる
												dialog.dismiss();
												// アプリ利用規約を同意済としてマーク
												PhotoGateUtil.setServiceTermAgreement(true);
												// アプリ利用規約の画面を非表示
												findViewById(R.id.appServiceTermAgreementView)
														.setVisibility(View.INVISIBLE);
												mLogoView.setVisibility(View.VISIBLE);
												// 権限チェックと許可ダイアログを表示
												checkPermission(true);
											}
										});

								AlertDialog dialog = ad.create();
								dialog.show();
							}

							// 「私たちのプライバシーポリシー」がタップされたときに呼び出される処理
							@Override
							public void didClickLinkPrivacuPolucy() {
								if (isMoveScreen) return;
								isMoveScreen = true;
								Intent intent = new Intent(InitializeActivity.this, PrivacyPolicyActivity.class);
								intent.putExtra("PRIVACY_POLICY", getResources().getString(R.string.WEB_APP_PRIVACY_POLICY_URL));
								// The policy URL travels as the PRIVACY_POLICY extra; the
								// returning result only clears isMoveScreen.
								startActivityForResult(intent, REQUEST_PRIVACY_POLICY);
							}

							// 「このアプリのご使用に関するルール」がタップされたときに呼び出される処理
							@Override
							public void didClickLinkRule() {
								if (isMoveScreen) return;
								isMoveScreen = true;
								Intent intent = new Intent(InitializeActivity.this, RuleActivity.class);
								// The rule screen uses the terms request code, and its result only
								// clears isMoveScreen.
								startActivityForResult(intent, REQUEST_APP_SERVICE_TERM_AGREEMENT);
							}
						});
					}
				} else {
					// アプリ利用規約を同意済の場合、ロゴ等を表示して権限チェックと許可ダイアログを表示
					findViewById(R.id.appServiceTermAgreementView).setVisibility(View.INVISIBLE);

					// The logo is shown only when no paired camera is stored and the phone is not
					// on the camera's access point; otherwise it stays hidden, and checkPermission
					// later calls complete directly instead of downloading.
					if ((PhotoGateUtil.getPairedCameraInformations() == null ||
							PhotoGateUtil.getPairedCameraInformations().size() == 0) &&
							!RemoteShooterUtil.isConnectedFujifilmCameraAP((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)) ) {
						// ロゴ・テクスト背景画像表示
						mLogoView.setVisibility(View.VISIBLE);
					}

					// 権限チェックと許可ダイアログを表示
					checkPermission(false);
				}

				// アプリ名が存在しない場合は、作成する
				String appName = PhotoGateUtil.getName();
				// The device name is generated once and stored, so later launches keep the same
				// name.
				if (appName == null) {
					appName = createSmartPhoneName();
					PhotoGateUtil.setName(this, appName);
				}

				// 保存先ディレクトリ初期設定（保存先ディレクトリがない場合のみ、ここで初期化する。）
				if (PhotoGateUtil.getSaveDestination() == null) {
					// On first run the save destination defaults to the app's files directory; an
					// existing destination is instead brought up to date by the two methods below.
					PhotoGateUtil.setSaveDestination(this.getApplicationContext(),
							PhotoGateUtil.getFilesDirPath());
				} else {
					// 保存先ディレクトリが旧バージョンのパスがある場合は、変更する。
					this.updateOldDirPath();
					// Android 10（Q）以上でSDカードの保存先が存在する場合、
					// それがSDカードのマウントパスに含まれている場合は移行する
					this.updateSavedSDCardPathOverAndroid10();
	            }

				// アプリ名はffdbg*だった場合、デバッグモードとする
				if (!PhotoGateUtil.getFinishingResetFlag()) {
					// Checked only when the reset-finishing flag is off; getName is not null here
					// because a missing name was just created. A name with the debug prefix turns
					// on app logging and debug mode.
					if (PhotoGateUtil.getName().startsWith("ffdbg")) {
						PhotoGateUtil.setupAppLog();
						PhotoGateUtil.setDebugMode(true);
					} else {
						PhotoGateUtil.setDebugMode(false);
					}
				}

				TraceUtility.setCustomDimensionClientID(this);

				// ClientID取得
				TraceUtility.getClientID(this.getApplicationContext());

				// Firebaseの初期化処理
				FirebaseHelper.initFirebase(getApplicationContext());

				// リモートウェイクアップ機能の対応可否を送信
				if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isSupportedBLEPeripheral()) {
					// Reports whether the device can act as a BLE peripheral on Lollipop or later,
					// sending OK or NG.
					TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.REMOTE_WAKEUP, TraceDefinition.GAAction.BLE_PERIPHERAL, "OK");
				} else {
					TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.REMOTE_WAKEUP, TraceDefinition.GAAction.BLE_PERIPHERAL, "NG");
				}

				// リモートアプリ通知 Channel登録
				// API 26移行の場合
				if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
					// Notification channels exist only on API 26 and later.
					NotificationUtils.create(getApplicationContext(), NotificationUtils.REMOTE_APP_CHANNELS);
				}

				/**
				 * BTManagerServiceをキック（シグナル受信用）
				 */
				if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
					// Lollipop以前、BLE対応されていないスマートフォンの場合、何もしない
					Intent serviceIntent = new Intent(this, BTManagerService.class);
					// A foreground start is used only on API 26 or later when isStartUpService is
					// true; otherwise a plain start is used.
					if (PhotoGateUtil.isStartUpService() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(serviceIntent);
					} else {
						startService(serviceIntent);
					}
				}

				// getPackageInfo can throw NameNotFoundException, which the catch below logs.
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = "Ver:" + info.versionName;
				CharSequence app_name = getText(R.string.app_name);
				String app_ver = app_name + " " + version;

				PhotoGateUtil.writeLog("InitializeActivity", "端末名：" + PhotoGateUtil.getName());
				PhotoGateUtil.writeLog("InitializeActivity", "Android OS：" + Build.VERSION.RELEASE);
				PhotoGateUtil.writeLog("InitializeActivity", app_ver);

				// A negative stored wait time means none is set, so DEFAULT_WAIT_TIME of 60 is
				// stored.
				if (PhotoGateUtil.getWaitTime() < 0) {
					PhotoGateUtil.setWaitTime(DEFAULT_WAIT_TIME);
				}

				// コントロールリスト画面ランチカウントアップフラグをリセット。
				PhotoGateUtil.resetEnableLaunchFunctionCountUp();

				// 製品外カメラリスト初期化
				BTManagerUtil.clearNoProductCamera();

				// ヘルプAWS関連のプロパティ情報保存
				AWSUtil.GetInstance().initializeProperty();

				// JSON読み込みのため、シングルトン作成。
				CategoryCameraInfoManager.getInstance();

				// MIMETYPE変更処理
				File rootFolder = new File(Environment.getExternalStorageDirectory()
						.toString(), FUJIFILM_FOLDER);

				// The MIME correction runs only when the root folder exists on external storage.
				if(rootFolder.exists()){
					File file = new File(rootFolder.getPath(), MIMETYPE_CHECKED_FILE);

					// createNewFile returns true only when the marker file did not exist yet, so
					// the update runs once per marker file; an IOException is caught below.
					boolean createResult = file.createNewFile();
					if(createResult){
						ContentResolver resolver = getContentResolver();
						Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						String rootPath = rootFolder.getPath();
						String path = rootPath + RECEIVE_FOLDER + JPEG_KEYWORD;
						String where = MediaStore.Images.Media.DATA + " like ?" + " AND "
								+ MediaStore.Images.Media.MIME_TYPE + " = ?";

						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						String[] args = {path, "image/*"};
						int resultCount = resolver.update(uri, values, where, args);
						PhotoGateUtil.writeLog("InitializeActivity MIMETYPE変更数", String.valueOf(resultCount));
					}
				}

			} else {
				// 権限が不足している場合はアプリを終了する
				finish();
				// The process is killed right after finish, so nothing else in it keeps running.
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
		} catch (Exception e) {
			// Logging here lets onCreate carry on to the SD folder move.
			PhotoGateUtil.writeLog("初期化",e);
		}

        /**
         * SDカードの旧保存フォルダを新しい保存先へ移行する
         */
	    List<String> sdCardList;
	    // Each entry is an SD card files-directory path; Lollipop and later use a different
	    // lookup.
	    if (PhotoGateUtil.isOverLollipop()) {
            sdCardList = PhotoGateUtil.getSdCardFilesDirPathListForLollipop(super.getApplicationContext());
	    } else {
            // Lollipop以前の場合はConpat版で処理
            sdCardList = PhotoGateUtil.getSdCardFilesDirPathList(super.getApplicationContext());
        }

        // 保存するフォルダの中に package 名を含んでいない場合は付加する
        String packageName = super.getPackageName();

        // SDカードが2枚以上接続している場合、マウント分だけループ
        for (String basePath : sdCardList) {
            // For a base path such as /storage/sd that lacks the package name, oldPath becomes
            // /storage/sd/Android/data/<package>.
            String oldPath;
            if (basePath.contains(packageName)) {
                oldPath = basePath;
            } else {
                oldPath = basePath + "/Android/data/" + packageName;
            }

            String oldPathbasePath;
            // Builds both forms: with "/storage/sd/Android/data/<package>", oldPathbasePath keeps
            // that value and oldPath gains "/files"; a path already ending in files is cut back by
            // "/files" for oldPathbasePath.
            if (!oldPath.endsWith("files")) {
                oldPathbasePath = oldPath;
                oldPath = oldPath + "/files";
            } else {
                oldPathbasePath = oldPath.substring( 0, oldPath.length()-"/files".length());
            }

            // The target folder name comes from makeSdCardStoragePath for this card.
            File newAutoDeletableDir = new File(PhotoGateUtil.makeSdCardStoragePath(basePath, this));
            File oldAutoDeletableDir = new File(oldPath, OLD_RECEIVE_FOLDER_SD);

            // The old SD folder is looked for inside the files directory and then directly under
            // the package directory; each rename result is logged either way.
            if (oldAutoDeletableDir.exists()) {
                boolean ret = oldAutoDeletableDir.renameTo(newAutoDeletableDir);
                PhotoGateUtil.writeLog("Initialize - " + (ret ? "Successfully change destination directory name." : "Destination directory name change failed.") + "："+"[",
						oldAutoDeletableDir.getPath() + "] to [" + newAutoDeletableDir.getPath() + "]");
            }

			oldAutoDeletableDir = new File(oldPathbasePath, OLD_RECEIVE_FOLDER_SD);
			if (oldAutoDeletableDir.exists()) {
			    boolean ret = oldAutoDeletableDir.renameTo(newAutoDeletableDir);
				PhotoGateUtil.writeLog("Initialize - " + (ret ? "Successfully change destination directory name." : "Destination directory name change failed.") + "："+"[",
						oldAutoDeletableDir.getPath() + "] to [" + newAutoDeletableDir.getPath() + "]");
			}
        }
	}

	/**
	 * 古いディレクトを保持していたユーザーのディレクトパスを変更する。
	 */
	private void updateOldDirPath() {

		// Any exception, including a null stored destination, is swallowed, and the stored
		// destination is left as it was.
		try {

			String saveDestination = PhotoGateUtil.getSaveDestination();

			// When the destination ends with an old folder name, the root folder plus that old
			// name is replaced: the plain folder by PhotoGateUtil.RECEIVE_FOLDER, the SD folder by
			// the Camera Remote(SD) folder.
			if (saveDestination.endsWith(OLD_RECEIVE_FOLDER)
					|| saveDestination.endsWith(OLD_RECEIVE_FOLDER_SD)) {

				// 旧パスが含まれている場合、パスを置換する。
				String oldpath = FUJIFILM_FOLDER + (saveDestination.endsWith(OLD_RECEIVE_FOLDER) ?
						OLD_RECEIVE_FOLDER : OLD_RECEIVE_FOLDER_SD);

				saveDestination = saveDestination.replace(oldpath,
						saveDestination.endsWith(OLD_RECEIVE_FOLDER) ? PhotoGateUtil.RECEIVE_FOLDER : "/fujifilm/Camera Remote(SD)");

				PhotoGateUtil.writeLog("InitializeActivity", String.format("oldpath=%s, currentpath=%s",oldpath, saveDestination));
			}

			// Runs on Android R and later only and renames the folder name used on Android 10. A
			// card folder is moved by updateSavedSDCardPathOverAndroid10.
			if( PhotoGateUtil.isOverR() && saveDestination.endsWith(PhotoGateUtil.RECEIVE_FOLDER_ANDROID10) ){
				//Android 10で作成されていた保存フォルダ名を
				//Camera Remote(SD)とCamera Remoteに変更する
				String oldpath = PhotoGateUtil.RECEIVE_FOLDER_ANDROID10;
				saveDestination = saveDestination.replace(oldpath, PhotoGateUtil.RECEIVE_FOLDER);
				PhotoGateUtil.writeLog("InitializeActivity", String.format("10path=%s, currentpath=%s",oldpath, saveDestination));
			}

			// The folder is created if missing; a failed mkdirs is not logged, and the path is
			// still stored below.
			File destination = new File(saveDestination);

			// 保存先ディレクトリが無い場合は作成するようにする
			if(!destination.exists() || !destination.isDirectory()) {

				boolean isMakeDirSuccess = destination.mkdirs();

				if (isMakeDirSuccess) {
					PhotoGateUtil.writeLog(LOG_TAG, "Create Dir Success.");
				}
			}

			// Stored even when no rule above changed the path.
			PhotoGateUtil.setSaveDestination(this.getApplicationContext(), saveDestination);

		} catch (Exception e) {

		}
	}

	/**
	 * Android 10（Q）以上でのみ
	 * SDカードの保存先を見直し、移行処理を行う
	 */
	private void updateSavedSDCardPathOverAndroid10() {

		// Runs only on Android 10 or later.
		if (!PhotoGateUtil.isOverQ()) {
			return;
		}

		String saveDestination = PhotoGateUtil.getSaveDestination();
		// Only a destination ending in the SD folder name is moved.
		if (!saveDestination.endsWith("/fujifilm/Camera Remote(SD)")) {
			// SDカードの保存先でない場合は何もしない
			return;
		}

		// SDカードのマウント先セキュアストレージパスリストを作成
		final List<String> appsPrivateSecureSdcard =
				PhotoGateUtil.getSdCardFilesDirPathListForAndroid10();
		// With no list of card paths, the destination stays unchanged.
		if (appsPrivateSecureSdcard == null) {
			return;
		}

		// 移行先保存場所を生成する
		// 一致する場合は、適用する
		for (final String path: appsPrivateSecureSdcard) {
			// The first card path contained in the destination is used; the loop stops after it
			// even when the folder could not be created, and in that case the stored destination
			// is kept.
			if (!saveDestination.contains(path)) {
				continue;
			}

			boolean res = PhotoGateUtil.createSaveSDDir(this.getApplicationContext(), path);
			if (res) {
				String directoryPath = PhotoGateUtil.makeSdCardStoragePath(path, this);
				PhotoGateUtil.setSaveDestination(this.getApplicationContext(), directoryPath);
			}

			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * onDestroy
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Viewのクリーンップ
		View rootView = findViewById(R.id.rootInitialize);
		// Cleanup runs on the root view after super.onDestroy.
		PhotoGateUtil.cleanupView(rootView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes and other request codes are ignored.
		switch (requestCode) {
			case REQUEST_PRIVACY_POLICY:
				isMoveScreen = false;
				break;
			case REQUEST_APP_SERVICE_TERM_AGREEMENT:
				isMoveScreen = false;
				break;
			case REQUEST_TUTORIAL:
				// チュートリアルから戻った場合はロゴ等を表示する
				mLogoView.setVisibility(View.VISIBLE);
				// NGマーク付きのロゴやテクストを変更するための情報をクラウドからダウンロード
				mLogoView.startDownloadFromAWS(mLogoViewCallback);
				isMoveScreen = false;
				break;
		}
	}

	/**
	 * 権限チェックと許可ダイアログを表示
	 * @param isCheckAll true：全許可権限をチェック　false：未許可権限のみチェック
	 */
	private void checkPermission(boolean isCheckAll){
		// アプリ利用規約を同意済みかを判定
		if (PhotoGateUtil.isServiceTermAgreement()) {
			// アプリ利用規約を表示済みでかつマシュマロ未満のときはチュートリアルを表示
			if(!PhotoGateUtil.isOverMarshmarrow() && isShowAppTermAgreement){
				// Below Marshmallow, with the terms shown this launch, the tutorial opens at once
				// and no permission request is made.
				Intent intent = new Intent(this, TutorialActivity.class);
				startActivityForResult(intent, REQUEST_TUTORIAL);
			} else {
				// When requestPermission returns false, the flow goes on here; otherwise
				// onRequestPermissionsResult follows the same branches.
				if(!PermissionUtil.requestPermission(this, PermissionUtil.getNotGrantedPermissionList(getApplicationContext(), isCheckAll), false)){
					if(isShowAppTermAgreement){
						Intent intent = new Intent(this, TutorialActivity.class);
						startActivityForResult(intent, REQUEST_TUTORIAL);
					} else {
						// A visible logo first downloads its replacement content and then calls
						// complete; a hidden logo calls complete directly.
						if (mLogoView.getVisibility() == View.VISIBLE) {
							// NGマーク付きのロゴやテクストを変更するための情報をクラウドからダウンロード
							mLogoView.startDownloadFromAWS(mLogoViewCallback);
						} else {
							// ロゴ非表示の場合でも完了後の処理を実行
							mLogoViewCallback.complete();
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Records that the system permission dialog is no longer showing.
		PermissionRepository.INSTANCE.setShowSystemDialog(false);
		// 結果がとれているイベントで処理を実行
		if(permissions.length != 0){
			// An empty permissions array, as sent when the request is interrupted, ends here;
			// otherwise the save-destination updates run again before the flow goes on.
			updateOldDirPath();
			// Android 10（Q）以上でSDカードの保存先が存在する場合、
			// それがSDカードのマウントパスに含まれている場合は移行する
			updateSavedSDCardPathOverAndroid10();

			// Same choice as in checkPermission: tutorial after a fresh agreement, otherwise the
			// logo download or a direct complete.
			if(isShowAppTermAgreement){
				Intent intent = new Intent(this, TutorialActivity.class);
				startActivityForResult(intent, REQUEST_TUTORIAL);
			} else {
				if (mLogoView.getVisibility() == View.VISIBLE) {
					// NGマーク付きのロゴやテクストを変更するための情報をクラウドからダウンロード
					mLogoView.startDownloadFromAWS(mLogoViewCallback);
				} else {
					// ロゴ非表示の場合でも完了後の処理を実行
					mLogoViewCallback.complete();
				}
			}
		}
	}

	/**
	 * 端末名の末尾に付加するランダム文字列を生成する。<br>
	 * 生成文字列は数字のみを使用する。
	 *
	 * @param length : 生成する文字列の長さ
	 * @return String : ランダムな文字列
	 */
	private static String getRandomNumericString(int length) {
		// Each character is drawn evenly from the ten digits; leading zeros are kept, so length 4
		// can give "0715".
		java.util.Random rnd = new Random();
		String str = "0123456789";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append(str.charAt(rnd.nextInt(str.length())));
		}
		return sb.toString();
	}

	/**
	 * スマートフォンの機種名（Model）＋「-」＋4桁乱数となるスマートフォン名を作成する。<br>
	 * 但し、26文字を超える場合には、26文字までとする。<br>
	 * また、不適切な文字を含んでいる可能性があるため、<br>
	 * 可能な文字に置換して帰る。
	 *
	 * @return String : スマートフォンの名前
	 */
	private String createSmartPhoneName() {
		// For a model "AB 12", the name becomes "AB 12-0715" and then "AB-12-0715" once the space
		// is replaced.
		final StringBuilder str = new StringBuilder();
		str.append(Build.MODEL);
		final String d4 = getRandomNumericString(4);
		str.append("-");
		str.append(d4);

		// 26文字までに制限する
		if (str.length() > 26) {
			// Cut to 26 characters before replacement, so a long model name can lose some or all
			// of the random suffix; replacement keeps the length.
			str.delete(26, str.length());
		}
		// The name is logged before invalid characters are replaced.
		PhotoGateUtil.writeLog("Application Name", str.toString());

		final String inputString = str.toString();
		//正規表現で端末名に使用できない文字が含まれていた場合は'-'に置換する。
		final String outStr = inputString.replaceAll("[^A-Za-z0-9*,-./:=_]","-");
		return outStr;
	}

	/**
	 * バックキーの検知を無視
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * NGマーク付きのロゴやテクストを変更するための情報をクラウドからダウンロード
	 * 　を終了したときに呼び出される処理
	 */
	private LogoView.LogoViewCallback mLogoViewCallback = new LogoView.LogoViewCallback() {
		// Opens MainActivity when a country is stored, or the country screen with MainActivity as
		// its next screen, then reports the storage type; finish runs even when an exception is
		// logged.
		@Override
		public void complete() {

			try {

				Context context = getApplicationContext();

				// 居住国設定有無判断
				final String input = Utils.INSTANCE.getCountryCode(context);
				if (!input.isEmpty()) {
					// MainActivityへ遷移。
					Intent intent = new Intent(context, MainActivity.class);
					intent.putExtra("launchFromInitializedActivity", true);
					startActivity(intent);

				} else {

					Intent intent = new Intent(context, ResidenceActivity.class);
					intent.putExtra("NextScreen", "MainActivity");
					intent.putExtra("launchFromInitializedActivity", true);
					startActivity(intent);

				}


                String writableStoragePath = PhotoGateUtil.getSaveDestination();

                // 保存先の種別（1：内部ストレージ、2：リムーバブルストレージ）を送信
                File f = new File(writableStoragePath);
                // type holds the character code of '1' or '2', and the cast back to char sends "1"
                // or "2"; isExternalStorageRemovable throws IllegalArgumentException for a path on
                // no known storage volume, which is caught.
                int type = '1';
                if (Environment.isExternalStorageRemovable(f)) {
                    type = '2';
                }
                TraceUtility.sendTraceCategoryWithEvent(InitializeActivity.this, TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_STORAGE, String.valueOf((char) type));
			} catch (Exception e) {
				PhotoGateUtil.writeLog("スプラッシュ", e);
			}

			// アクティビティ終了
			finish();
		}
	};

	private LogoView mLogoView;


}
