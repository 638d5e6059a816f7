/*
 * Describes one popup button: its style, label string resource and click callback. The id is
 * assigned when PopupDialogView adds the button.
 */
package com.syreria.app.remoteshooter.component.popup_dialog;

import com.syreria.app.remoteshooter.component.CustomButton;

public class PopupDialogActionInfo {
    int id = 0;
    CustomButton.ActionType actionType = CustomButton.ActionType.DEFAULT;
    int textId;
    PopupDialog.PopupDialogCallback callback;


    /**
     * コンストラクタ
     * @param actionType
     * @param textId
     * @param callback
     */
    public PopupDialogActionInfo(CustomButton.ActionType actionType, int textId, PopupDialog.PopupDialogCallback callback) {
        this.actionType = actionType;
        this.textId = textId;
        this.callback = callback;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PopupDialogActionInfo)) {
            return false;
        }

        // Equality and hash use only id, which is the key PopupDialogView uses to find each info's
        // button; infos not yet added all share id 0.
        return (this.id == ((PopupDialogActionInfo)obj).id);
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
