/*
 * Holds one news entry. loadNewsInfo reads an app-private JSON file named after fileName and fills
 * the display date, the order number, and per-language title and message dictionaries. getTitle
 * and getMessage look up the language given to setLanguage and fall back to the English channel
 * key. The getters return text only after a successful loadNewsInfo.
 */
package com.syreria.app.remoteshooter.news;

import android.content.Context;
import android.util.Log;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.common.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewsInfo {

    private static final String KEY_DATE = "DispDateStr";
    private static final String KEY_ORDER = "OrderNumber";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_MESSAGE = "Message";
    /**
     * These names are the dictionary keys, so a getter lookup succeeds only when the language
     * value equals one of these strings.
     */
    private static final String LANG_JA = "Japanese";
    private static final String LANG_EN = "English";

    private static final String LOG_TAG = "NewsInfo";

    public String fileName = "";
    public String dispDateStr = "";
    /**
     * New entries start unread; NewsActivity clears this on tap and saves through NewsInfoManager.
     */
    public boolean bUnRead = true;
    public int orderNumber;

    // json からロードして生成する
    private String language = PhotoGateUtil.LanguageAndChannel.ENGLISH.getChannel();
    private Map<String, String> newsTitleDict = new HashMap<>();
    private Map<String, String> newsMessageDict = new HashMap<>();

    public boolean loadNewsInfo(){
        try{
            File containerDir = RemoteshooterApplication.getRemoteshooterApplicationContext().getDir(NewsInfoManager.NEWS_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
            String saveFileName = fileName;
            // The name gets ".json" appended unless it already ends in "json", e.g. "n01" becomes
            // "n01.json" while "n01.json" stays as it is.
            if(!saveFileName.endsWith("json")){
                saveFileName += ".json";
            }

            File file = new File(containerDir, saveFileName);
            if(!file.exists()){
                return false;
            }

            String rawData = UIUtils.getJson(new FileInputStream(new File(file.getAbsolutePath())));

            JSONObject root = new JSONObject(rawData);
            // getString, getInt and getJSONObject throw when a key is missing, which the catch
            // turns into false. Fields set before the failing key keep their new values.
            createDataStr(root.getString(KEY_DATE));
            orderNumber = root.getInt(KEY_ORDER);

            JSONObject jpTitle = root.getJSONObject(KEY_TITLE);
            if(jpTitle != null){
                // Both Japanese and English are required; if either is missing the whole load
                // fails.
                String value = jpTitle.getString(LANG_JA);
                newsTitleDict.put(LANG_JA, value);

                value = jpTitle.getString(LANG_EN);
                newsTitleDict.put(LANG_EN, value);
            }

            JSONObject jpMessage = root.getJSONObject(KEY_MESSAGE);
            if(jpMessage != null){
                String value = jpMessage.getString(LANG_JA);
                newsMessageDict.put(LANG_JA, value);

                value = jpMessage.getString(LANG_EN);
                newsMessageDict.put(LANG_EN, value);
            }
            return true;

        }catch(Exception e){
            Log.e(LOG_TAG, "load json failed.", e);
        }
        return false;
    }

    private void createDataStr(String rawDate){
        // フォーマットフォーマット：yyyyMMdd　→yyyy/MM/dd
        SimpleDateFormat from = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat to = new SimpleDateFormat("yyyy/MM/dd");
        try{
            Date date = from.parse(rawDate);
            dispDateStr = to.format(date);
        }catch (Exception e){
            dispDateStr = "";
        }
    }

    public void setLanguage(String lang){
        language = lang;
    }

    public String getTitle(){
        String result;
        if(newsTitleDict.containsKey(language)){
            result = newsTitleDict.get(language);
        }else{
            // An entry whose language has no text falls back to the English channel key, and gives
            // null if that key is absent too.
            result = newsTitleDict.get(PhotoGateUtil.LanguageAndChannel.ENGLISH.getChannel());
        }
        return result;
    }

    public String getMessage(){
        String result;
        if(newsMessageDict.containsKey(language)){
            result = newsMessageDict.get(language);
        }else{
            result = newsMessageDict.get(PhotoGateUtil.LanguageAndChannel.ENGLISH.getChannel());
        }
        return result;
    }
}
