/*
 * Holds the single, process-wide list of NewsInfo entries, read once from
 * PhotoGateUtil.getNewsInfos when the class is first used and sorted by orderNumber, highest
 * first. Callers look entries up by order number or index, add or remove them, and check for
 * unread ones. addNewInfo and removeNewInfo change only the in-memory list, apart from the file
 * delete in removeNewInfo, until saveNewsInfos re-sorts the list and writes it back through
 * PhotoGateUtil.
 */
package com.syreria.app.remoteshooter.news;

import android.content.Context;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsInfoManager {
    /**
     * dirname newsInfo に各NEWSデータ( .json)が保存される
     * */

    public static final String NEWS_INFO_SAVE_DIR_NAME = "newsInfo";
    /**
     * Created eagerly, so the stored list is read as soon as getInstance is first called.
     */
    private static NewsInfoManager singleton = new NewsInfoManager();

    private String LOG_TAG = NewsInfoManager.class.getName();

    /**
     * The list is in descending orderNumber after loading and after each save; addNewInfo appends
     * to the end, so that order holds again only after the next saveNewsInfos.
     */
    private List<NewsInfo> newInfoArray;

    private NewsInfoManager(){
        newInfoArray = new ArrayList<>();
        loadNewsInfo();
    }

    public static NewsInfoManager getInstance(){
        return singleton;
    }

    private void loadNewsInfo(){
        List<NewsInfo> list = PhotoGateUtil.getNewsInfos();
        // A null or empty stored list leaves the empty ArrayList in place.
        if(list != null && !list.isEmpty()){
            Collections.sort(list, new Comparator<NewsInfo>() {
                @Override
                public int compare(NewsInfo a, NewsInfo b) {
                    // b - a sorts highest first, e.g. orders 3, 7, 5 become 7, 5, 3.
                    return b.orderNumber - a.orderNumber;
                }
            });
            newInfoArray = list;
        }
    }

    /**
     * Returns true when no held entry has this order number; isCotainSavedNews returns the
     * opposite answer.
     */
    public boolean checkIsNewNews(int order){
        if(newInfoArray == null){
            return true;
        }
        for(NewsInfo info : newInfoArray){
            if(order == info.orderNumber){
                return false;
            }
        }
        return true;
    }

    public boolean isCotainSavedNews(int order){
        if(newInfoArray == null){
            return false;
        }
        for(NewsInfo info : newInfoArray){
            if(order == info.orderNumber){
                return true;
            }
        }
        return false;
    }

    public List<NewsInfo> getNewsInfoList(){
        // Returns the live list itself, so callers that change an entry (as NewsActivity does with
        // bUnRead) change the manager's data.
        return newInfoArray;
    }

    public int getNewsListNum(){
        return newInfoArray == null ? 0 : newInfoArray.size();
    }

    public NewsInfo getNewsInfoObjectAtIndex(int index){
        if(newInfoArray == null || newInfoArray.isEmpty()){
            return null;
        }
        // An index outside a non-empty list throws IndexOutOfBoundsException.
        return newInfoArray.get(index);
    }

    public void addNewInfo(NewsInfo info){
        if(newInfoArray == null){
            newInfoArray = new ArrayList<>();
        }
        newInfoArray.add(info);
    }

    public void removeNewInfo(int order){
        if(newInfoArray == null){
            return;
        }
        int index = -1;
        for(int i = 0; i < newInfoArray.size(); i++){
            // Only the first entry with a matching order number is removed.
            if(order == newInfoArray.get(i).orderNumber){
                index = i;
                break;
            }
        }
        if(index != -1){
            NewsInfo info = newInfoArray.get(index);
            File containerDir = RemoteshooterApplication.getRemoteshooterApplicationContext().getDir(NEWS_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
            // The entry's file is deleted before it leaves the list, and whether the delete
            // succeeded is ignored.
            new File(containerDir, info.fileName).delete();
            newInfoArray.remove(index);
        }
    }

    public boolean exsistUnReadNews(){
        if(newInfoArray == null){
            return false;
        }
        for(NewsInfo info : newInfoArray){
            if(info.bUnRead){
                return true;
            }
        }
        return false;
    }

    public void saveNewsInfos(){
        if(newInfoArray == null){
            return;
        }
        if(!newInfoArray.isEmpty()){
            // Re-sorting restores descending order after any appends made since the last save.
            Collections.sort(newInfoArray, new Comparator<NewsInfo>() {
                @Override
                public int compare(NewsInfo a, NewsInfo b) {
                    return b.orderNumber - a.orderNumber;
                }
            });
            PhotoGateUtil.setNewsInfos(newInfoArray);
        }else{
            // 空の場合は null で保存する
            PhotoGateUtil.setNewsInfos(null);
        }
    }
}
