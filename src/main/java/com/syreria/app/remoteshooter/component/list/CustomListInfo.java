/*
 * A public data holder describing one list row, read field by field by CustomListAdapter. The
 * three constructors cover a row with resource text, a row with a string, and a check-mark row.
 * Fields a constructor does not set stay null or false, and the adapter skips those.
 */
package com.syreria.app.remoteshooter.component.list;

public class CustomListInfo {
    /**
     * Returned by getItemId after unboxing, so it must not be null.
     */
    public Integer id = null;
    public Integer iconImageId = null;
    public Integer textId = null;
    public String text = null;
    public boolean showArrow = false;
    public boolean showCheck = false;

    public CustomListInfo(Integer argId, Integer argIconImageId, Integer argTextId, boolean argShowArrow) {
        id = argId;
        iconImageId = argIconImageId;
        textId = argTextId;
        showArrow = argShowArrow;
    }

    public CustomListInfo(Integer argId, Integer argIconImageId, String argText, boolean argShowArrow) {
        id = argId;
        iconImageId = argIconImageId;
        text = argText;
        showArrow = argShowArrow;
    }
    /**
     * A check row has no icon or arrow, so the cell lays it out in its check branch.
     */
    public CustomListInfo(Integer argId, boolean argShowCheck, String argText) {
        id = argId;
        showCheck = argShowCheck;
        text = argText;
    }
}
