/*
 * Plain data holder for one category, with a getter and a setter for each field. Subcategories map
 * by id to nested CategoryInfo objects, so categories form a tree whose leaves have a null
 * subcategory map. The getters return the stored collections themselves, so changes made through
 * them alter this object.
 */
package com.syreria.app.remoteshooter.camera_registration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One camera category of category_info.json: its id, its name per language, its subcategories
 * (null when it has none) and the cameras listed in it.
 */
public class CategoryInfo {

    // カテゴリID
    private int categoryId;

    // 言語ごとのカテゴリ名
    private HashMap<String, String> name;

    // サブカテゴリ（サブカテゴリ無しはnull）
    private HashMap<Integer, CategoryInfo> subcategory;

    // カテゴリ内のカメラ
    private ArrayList<CameraInfo> cameraInfoList;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public HashMap<String, String> getName() {
        return name;
    }

    public void setName(HashMap<String, String> name) {
        this.name = name;
    }

    /**
     * Null means the category has no subcategories, so a caller must check for null before
     * iterating.
     */
    public HashMap<Integer, CategoryInfo> getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(HashMap<Integer, CategoryInfo> subcategory) {
        this.subcategory = subcategory;
    }

    public ArrayList<CameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }

    public void setCameraInfoList(ArrayList<CameraInfo> cameraInfoList) {
        this.cameraInfoList = cameraInfoList;
    }
}
