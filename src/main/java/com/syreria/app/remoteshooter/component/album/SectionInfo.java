/*
 * Groups the media items of one date under a display name; SectionInfoManager fills in the
 * package-private id and position range.
 */
package com.syreria.app.remoteshooter.component.album;

import java.util.ArrayList;
import java.util.List;

public class SectionInfo {
    public long    date;                         // 作成日付
    public String  name;                         // セクション名

    public List<ImageInfo> imageInfos = new ArrayList<>();        // 画像リスト

    int id = 0;                     // セクションID
    int startPosition = 0;          // リスト表示開始位置
    int endPosition = 0;            // リスト表示終了位置

    boolean checkStatus = false;    // 選択済み
}
