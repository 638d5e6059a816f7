/*
 * Builds an in-memory catalogue of camera models grouped into categories and tracks the user's
 * browsing position in it. The category tree always comes from the bundled asset
 * category_info.json. The camera list comes from either the asset CAMERA_INFO.json or the copy
 * stored through PhotoGateUtil; it is sorted and then attached to the category or subcategory that
 * matches each camera's Category1 and Category2 ids. Selection state lives in indexList, a stack
 * of category ids, and cameraIndex, a position in the selected category's camera list. So
 * pushCategoryIndex must run before getSelectedCategory, setSelectedCamera or getCameraInfo. The
 * class also looks cameras up by name, builds support bit masks, finds paired Bluetooth cameras
 * and reads saved camera images.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syreria.app.remoteshooter.BTCamera;
import com.syreria.app.remoteshooter.BTManagerRepository;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.common.SelectCameraType;
import com.syreria.app.remoteshooter.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryCameraInfoManager {
    private String LOG_TAG = "CategoryCameraInfoManager";

    /**
     * Created eagerly when the class initialises, so the first getInstance call runs the full load
     * through the constructor. That load reads the application context, so the context must
     * already exist at that point.
     */
    private static CategoryCameraInfoManager singleton = new CategoryCameraInfoManager();
    /**
     * Has the same value as the literal -1 that cameraIndex uses to mean no camera is chosen.
     */
    private final int UN_SELECT_CAMERA = -1;
    private final String ASSETS_PATH = "json";
    /**
     * Asset file names, joined with ASSETS_PATH as "json/" plus the name before they are opened.
     */
    private final String CAMERA_INFO = "CAMERA_INFO.json";
    private final String CATEGORY_INFO = "category_info.json";
    /**
     * getCameraImage uses this as the name of the app-private directory passed to Context.getDir.
     */
    public static final String CAMERA_INFO_SAVE_DIR_NAME = "cameraInfo";

    private final String JSON_KEY_RESULTS = "results";
    private final String JSON_KEY_RECORD_VERSION = "RecordVersion";
    private final String JSON_KEY_CATEGORY1 = "Category1";
    private final String JSON_KEY_CATEGORY2 = "Category2";
    private final String JSON_KEY_ORDER_NUMBER = "OrderNumber";
    private final String JSON_KEY_PRODUCT_NAME = "ProductName";
    private final String JSON_KEY_IMAGE_FILE = "ImageFileName";
    private final String JSON_KEY_CAMERA_SEND_PRODUCT_NAME = "CameraSendProductName";
    private final String JSON_KEY_CAMERA_SEND_BLE_PRODUCT_NAME = "CameraSendBLEProductName";

    private final String JSON_KEY_FUNC_PHOTO_RECEIVER = "SupportPhotoReceiverFunc";
    private final String JSON_KEY_FUNC_PHOTO_VIEWER = "SupportPhotoViewerFunc";
    private final String JSON_KEY_FUNC_GPS_ASSIST = "SupportGPSAssistFunc";
    private final String JSON_KEY_FUNC_RESERVED_PHOTO_RCV = "SupportReservedPhotoRcvFunc";
    private final String JSON_KEY_FUNC_REMOTE_FW_UP = "SupportRemoteFWUPFunc";
    private final String JSON_KEY_FUNC_REMOTE_RELEASE = "SupportRemoteReleaseFunc";
    private final String JSON_KEY_FUNC_REMOTE = "SupportRemoteFunc";
    private final String JSON_KEY_FUNC_SYNC_DATE_LOCATION = "SupportSyncDateLocationFunc";
    private final String JSON_KEY_FUNC_SD_HOT_SWAP = "SupportSDHotSwapFunc";
    private final String JSON_KEY_XAPP_SUPPORT_VERSION = "XAppSupportVersion";
    /**
     * These two keys are optional in each camera record and are read only when present;
     * addCameraInfoTo uses them to decide whether a camera appears once or twice.
     */
    private final String JSON_KEY_RED_SUPPORT_VERSION = "re_later";
    private final String JSON_KEY_RED_NOT_SUPPORT_VERSION = "re_earlier";

    private final String JSON_KEY_CATEGORY_ID = "id";
    private final String JSON_KEY_CATEGORY_NAME = "name";
    private final String JSON_KEY_CATEGORY_SUB = "subCategory";
    /**
     * Looked up in this fixed order both at the top level and inside every subCategory object;
     * keys absent from the JSON are skipped.
     */
    private final String[] JSON_KEY_CATEGORY_LIST =
            new String[]{"GFXCategory", "XSystemCategory", "FinePixCategory", "XMirrorlessCategory", "XPremiumCategory"};
    public static final String DEFAULT_LANGUAGE = "English";
    /**
     * parseCategoryInfo reads every one of these languages from the name object, so a missing
     * language throws and leaves that category without a name map.
     */
    private final String[] JSON_KEY_CATEGORY_LANGUAGE =
            new String[]{"Japanese", "English", "French", "German", "Spanish", "Italian", "Chinese", "Korean", "Portuguese", "Russian", "Thai", "Indonesia"};

    /**
     * Sorted with CameraInfoComparator after every load; all name lookups and the category
     * assignment read from this list.
     */
    private ArrayList<CameraInfo> cameraInfoArray;
    /**
     * Category ids in the order they were chosen; the last element is the current selection.
     */
    private ArrayList<Integer> indexList = new ArrayList<>();
    private int cameraIndex = -1;
    /**
     * Maps top-level category id to its CategoryInfo; stays null until loadCategoryInfo first
     * runs.
     */
    private HashMap<Integer, CategoryInfo> categoryInfoDictionary = null;

    /**
     * Starts empty and is filled lazily from cameraInfoArray by getUpdateCameraInfoArray.
     */
    private ArrayList<CameraInfo> updateCameraInfoArray = new ArrayList<CameraInfo>();

    public static CategoryCameraInfoManager getInstance() {
        return singleton;
    }

    private CategoryCameraInfoManager() {
        loadCategoryAndCameraInfo();
    }

    /**
     * Category info is loaded only on the first call, but the camera list is rebuilt and
     * reattached on every call. The category dictionary must exist before setCameraInfoToCategory
     * runs, because it iterates over it.
     */
    public void loadCategoryAndCameraInfo() {
        if (categoryInfoDictionary == null) {
            Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
            loadCategoryInfo(context);
        }

        // If the asset later fails to parse before a new list is built, this emptied list is what
        // gets attached to the categories.
        if ((cameraInfoArray != null) && (cameraInfoArray.size() > 0)) {
            cameraInfoArray.clear();
        }
        // The bundled camera list is reloaded from assets whenever the stored version differs
        String prev_version = PhotoGateUtil.getLoadCameraInfoAppVersion();
        String current_app_version_XXXX = "4.10.2.0";
        // The stored version is updated only when loadCameraInfo succeeds, so a failed asset load
        // is tried again on the next call.
        if (prev_version.compareTo(current_app_version_XXXX) != 0) {
            if (loadCameraInfo(RemoteshooterApplication.getRemoteshooterApplicationContext())) {
                PhotoGateUtil.setLoadCameraInfoAppVersion(current_app_version_XXXX);
            }
        } else {
            List<CameraInfo> cameraInfoArray_setting = PhotoGateUtil.getCameraInfo();
            // A matching version with no stored cameras also falls back to the asset.
            if (cameraInfoArray_setting == null || cameraInfoArray_setting.size() == 0) {
                if (loadCameraInfo(RemoteshooterApplication.getRemoteshooterApplicationContext())) {
                    PhotoGateUtil.setLoadCameraInfoAppVersion(current_app_version_XXXX);
                }
            } else {
                // The stored list is copied into a new ArrayList, so the sort reorders only this
                // copy.
                cameraInfoArray = new ArrayList<CameraInfo>(cameraInfoArray_setting);
                Collections.sort(cameraInfoArray, new CameraInfoComparator());
            }
        }

        // Runs in every branch so that each category's camera list reflects the list that was just
        // loaded.
        setCameraInfoToCategory();
    }

    /**
     * Parses every array element, sorts the result and persists it through PhotoGateUtil only on
     * success. Any exception while parsing or sorting is logged, and the method returns false
     * without saving.
     */
    private boolean loadCameraInfo(Context context) {
        String jsonDataAsset = getJsonDataAsset(context, ASSETS_PATH + "/" + CAMERA_INFO);
        boolean result = false;
        try {
            JSONArray jsonArray = new JSONArray(jsonDataAsset);
            cameraInfoArray = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // parseCameraInfo catches its own errors, so a malformed record is still added,
                // only partly filled.
                CameraInfo cameraInfo = parseCameraInfo(jsonArray.getJSONObject(i));
                cameraInfoArray.add(cameraInfo);
            }
            Collections.sort(cameraInfoArray, new CameraInfoComparator());
            result = true;
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "camera info parse exception:" + e.getMessage());
        }
        if (result) {
            PhotoGateUtil.setCameraInfo(cameraInfoArray);
        }
        return result;
    }

    /**
     * Required keys are read with getInt, getString and getBoolean. The first missing or mistyped
     * key throws, the exception is logged, and every field after it keeps the CameraInfo default.
     * The SD hot-swap flag and the two optional version strings never throw.
     */
    private CameraInfo parseCameraInfo(JSONObject cameraInfoObj) {
        CameraInfo cameraInfo = new CameraInfo();
        try {
            cameraInfo.setRecordVersion(cameraInfoObj.getInt(JSON_KEY_RECORD_VERSION));
            cameraInfo.setOrderNumber(cameraInfoObj.getInt(JSON_KEY_ORDER_NUMBER));
            cameraInfo.setCategory1(cameraInfoObj.getInt(JSON_KEY_CATEGORY1));
            cameraInfo.setCategory2(cameraInfoObj.getInt(JSON_KEY_CATEGORY2));
            cameraInfo.setProductName(cameraInfoObj.getString(JSON_KEY_PRODUCT_NAME));
            cameraInfo.setCameraSendProductName(cameraInfoObj.getString(JSON_KEY_CAMERA_SEND_PRODUCT_NAME));
            cameraInfo.setCameraSendBLEProductName(cameraInfoObj.getString(JSON_KEY_CAMERA_SEND_BLE_PRODUCT_NAME));
            cameraInfo.setImageFileName(cameraInfoObj.getString(JSON_KEY_IMAGE_FILE));

            cameraInfo.setbSupportPhotoReceiverFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_PHOTO_RECEIVER));
            cameraInfo.setbSupportPhotoViewerFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_PHOTO_VIEWER));
            cameraInfo.setbSupportGPSAssistFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_GPS_ASSIST));
            cameraInfo.setbSupportRemoteFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_REMOTE));
            cameraInfo.setbSupportSyncDateLocationFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_SYNC_DATE_LOCATION));
            cameraInfo.setbSupportReservedPhotoRcvFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_RESERVED_PHOTO_RCV));
            cameraInfo.setbSupportRemoteReleaseFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_REMOTE_RELEASE));
            cameraInfo.setbSupportRemoteFWUPFunc(cameraInfoObj.getBoolean(JSON_KEY_FUNC_REMOTE_FW_UP));
            cameraInfo.setbSupportSDHotSwapFunc(getBoolValueFromJSONObjectWithKey(cameraInfoObj, JSON_KEY_FUNC_SD_HOT_SWAP));
            cameraInfo.setXAppSupportVersion(cameraInfoObj.getString(JSON_KEY_XAPP_SUPPORT_VERSION));
            if (cameraInfoObj.has(JSON_KEY_RED_SUPPORT_VERSION)) {
                cameraInfo.setRe_later(cameraInfoObj.getString(JSON_KEY_RED_SUPPORT_VERSION));
            }
            if (cameraInfoObj.has(JSON_KEY_RED_NOT_SUPPORT_VERSION)) {
                cameraInfo.setRe_earlier(cameraInfoObj.getString(JSON_KEY_RED_NOT_SUPPORT_VERSION));
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "camera info parse exception:" + e.getMessage());
        }
        return cameraInfo;
    }

    /**
     * Returns false when the key is absent or its value cannot be read as a boolean, so older
     * records without the key count as unsupported.
     */
    private boolean getBoolValueFromJSONObjectWithKey(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                PhotoGateUtil.writeLog(LOG_TAG, "getBoolValueFromJSONObjectWithKey failed:" + e.getMessage());
            }
        }
        return false;
    }

    private void loadCategoryInfo(Context context) {
        // The map is created before parsing, so even a failed parse leaves it non-null and empty.
        // Because of that, loadCategoryAndCameraInfo never retries this load.
        categoryInfoDictionary = new HashMap<>();

        String jsonDataAsset = getJsonDataAsset(context, ASSETS_PATH + "/" + CATEGORY_INFO);

        try {
            JSONObject categoryListObj = new JSONObject(jsonDataAsset);
            for (String key : JSON_KEY_CATEGORY_LIST) {
                if (categoryListObj.has(key)) {
                    JSONObject categoryObj = categoryListObj.getJSONObject(key);
                    CategoryInfo categoryInfo = parseCategoryInfo(categoryObj);
                    // The map key is the category's own "id" value, not its JSON key, so two
                    // categories with the same id keep only the later one in
                    // JSON_KEY_CATEGORY_LIST order.
                    categoryInfoDictionary.put(categoryInfo.getCategoryId(), categoryInfo);
                }
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "category info load exception:" + e.getMessage());
        }
    }

    /**
     * Recursive: a subCategory object uses the same category key names as the top level. The
     * camera list starts as null and is filled later by setCameraInfoToCategory.
     */
    private CategoryInfo parseCategoryInfo(JSONObject categoryObj) {
        CategoryInfo categoryInfo = new CategoryInfo();
        try {
            categoryInfo.setCategoryId(categoryObj.getInt(JSON_KEY_CATEGORY_ID));
            categoryInfo.setCameraInfoList(null);

            JSONObject categoryNameObj = categoryObj.getJSONObject(JSON_KEY_CATEGORY_NAME);

            HashMap<String, String> category_name = new HashMap<>();
            for (String language : JSON_KEY_CATEGORY_LANGUAGE) {
                String category_name_language = categoryNameObj.getString(language);
                category_name.put(language, category_name_language);
            }
            categoryInfo.setName(category_name);

            // A category without subCategory keeps a null subcategory map.
            // setCameraInfoToCategory, addCameraInfoTo and getCategoryDictionary use that null to
            // treat it as a leaf.
            if (categoryObj.has(JSON_KEY_CATEGORY_SUB)) {
                JSONObject subCategoryListObj = categoryObj.getJSONObject(JSON_KEY_CATEGORY_SUB);

                HashMap<Integer, CategoryInfo> subCategoryDictionary = new HashMap<>();

                for (String key : JSON_KEY_CATEGORY_LIST) {
                    if (subCategoryListObj.has(key)) {
                        JSONObject subCategoryObj = subCategoryListObj.getJSONObject(key);
                        CategoryInfo subCategoryInfo = parseCategoryInfo(subCategoryObj);
                        subCategoryDictionary.put(subCategoryInfo.getCategoryId(), subCategoryInfo);
                    }
                }

                categoryInfo.setSubcategory(subCategoryDictionary);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "category info parse exception:" + e.getMessage());
        }
        return categoryInfo;
    }

    /**
     * A leaf category receives the cameras whose Category2 is 0. A category with subcategories
     * passes one call per sub id and gets no list of its own. For example, category 2 with subs 1
     * and 3 leads to addCameraInfoTo(2, 1) and addCameraInfoTo(2, 3).
     */
    private void setCameraInfoToCategory() {
        Iterator it = categoryInfoDictionary.keySet().iterator();
        while (it.hasNext()) {
            Integer key = (Integer) it.next();
            CategoryInfo categoryInfo = categoryInfoDictionary.get(key);
            if (categoryInfo.getSubcategory() == null) {
                addCameraInfoTo(categoryInfo.getCategoryId(), 0);
            } else {
                Iterator subCategory = categoryInfo.getSubcategory().keySet().iterator();
                while (subCategory.hasNext()) {
                    Integer subKey = (Integer) subCategory.next();
                    addCameraInfoTo(categoryInfo.getCategoryId(), subKey);
                }
            }
        }
    }

    /**
     * Collects the cameras whose Category1 and Category2 match. When Utils reports BOTH for a
     * camera's re_later and re_earlier values, the camera is listed twice. The first entry is the
     * unchanged object and the second is a copy that keeps only re_earlier. Any other camera has
     * re_earlier cleared on the shared object, which later lookups in cameraInfoArray also see.
     */
    private void addCameraInfoTo(Integer category_id, Integer subCategory_id) {
        ArrayList<CameraInfo> tmpCameraInfoArray = new ArrayList<>();
        for (CameraInfo cameraInfo : cameraInfoArray) {
            if (cameraInfo.getCategory1() == category_id && cameraInfo.getCategory2() == subCategory_id) {
                if (Utils.INSTANCE.checkSelectCameraType(cameraInfo.getRe_later(), cameraInfo.getRe_earlier()) != SelectCameraType.BOTH) {
                    cameraInfo.setRe_earlier("");
                    tmpCameraInfoArray.add(cameraInfo);
                } else {
                    tmpCameraInfoArray.add(cameraInfo);
                    // The copy is made field by field, so any field added to CameraInfo must also
                    // be copied here, or the second entry will lack it.
                    CameraInfo cameraInfo2 = new CameraInfo();
                    cameraInfo2.setRecordVersion(cameraInfo.getRecordVersion());
                    cameraInfo2.setOrderNumber(cameraInfo.getOrderNumber());
                    cameraInfo2.setCategory1(cameraInfo.getCategory1());
                    cameraInfo2.setCategory2(cameraInfo.getCategory2());
                    cameraInfo2.setProductName(cameraInfo.getProductName());
                    cameraInfo2.setCameraSendProductName(cameraInfo.getCameraSendProductName());
                    cameraInfo2.setCameraSendBLEProductName(cameraInfo.getCameraSendBLEProductName());
                    cameraInfo2.setImageFileName(cameraInfo.getImageFileName());

                    cameraInfo2.setbSupportPhotoReceiverFunc(cameraInfo.isbSupportPhotoReceiverFunc());
                    cameraInfo2.setbSupportPhotoViewerFunc(cameraInfo.isbSupportPhotoViewerFunc());
                    cameraInfo2.setbSupportGPSAssistFunc(cameraInfo.isbSupportGPSAssistFunc());
                    cameraInfo2.setbSupportRemoteFunc(cameraInfo.isbSupportRemoteFunc());
                    cameraInfo2.setbSupportSyncDateLocationFunc(cameraInfo.isbSupportSyncDateLocationFunc());
                    cameraInfo2.setbSupportReservedPhotoRcvFunc(cameraInfo.isbSupportReservedPhotoRcvFunc());
                    cameraInfo2.setbSupportRemoteReleaseFunc(cameraInfo.isbSupportRemoteReleaseFunc());
                    cameraInfo2.setbSupportRemoteFWUPFunc(cameraInfo.isbSupportRemoteFWUPFunc());
                    cameraInfo2.setbSupportSDHotSwapFunc(cameraInfo.isbSupportSDHotSwapFunc());
                    cameraInfo2.setXAppSupportVersion(cameraInfo.getXAppSupportVersion());
                    cameraInfo2.setRe_earlier(cameraInfo.getRe_earlier());
                    cameraInfo2.setRe_later("");
                    tmpCameraInfoArray.add(cameraInfo2);
                }
            }
        }

        // For a leaf category the sub id is ignored. Otherwise the sub id came from that
        // category's own subcategory keys, so the lookup finds it.
        CategoryInfo partialCategory = categoryInfoDictionary.get(category_id);
        if (partialCategory.getSubcategory() != null) {
            partialCategory = partialCategory.getSubcategory().get(subCategory_id);
        }
        partialCategory.setCameraInfoList(tmpCameraInfoArray);
    }

    /**
     * The copy is made only while this list is empty. Once it holds entries, later reloads of
     * cameraInfoArray do not refresh it.
     */
    public ArrayList<CameraInfo> getUpdateCameraInfoArray() {
        if (updateCameraInfoArray.size() == 0) {
            updateCameraInfoArray = new ArrayList<CameraInfo>(cameraInfoArray);
        }
        return updateCameraInfoArray;
    }

    /**
     * Skips a camera whose ProductName already appears. Call getUpdateCameraInfoArray first:
     * adding to the still-empty list makes it non-empty, and the base cameras are then never
     * copied in.
     */
    public void addNewCameraInfo(CameraInfo cameraInfo) {
        for (CameraInfo updatecameraInfo : updateCameraInfoArray) {
            if (updatecameraInfo.getProductName().equals(cameraInfo.getProductName())) {
                return;
            }
        }
        updateCameraInfoArray.add(cameraInfo);
    }

    /**
     * indexList is initialised at construction, so the null check only guards a list that was set
     * to null.
     */
    void pushCategoryIndex(Integer categoryIndex) {
        if (indexList == null) {
            indexList = new ArrayList<>();
        }
        indexList.add(categoryIndex);
    }

    /**
     * Popping an empty stack does nothing, so extra back steps are harmless.
     */
    void popCategoryIndexBack() {
        if (indexList.size() == 0) {
            return;
        }
        indexList.remove(indexList.size() - 1);
    }

    /**
     * Clears both parts of the selection state together, so getCameraInfo returns null afterwards.
     */
    public void resetCategoryIndex() {
        indexList.clear();
        cameraIndex = -1;
    }

    /**
     * Searches the selected category's list by ProductName. When a camera was duplicated for BOTH,
     * the first entry, the unchanged object, wins. If nothing matches, cameraIndex keeps its
     * previous value.
     */
    void setSelectedCamera(String cameraName) {
        ArrayList<CameraInfo> cameraInfoArray = getSelectedCategoryCameraArray();
        for(int i = 0; i < cameraInfoArray.size(); i++){
            if(cameraInfoArray.get(i).getProductName().equals(cameraName)){
                cameraIndex = i;
                break;
            }
        }
    }

    /**
     * Walks indexList from the top-level map. Each id is looked up in the current level; if that
     * category has subcategories, the level becomes a fresh map of them, and a leaf leaves the
     * level unchanged. Example: with [2, 1], where 2 has subs, id 2 switches the level to 2's
     * subs, id 1 is a leaf, and 2's subs are returned.
     */
    HashMap getCategoryDictionary() {
        HashMap<Integer, CategoryInfo> categoryDictionary = categoryInfoDictionary;
        if (indexList.size() == 0) {
            return categoryDictionary;
        }

        for (Integer key : indexList) {
            CategoryInfo partialCategory = categoryDictionary.get(key);
            if (partialCategory.getSubcategory() != null) {
                categoryDictionary = new HashMap<>();
                for (Integer subKey : partialCategory.getSubcategory().keySet()) {
                    CategoryInfo subCategoryInfo = partialCategory.getSubcategory().get(subKey);
                    categoryDictionary.put(subCategoryInfo.getCategoryId(), subCategoryInfo);
                }
            }
        }

        return categoryDictionary;
    }

    /**
     * Searches only the top-level map, using the last pushed id. With [5] it returns top-level
     * category 5; with an empty stack it returns null.
     */
    CategoryInfo getParentCategoryInfo() {
        if (indexList.size() == 0) {
            return null;
        }

        HashMap<Integer, CategoryInfo> categoryDictionary = categoryInfoDictionary;
        CategoryInfo category = categoryDictionary.get(indexList.get(indexList.size() - 1));
        return category;
    }

    /**
     * Looks up the last pushed id in the level returned by getCategoryDictionary. It needs at
     * least one pushed id, because an empty indexList makes get(-1) throw.
     */
    CategoryInfo getSelectedCategory() {
        HashMap<Integer, CategoryInfo> categoryDictionary = getCategoryDictionary();
        CategoryInfo category = categoryDictionary.get(indexList.get(indexList.size() - 1));
        return category;
    }

    /**
     * Only leaf categories receive camera lists, so this is null when the selected category has
     * subcategories.
     */
    ArrayList<CameraInfo> getSelectedCategoryCameraArray() {
        return getSelectedCategory().getCameraInfoList();
    }

    /**
     * Reads through the current selection, so pushing or popping a category after
     * setSelectedCamera changes which list cameraIndex points into.
     */
    public CameraInfo getCameraInfo() {
        if (cameraIndex == -1) {
            return null;
        }
        return getSelectedCategoryCameraArray().get(cameraIndex);
    }

    /**
     * Tries the BLE send name first, then the send name, then the plain product name, and returns
     * the first hit or null. A name that matches one camera's send name and another camera's
     * product name resolves to the send-name match.
     */
    public CameraInfo getCameraInfoWithProductName(String productName) {
        CameraInfo cameraInfo = getCameraInfoWithBLESendProductName(productName);
        if (cameraInfo != null) return cameraInfo;

        cameraInfo = getCameraInfoWithSendProductName(productName);
        if (cameraInfo != null) return cameraInfo;

        for (CameraInfo camera : cameraInfoArray) {
            if (camera.getProductName().equals(productName)) {
                cameraInfo = camera;
                break;
            }
        }
        return cameraInfo;
    }

    /**
     * Returns the first match in the comparator's sorted order.
     */
    private CameraInfo getCameraInfoWithSendProductName(String productName) {
        for (CameraInfo cameraInfo : cameraInfoArray) {
            if (cameraInfo.getCameraSendProductName().equals(productName)) {
                return cameraInfo;
            }
        }
        return null;
    }

    CameraInfo getCameraInfoWithBLESendProductName(String productName) {
        for (CameraInfo cameraInfo : cameraInfoArray) {
            if (cameraInfo.getCameraSendBLEProductName().equals(productName)) {
                return cameraInfo;
            }
        }
        return null;
    }

    public CameraInfo getCameraInfoWithProductNameOnly(String productName) {
        for (CameraInfo camera : cameraInfoArray) {
            if (camera.getProductName().equals(productName)) {
                return camera;
            }
        }
        return null;
    }

    // Bit flags: 1 photo receiver, 2 GPS assist, 4 photo viewer, 8 remote
    public int getSupportFunction(CameraInfo cameraInfo) {
        // Only these four functions feed the mask. For example, a camera that supports only photo
        // receiving and remote control yields 0x0001 | 0x0008 = 0x0009.
        int result = 0x0000;

        if (cameraInfo.isbSupportPhotoReceiverFunc())
            result = result | 0x0001;

        if (cameraInfo.isbSupportGPSAssistFunc())
            result = result | 0x0002;

        if (cameraInfo.isbSupportPhotoViewerFunc())
            result = result | 0x0004;

        if (cameraInfo.isbSupportRemoteFunc())
            result = result | 0x0008;

        return result;
    }

    /**
     * Searches the pairing list held by BTManagerRepository; a null cameraID returns null without
     * scanning it.
     */
    public BTCamera findPairingEntryWithCameraID(String cameraID) {
        BTCamera orgCameraInfo = findEntryWithCameraID(BTManagerRepository.INSTANCE.getPairingCamera(), cameraID);
        return orgCameraInfo;
    }

    /**
     * Matches cameraID exactly with equals and returns the first matching entry.
     */
    private BTCamera findEntryWithCameraID(List<BTCamera> cameraInfoArray, String cameraID) {
        if (cameraID == null) return null;
        for (BTCamera cameraInfo : cameraInfoArray) {
            if (cameraInfo.cameraID.equals(cameraID))
                return cameraInfo;
        }
        return null;
    }

    /**
     * Returns null when the asset cannot be opened. Both callers pass the result to the JSON
     * parser inside a catch-all try block, so a missing asset ends as a logged load failure.
     */
    private String getJsonDataAsset(Context context, String filepath) {
        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream inputStream = assetManager.open(filepath);
            return getJson(inputStream);
        } catch (IOException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "json exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Reads line by line and appends "\n" after each line, so the text always ends with a newline
     * whatever the file's own line endings were. The finally block closes both the stream and the
     * reader whether or not reading failed.
     */
    private String getJson(InputStream is) {
        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            String str;
            reader = new BufferedReader(new InputStreamReader(is));
            while ((str = reader.readLine()) != null) {
                buf.append(str + "\n");
            }
            return buf.toString();
        } catch (IOException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "json exception:" + e.getMessage());
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                PhotoGateUtil.writeLog(LOG_TAG, "json exception:" + e.getMessage());
            }
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                PhotoGateUtil.writeLog(LOG_TAG, "json exception:" + e.getMessage());
            }
        }
        return reader.toString();
    }

    /**
     * Returns null for a null name or a file missing from the app-private cameraInfo directory.
     * Context.getDir creates that directory if it does not exist.
     */
    public Bitmap getCameraImage(String fileName) {
        Bitmap bitmap = null;

        if (fileName == null) return null;

        File dir = RemoteshooterApplication.getRemoteshooterApplicationContext().getDir(CAMERA_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
        File mypath = new File(dir, fileName);

        if (!mypath.exists()) return null;

        try {
            FileInputStream inStream = new FileInputStream(mypath);
            // BitmapFactory.decodeStream returns null when the data is not a decodable image, so
            // callers must handle null here as well.
            bitmap  = BitmapFactory.decodeStream(inStream);
        } catch (FileNotFoundException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "image not found:" + e.getMessage());
        }
        return bitmap;
    }

}
