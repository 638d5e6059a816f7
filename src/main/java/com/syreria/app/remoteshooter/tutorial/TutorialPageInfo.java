/*
 * Plain holder filled through setters. Every field is an int that stays 0 until set, and the image
 * and texts are stored as resource ids, not as loaded values.
 */
package com.syreria.app.remoteshooter.tutorial;

/**
 * One tutorial page: its 1-based number and the resource ids of its image and texts.
 */
public class TutorialPageInfo {

    private int mPageNum;
    /**
     * Resource id of the image; it stays 0 until setImage is called, and 0 is not a valid resource
     * id.
     */
    private int mImage;
    private int mTitle;
    private int mSubTitle;
    private int mMessage;

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    public int getImage() {
        return mImage;
    }

    public void setImage(int image) {
        mImage = image;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int title) {
        mTitle = title;
    }

    public int getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(int subTitle) {
        mSubTitle = subTitle;
    }

    public int getMessage() {
        return mMessage;
    }

    public void setMessage(int message) {
        mMessage = message;
    }
}
