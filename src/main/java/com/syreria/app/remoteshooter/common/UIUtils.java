/*
 * Holds static helpers for screen navigation, double-tap suppression, a forced-update dialog, and
 * a cached list of camera models whose support depends on firmware version. The camera-list path
 * starts in createXappSupportCameraList. It reads a saved list file, or the bundled asset, through
 * getMasterXappSupportCameraInfo and getJson, and parses it with
 * createMasterXappSupportCameraList. When a download is flagged, it replaces that list with the
 * downloaded file's entries and saves them via createXappSupportCameraFile. isXappSupportCamera
 * reads the shared static list, and isReacquisitionCameraInfo clears it once lastModified is more
 * than a day old.
 */
package com.syreria.app.remoteshooter.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syreria.app.remoteshooter.MainActivity;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.camera_registration.SelectCategoryActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.setting.HelpActivity;
import com.syreria.app.remoteshooter.setting.PrivacyPolicyActivity;
import com.syreria.app.remoteshooter.setting.RuleActivity;
import com.syreria.app.remoteshooter.setting.TroubleshootingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIUtils {

	/**
	 * Extra key holding a MoveScreenMode name; showCameraRegistration writes it and
	 * getMoveScreenModeFromIntent parses it back with valueOf.
	 */
	public static final String INTENT_KEY_START_SRC_SCREEN = "START_SOURCE";
	public static final String INTENT_KEY_IS_RED_CAMERA_PAIRING = "isREDCameraPairing";

	public static final String CAMERA_SSID_PREFIX = "FUJIFILM-";
	/**
	 * Becomes true only after a downloaded list is parsed and saved in
	 * createXappSupportCameraList; isReacquisitionCameraInfo sets it back to false when the list
	 * goes stale.
	 */
	public static boolean isXappSupportCameraListCreated = false;
	public enum MoveScreenMode{
				MoveScreenMode_None,
				MoveScreenMode_HOME,
				MoveScreenMode_RegisteredCameraList,
				MoveScreenMode_WiFiConnect,
				MoveScreenMode_StartPairing,
				MoveScreenMode_StartPairingFromHome,
	}


	/**
	 * クリック一瞬無効化
	 *
	 * @param view
	 */
	public static final long DOUBLE_TAP_DELAY_TIME = 500;
	/**
	 * Disables the view at once and re-enables it 500 ms later, so taps in that window are
	 * ignored.
	 */
	public static void preventDoubleClick(final View view) {
		view.setEnabled(false);
		// A Handler built without arguments binds to the calling thread's Looper, so this must be
		// called from a Looper thread such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, DOUBLE_TAP_DELAY_TIME);
	}
	/**
	 * 遷移モードに応じた遷移先画面のIntentを作成する
	 * @param context
	 * @param mode
	 * @return 遷移先のIntent（遷移先が無い場合はnull）
	 */
	public static Intent createNextScreenIntent(Context context, MoveScreenMode mode){
		Intent intent = null;
		// MoveScreenMode_StartPairing has no case and falls to default, so it returns null just
		// like MoveScreenMode_None.
		switch (mode) {
		case MoveScreenMode_None:
			break;
		case MoveScreenMode_HOME:
		case MoveScreenMode_StartPairingFromHome:
			intent = new Intent(context, MainActivity.class);
			// CLEAR_TOP finishes any activities above an existing MainActivity instead of stacking
			// another copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MoveScreenMode_RegisteredCameraList:
			intent = new Intent(context, SelectPairingActivity.class);
			break;
		case MoveScreenMode_WiFiConnect:
			intent = new Intent(context, MainActivity.class);
			break;
		default:
			break;
		}
		return intent;
	}

	public static void showCameraRegistration(Context context, Activity activity, MoveScreenMode mode) {
		// The category index is reset before launching so the selection screen starts from its
		// first category.
		CategoryCameraInfoManager.getInstance().resetCategoryIndex();
		Intent intent = new Intent(context, SelectCategoryActivity.class);
		if (mode != MoveScreenMode.MoveScreenMode_None) {
			// None is never stored, so the receiving screen gets None from
			// getMoveScreenModeFromIntent because the extra is absent.
			intent.putExtra(UIUtils.INTENT_KEY_START_SRC_SCREEN, mode.toString());
		}
		activity.startActivity(intent);
	}

	/**
	 * ファイル名（一切拡張子チェックはしないので注意）から drawable のIDを取得する
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int convertFileNameToResourceId(Context context, String filename) {
		// Drops the last extension, lowercases and turns hyphens into underscores, e.g.
		// "Camera-X1.png" becomes "camera_x1"; a name with no dot makes lastIndexOf return -1 and
		// substring throw.
		String replaced_filename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase().replace('-', '_');
		// getIdentifier returns 0 when no drawable of that name exists.
		return context.getResources().getIdentifier(replaced_filename, "drawable", context.getPackageName());
	}

	// Intent拡張データから遷移モードを取得。
	public static MoveScreenMode getMoveScreenModeFromIntent(Intent intent){
		if (intent.getExtras() != null) {
			String value = intent.getStringExtra(INTENT_KEY_START_SRC_SCREEN);
			if(!TextUtils.isEmpty(value)){
				// valueOf throws IllegalArgumentException if the extra holds a string that is not
				// an enum constant name.
				return MoveScreenMode.valueOf(value);
			}
		}
		return MoveScreenMode.MoveScreenMode_None;
	}

	public static void movePrivacyPolycyActivity(Context context){
		Intent intent = new Intent(context, PrivacyPolicyActivity.class);
		// The privacy policy URL is taken from a string resource and handed over under the
		// "PRIVACY_POLICY" extra.
		intent.putExtra("PRIVACY_POLICY", context.getResources().getString(R.string.WEB_APP_PRIVACY_POLICY_URL));
		context.startActivity(intent);
	}

	public static void moveRuleActivity(Context context){
		Intent intent = new Intent(context, RuleActivity.class);
		context.startActivity(intent);
	}
	public static void moveHelpActivity(Context context){
		Intent intent = new Intent(context, HelpActivity.class);
		context.startActivity(intent);
	}

	public static void moveTroubleshootingActivity(Context context){
		Intent intent = new Intent(context, TroubleshootingActivity.class);
		context.startActivity(intent);
	}

	private static final String LOG_TAG = "UIUtils";

	public static final String XAPP_CAMERA_INFO_NEW_NAME = "xapp_camera_info_new.json";
	public static final String XAPP_CAMERA_INFO_SAVE_NAME = "xapp_camera_info_dl.json";
	public static final String XAPP_CAMERA_INFO_SAVE_DIR_NAME = "XappCameraInfo";
	/**
	 * Shared static list read by isXappSupportCamera and replaced only by
	 * createXappSupportCameraList; null until that runs.
	 */
	private static List<XappSupportCameraInfo> xappSupportCameraInfoList = null;
	/**
	 * Assigned only when createXappSupportCameraFile renames its temporary file successfully, so
	 * it stays null until a downloaded list has been saved.
	 */
	private static Date lastModified = null;

	/**
	 * XAPP対応機種リストを更新する必要があるか判定する
	 * @return true:更新必要 false:更新不要
	 */
	public static boolean isReacquisitionCameraInfo(){
		try {
			// 未取得の場合は再取得
			if ( lastModified == null) {
				return  true;
			}

			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(today);

			// 前日
			cal.add(Calendar.DATE, -1);
			Date yesterday = cal.getTime();

			// 最終更新から1日以上経過している場合、再取得する
			int cal_long = yesterday.compareTo(lastModified);
			// A positive result means lastModified falls before this moment yesterday; with now at
			// noon on day 10, a list saved at 11:00 on day 9 is stale, while one saved at 13:00 on
			// day 9 is not.
			if (cal_long > 0)
			{
				// 機種リストが古くなったので再取得する
				UIUtils.isXappSupportCameraListCreated = false;
				// Clearing the list makes isXappSupportCamera answer false until
				// createXappSupportCameraList rebuilds it.
				xappSupportCameraInfoList = null;

				return true;
			}
		}
		catch (Exception e){
			// Any failure here is reported as no refresh needed.
			return false;
		}
		return false;
	}

	/**
	 * UDPに入力された機種がXApp対応か判定
	 * ※createXappSupportCameraListを実行後に使用する
	 * @param cameraName SSID判定で得た機種
	 * @param nowFwVer　UDPに入力されたカメラのFW version
	 * @return true:XApp対応 false:非対応
	 */
	public static boolean isXappSupportCamera(String cameraName, String nowFwVer){

		Log.d(LOG_TAG,String.format("isXappSupportCamera Start. %s:%s", cameraName, nowFwVer));
		try {
			boolean ret = false;

			// On devices below Android 11 (API level R) the answer is false whatever the camera.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			{
				Log.d(LOG_TAG,"isXappSupportCamera End. Use Xapp Not Support Deviece.");
				return false;
			}

			if (xappSupportCameraInfoList == null || xappSupportCameraInfoList.isEmpty() || xappSupportCameraInfoList.size() == 0){
				Log.d(LOG_TAG,"isXappSupportCamera End. No Support :XappSupportCameraInfoList Not Exists.");
				return false;
			}

			// XAPP対応機種ですか？（最初に一致した機種で判定する）
			for (XappSupportCameraInfo cameraInfo : xappSupportCameraInfoList) {
				// Only the first entry with a matching name is checked; the break below ends the
				// loop even when the version test fails.
				if (cameraInfo.cameraName.equals(cameraName)) {

					// A null firmware version leaves the result false even though the model
					// matched.
					if (nowFwVer != null) {
						if (nowFwVer.equals("")) {
							// FW versionを未判定で渡される場合は、対象カメラ機種の対応状況のみを返す
							ret = true;
						}
						// Xapp対応バジョンが現在のバージョンと同じか小さい場合XApp対応とする
						else if( (Double.parseDouble(cameraInfo.fwVersion) <= Double.parseDouble(AWSUtil.toTwoPartVersion(nowFwVer))) ){
							ret = true;
						}
					}
					break;
				}
			}

			Log.d(LOG_TAG,String.format("isXappSupportCamera End. %s Xapp %s", cameraName, (ret ? "Support":"Not Support")));
			return ret;
		} catch (Exception e) {
			// A version that cannot be parsed as a number lands here and returns false.
			Log.d(LOG_TAG,"isXappSupportCamera Err End. :%s" + e.getMessage());
			PhotoGateUtil.writeLog("XAPP対応機種判定", e);
		}
		return false;
	}

	/**
	 * XAPP対応機種リストを作成する
	 */
	public static void createXappSupportCameraList(){
		Log.d(LOG_TAG,"createXappSupportCameraList Start.");
		// コンテキストの取得
		Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
		List<XappSupportCameraInfo> ret_list = new ArrayList<>();

		//ダウンロードしたファイルが存在する場合、ダウンロードファイルの情報を反映する
		try {
			//更新済みファイルがあれば優先で使用
			InputStream read_file = getMasterXappSupportCameraInfo(context);
			// JSONデータを読み込む
			String master_json = getJson(read_file);
			// A parse failure returns null, which is replaced by an empty list so later steps
			// always have a list.
			ret_list = createMasterXappSupportCameraList(master_json);
			if(ret_list == null){
				ret_list = new ArrayList<>();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "createXappSupportCameraList End. Get Master Data Failed. :%s" + e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "createXappSupportCameraList MasterData Read Error. :"+ e.getMessage());
			// Returning here leaves the previous static list and flag untouched.
			return;
		}

		if(!AWSUtil.GetInstance().getCameraInfoDownloaded()){
			Log.d(LOG_TAG,"createXappSupportCameraList End.  Download File Not Exists.");
			// Without a flagged download, the list read from the saved file or asset becomes the
			// active list.
			xappSupportCameraInfoList = ret_list;
			return;
		}

		//ダウンロードファイルを追記
		String load_file = "";
		try {
			File dir = context.getDir(XAPP_CAMERA_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
			File outputFile = new File(dir, XAPP_CAMERA_INFO_SAVE_NAME);

			FileInputStream read_file = new FileInputStream(new File(outputFile.getAbsolutePath()));

			// JSONデータを読み込む
			load_file = getJson(read_file);
			if(load_file.isEmpty()){
				Log.d(LOG_TAG,"createXappSupportCameraList End.  Get Download Data Failed. 1");
				xappSupportCameraInfoList = ret_list;
				return;
			}

			// The download file is deleted only after a nonempty read, so each download is applied
			// once.
			outputFile.delete();

		} catch (IOException e) {
			// After a read error load_file stays empty; parsing it fails and returns null, so the
			// list from the first step is kept.
			Log.d(LOG_TAG,"createXappSupportCameraList End.  Get Download Data Failed. 2: %s" + e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "createXappSupportCameraList DownloadData Read Error. :" + e.getMessage());
		}

		//ダウンロードファイルを反映したXappSupportCameraInfoListを作成
		try {
			List<XappSupportCameraInfo> temp_List = createMasterXappSupportCameraList(load_file);

			if(temp_List != null) {
				// The saved file becomes the first choice of getMasterXappSupportCameraInfo on the
				// next build.
				createXappSupportCameraFile(context, temp_List);

				isXappSupportCameraListCreated = true;
				// xappSupportCameraInfoを置き換え
				ret_list = temp_List;
			}

			// When the downloaded data could not be parsed, this still assigns the list from the
			// first step.
			xappSupportCameraInfoList = ret_list;

		} catch (Exception e) {
			Log.e(LOG_TAG, "createXappSupportCameraList End.  Create XappSupportCameraList Failed. : %s"+e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "createXappSupportCameraList XappCameraList Upadate Error. :"+e.getMessage());
		}

		Log.d(LOG_TAG,"createXappSupportCameraList End. Create XappSupportCameraList Success.");
	}

	/**
	 * 使用するInputStreamを取得する
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private static InputStream getMasterXappSupportCameraInfo(Context context) throws IOException {

		Log.d(LOG_TAG,"getMasterXappSupportCameraInfo Start.");
		InputStream read_file = null;

		// ダウンロードマスターデータが存在する場合はそのファイルを読み込む
		// 存在しない場合はアセットにあるマスターデータを読み込む
		File dir = context.getDir(XAPP_CAMERA_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
		File outputFile = new File(dir, UIUtils.XAPP_CAMERA_INFO_NEW_NAME);
		// A previously saved list takes priority; otherwise the bundled asset
		// json/CAMERA_INFO.json is opened.
		if( outputFile.exists()){
			Log.d(LOG_TAG,"getMasterXappSupportCameraInfo New File Exists.");
			//読み取り
			read_file = new FileInputStream(new File(outputFile.getAbsolutePath()));
		}
		else{
			Log.d(LOG_TAG,"getMasterXappSupportCameraInfo New File Not Exists. Use MasterData.");
			read_file = context.getResources().getAssets().open("json/CAMERA_INFO.json");
		}

		return read_file;
	}

	// InputStreamの内容を文字列として読み込む（読み込み後にストリームを閉じる）
	public static String getJson(InputStream inputStream) {

		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Each line gets a "\n" appended, so the result ends with a newline and line
				// endings become uniform.
				stringBuilder.append(line + "\n");
			}
			return stringBuilder.toString();

		} catch (IOException e) {
			PhotoGateUtil.writeLog(LOG_TAG, "getJson Read Json exception:" + e.getMessage());
		} finally {
			// The caller's stream is closed here, so callers must not reuse it afterwards.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					PhotoGateUtil.writeLog(LOG_TAG, "getJson InputStream Cloase exception:" + e.getMessage());
				}
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					PhotoGateUtil.writeLog(LOG_TAG, "getJson BufferdReader Cloase exception:" + e.getMessage());
				}
			}
		}

		return bufferedReader.toString();
	}

	// 引数１をJsonに変換して配列に詰める
	// 「ProductName」:型番
	// 「XAppSupportVersion」:XApp対応バージョン
	private static List<XappSupportCameraInfo> createMasterXappSupportCameraList(String loadMasterFile) {

		List<XappSupportCameraInfo> xappSupportCameraInfoList = new ArrayList<>();

		try {
			// Any JSON error, including empty or non-array text, makes the whole method return
			// null rather than a partial list.
			JSONArray json_ary_input = new JSONArray(loadMasterFile);

			String productName = "";
			String productVersion = "";

			// カメラ型番の取得
			for (int i = 0; i < json_ary_input.length(); i++) {
				JSONObject json_obj_data = json_ary_input.getJSONObject(i);
				productName = getJsonStringValue(json_obj_data, "ProductName");
				productVersion = getJsonStringValue(json_obj_data, "XAppSupportVersion");
				// Entries missing either the model name or the supported version, or holding JSON
				// null, are skipped.
				if (!productName.isEmpty() && !productVersion.isEmpty()) {
					XappSupportCameraInfo xappSupportCameraInfo = new XappSupportCameraInfo(productName, productVersion);

					// 重複する機種は格納しない
					if(!xappSupportCameraInfoList.contains(xappSupportCameraInfo)){
						xappSupportCameraInfoList.add(xappSupportCameraInfo);
					}
				}
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "createMasterXappSupportCameraList Err. :" + e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "createMasterXappSupportCameraList exception:" + e.getMessage());
			return null;
		}

		return xappSupportCameraInfoList;
	}

	// マスターデータの方は存在し、ダウンロードの方が存在しない場合
	// マスターデータのJSONに対してダウンロードしてきたデータが範囲外のためデータを削除する
	private static List<XappSupportCameraInfo> removeNotExistsCameraInfo(List<XappSupportCameraInfo> masterList, JSONArray downloadArray){

		try {
			// カメラ機種がダウンロードデータに存在しない可能性を考慮し、今回のダウンロードリストに存在しない機種を判定する
			List<XappSupportCameraInfo> deleteTargetList = new ArrayList<>();

			// The label lets a match found in the inner loop skip straight to the next master
			// entry without marking it for deletion.
			nextCam:
			for (XappSupportCameraInfo camera_info : masterList) {
				for (int i =0; i < downloadArray.length(); i++) {
					JSONObject json_obj_data = downloadArray.getJSONObject(i);
					// getString throws if an element lacks ProductName; the catch then returns
					// masterList unchanged because removal has not run yet.
					String productName = json_obj_data.getString("ProductName");

					// ダウンロードデータに存在する場合は次の機種を確認
					if (camera_info.cameraName.equals(productName)) {
						continue nextCam;
					}
				}
				deleteTargetList.add(camera_info);
			}

			// ダウンロードに存在しなかったカメラを削除する（見つからないものだけなのでそのまま削除）
			if(deleteTargetList.size() > 0 ) {
				// The passed list is changed in place and also returned.
				masterList.removeAll(deleteTargetList);
			}
		}
		catch (Exception e){
			Log.d(LOG_TAG, "removeNotExistsCameraInfo Err. :" + e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "removeNotExistsCameraInfo exception:" + e.getMessage());
		}

		return masterList;
	}

	// マスターデータの方、ダウンロードデータの方それぞれが存在する場合
	// ダウンロードデータの方の「XAppSupportVersion」が空の型番は削除対象としそのカメラは削除リストへ追加する
	// 	「XAppSupportVersion」がある型番はバージョン情報だけ書き換え
	private static List<XappSupportCameraInfo> updateCameraInfo(List<XappSupportCameraInfo> masterList, JSONArray downloadArray){

		// カメラ機種を追加する可能性あるリスト
		List<XappSupportCameraInfo> addTargetList = new ArrayList<>();

		// カメラを無効にする場合にはこのリストにリストアップしたカメラ情報を削除する
		List<XappSupportCameraInfo> deleteTargetList = new ArrayList<>();

		try{

			String productName = "";
			String productVersion= "";

			// カメラ型番の取得とXAPPへの対応有無
			for (int j = 0; j < downloadArray.length(); j++) {

				JSONObject json_obj_data = downloadArray.getJSONObject(j);

				// 型番の取得
				productName = getJsonStringValue(json_obj_data, "ProductName");
				if (productName.isEmpty()) {
					// カメラの型番が無いものは無視
					continue;
				}

				// XAppの有無
				productVersion = getJsonStringValue(json_obj_data, "XAppSupportVersion");
				// An empty version in the download marks that model as no longer supported.
				boolean noSupportDownloadData = productVersion.isEmpty();

				// まずダウンロードデータの内容からMASTERデータに存在するかを確認
				// 存在する場合は対応か非対応かを判断
				for (int i = 0; i < masterList.size(); i++) {

					XappSupportCameraInfo xappSupportCameraInfo = masterList.get(i);

					// 型番が違う場合は次へ
					if (!xappSupportCameraInfo.cameraName.equals(productName)) {
						continue;
					}

					// 同じ型番があり、XApp対応の場合はバージョンを更新
					if (!noSupportDownloadData) {
						// Clearing productVersion after the update tells the add step below that
						// this model was already in the master list.
						masterList.get(i).fwVersion = productVersion;
						productVersion = "";

						// 更新したのでもう次へ
						break;
					} else {
						// バージョンの更新はないがMasterListからはずす
						deleteTargetList.add(xappSupportCameraInfo);
					}

					// 同じ型番があるのでもう次へ
					break;
				}

				// MasterDataに存在せず、ダウンロードDataの情報にXApp対応版の情報があった場合は
				// 新規対応として取得不可にならないように追加
				if(!noSupportDownloadData && !productVersion.isEmpty()){
					// 新規追加リストへ
					addTargetList.add(new XappSupportCameraInfo(productName, productVersion ));
				}

				continue;
			}
		}
		catch (Exception e){
			Log.d(LOG_TAG, "updateCameraInfo Err. :" + e.getMessage());
			PhotoGateUtil.writeLog(LOG_TAG, "updateCameraInfo exception:" + e.getMessage());
		}

		// 追加するものがある場合は追加する。
		if( addTargetList.size() > 0 ){
			masterList.addAll(addTargetList);
		}

		// 削除するものがある場合は削除する
		if( deleteTargetList.size() > 0 ){
			masterList.removeAll(deleteTargetList);
		}
		return masterList;
	}

	// 指定キーの文字列値を取得する（nullまたは取得失敗時は空文字）
	private static String getJsonStringValue(JSONObject obj_data, String keyName) {

		try {
			// A missing key and a JSON null both yield "", which callers treat as absent.
			String value = ((obj_data.isNull(keyName))?"":obj_data.getString(keyName));
			return value;
			} catch (Exception e) {
			return "";
		}
	}


	/**
	 * ファイル新規作成
	 * @param context
	 * @param xappSupportCameraInfoList
	 */
	private static void createXappSupportCameraFile(Context context, List<XappSupportCameraInfo> xappSupportCameraInfoList){
		Log.d(LOG_TAG,"createXappSupportCameraFile Start.");

		PrintWriter output_text_stream = null;

		try {
			// 新たに保存するファイルを作成
			JSONArray json_array = new JSONArray();

			for(XappSupportCameraInfo info: xappSupportCameraInfoList){
				JSONObject json_object = new JSONObject();
				json_object.put("ProductName", info.cameraName);
				json_object.put("XAppSupportVersion", info.fwVersion);
				json_array.put(json_object);
			}

			File dir = context.getDir(XAPP_CAMERA_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
			// Writing to a temporary name and renaming afterwards keeps the previous saved list in
			// place until the new one is complete.
			File outputFile = new File(dir, "xapp_camera_info_tmp.json");
			// 存在する場合一旦削除
			if( outputFile.exists()){
				outputFile.delete();
			}

			//書き込み（Temp生成）
			output_text_stream = new PrintWriter(new FileWriter(outputFile.getAbsolutePath()));
			output_text_stream.write(json_array.toString());

			// Temp作成完了後リネーム実行
			File outputFileNew = new File(dir, XAPP_CAMERA_INFO_NEW_NAME);
			if(outputFileNew.exists()){
				outputFileNew.delete();
			}

			// lastModified moves forward only when the rename succeeds, so a failed rename leaves
			// the staleness check as it was.
			if(outputFile.renameTo(outputFileNew)){
				lastModified = new Date();
				Log.d(LOG_TAG, "createXappSupportCameraFile Create New List Success.");
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "createXappSupportCameraFile Failed. :%s" + e.getMessage());
			// The finally block still closes the writer before this return takes effect.
			return;
		}
		finally {
			if (output_text_stream != null){
				output_text_stream.close();
			}
		}

		Log.d(LOG_TAG,"createXappSupportCameraFile End.");
	}

	private static AlertDialog updateDialog = null;
	//アップデートのお知らせダイアログ（強制アップデートダイアログ）を表示
	public static void showForcedUpdateDialog(final Activity activity, final String updateUrl){

		final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();

		// すでに表示している場合は再表示しない
		if (updateDialog != null) {
			return;
		}

		// Dialog creation is posted to the UI thread, so callers may invoke this from a background
		// thread.
		activity.runOnUiThread(new Runnable() {
 			public void run() {

				Log.d("UIUtils","showForcedUpdateDialog Start.");

				try {
					// LayoutInflaterを取得
					LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_update_introduction,(ViewGroup)activity.findViewById(R.id.layout_update_dialog));

					TextView updateDialog_sub_text = (TextView)layout.findViewById(R.id.updateDialogSubText);
					// Every "%s" in the POPUP_004 text is replaced with the POPUP_006 text.
					updateDialog_sub_text.setText(context.getString(R.string.POPUP_004).replaceAll("%s", context.getString(R.string.POPUP_006)));

					// ボタンの設定
					CustomButton cameraRemoteUpdate = (CustomButton)layout.findViewById(R.id.buttonCameraRemoteUpdate);

					// ダイアログを作成して表示
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setView(layout);
					// Not cancelable, so back press and outside taps cannot dismiss the
					// forced-update dialog.
					builder.setCancelable(false);
					updateDialog = builder.create();

					// ストアへの遷移	ボタンタップ時の処理
					// 強制アップデートのためダイアログは閉じない
					cameraRemoteUpdate.setCallback(new CustomButton.CustomButtonCallback(){
						@Override
						public void onClick(CustomButton button) {
							UIUtils.preventDoubleClick(button);

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(updateUrl));
							// The view intent is limited to the store app package named here
							// instead of any handler for the URL.
							intent.setPackage("com.android.vending");
							activity.startActivity(intent);
						}
					});

					updateDialog.show();
				}
				catch (Exception e) {
					Log.e("UIUtils","showForcedUpdateDialog Err=" + e.getMessage() );
					PhotoGateUtil.writeLog("強制アップデートダイアログ", e);
				}

				Log.d("UIUtils","showForcedUpdateDialog End.");
			}
		});
	}

	/**
	 * バージョン更新ダイアログを閉じる
	 */
	public static void closeForcedUpdateDialog(){
		if(updateDialog != null){
			updateDialog.dismiss();

			// Resetting to null lets showForcedUpdateDialog display a new dialog later.
			updateDialog = null;
		}
	}

	/**
	 * 現在のFWバージョンに対するREDに対応しているかのメッセージ作成。
	 * 対応判定は対応機種判定で行っているのでここでは出力メッセージのみ対応する。
	 * @param context
	 * @param currentCameraVersion
	 * @param isREDSupportVersion
	 * @return
	 */
	public static String createREDSupportVerText(Context context, String currentCameraVersion, boolean isREDSupportVersion){
		String createText = "";

		outputDebugLog("createREDSupportVerText", String.format("Start. Ver.%s (%s)", currentCameraVersion, (isREDSupportVersion ? "Supported RED":"Not Support RED")));

		try {
			// REDに対応しているバージョンなのかのテキスト作成
			String[] splitCurrentCameraVersion =  currentCameraVersion.split("\\.");
			int textId = (isREDSupportVersion ? R.string._M_MSG_VERSION_LATER : R.string._M_MSG_VERSION_EARLIER);
			createText = context.getString(textId);
			createText = String.format(createText,
												Integer.parseInt(splitCurrentCameraVersion[0]),
												Integer.parseInt(splitCurrentCameraVersion[1]));
		}
		catch (Exception e){
			outputDebugLog("createREDSupportVerText", String.format("Err: %s", e.getLocalizedMessage()));
		}
		finally {
			outputDebugLog("createREDSupportVerText", String.format("End. Result=%s", createText));
		}

		return createText;
	}

	/**
	 * デバッグログ出力用（現在は何も出力しない）
	 * @param methd
	 * @param text
	 */
	private static void outputDebugLog(String methd, String text){
	}

}
