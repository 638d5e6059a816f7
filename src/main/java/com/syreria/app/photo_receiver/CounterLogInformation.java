package com.syreria.app.photo_receiver;

/**
 * @~English
 * The information of CounterLog
 * for camera operation log.
 * (Total shot count , shot count, internal time, etc.)
 *
 * @~Japanese
 * カメラ操作ログ(総撮影枚数、連続撮影枚数、内部時間など)
 * 用情報
 *
 */
public class CounterLogInformation {

    // 識別コード
    // Identification code
    public int checksum;

    // カウンターログの通し番号
    // The serial number of a counter log
    public int sequentialCounter;

    // カメラが FFIR モードになってからの総撮影枚数
    // Total shot count after the camera became FFIR mode.
    public int totalShotCnt;

    // シャッターSHOT数(カウンタモードのShot数)
    // カウンタにセットされている番組モードだけがカウントされる(多重露光などは除く)
    // 撮影枚数は、実際に書き込みされた画像枚数である
    // ただし、撮影中にキャンセルされた場合も、本カウンタは加算されることに注意
    // エイブル・ボーベーカー撮影ではカウントしない
    // RAW+JPG時は1Shotを1枚とカウントする
    // Shutter shot count (shot count of counter mode)
    // Only a programming mode set as the counter is counted (multiple exposure and others are excluded)
    // Shot count is the image count actually written
    // However, when canceled during shooting, note that this counter will be incremented
    // This parameter is not counted in the burst able automatic ABLE-BAKER shooting
    // In RAW + JPG, one shot is counted as one
    public int shutterShot1Cnt;

    // シャッターSHOT数(タイマドライブのShot数)
    // カウンタにセットされている番組モードだけがカウントされる(多重露光などは除く)
    // 撮影枚数は、実際に書き込みされた画像枚数である
    // ただし、撮影中にキャンセルされた場合も、本カウンタは加算されることに注意
    // エイブル・ボーベーカー撮影ではカウントしない
    // RAW+JPG時は1Shotを1枚とカウントする
    // Shutter shot count (shot count of timer drive mode)
    // Only a programming mode set as the counter is counted (multiple exposure and others are excluded)
    // Shot count is the image count actually written
    // However, when canceled during shooting, note that this counter will be incremented
    // This parameter is not counted in the burst able automatic ABLE-BAKER shooting
    // In RAW + JPG, one shot is counted as one
    public int shutterShot2Cnt;

    // COMS 機能を実行した回数
    // The number of execution of the CMOS function.
    public int cmosFuncCnt;

    // CMOS 自走回数(AFなど)
    // The number of cycles of the traveling CMOS (AF, etc.)
    public int cmosPerformCnt;

    // CMOS 電源出力回数(電源立ち上げなど)
    // The number of CMOS power supply output operations (power activation, etc.)
    public int cmosOutCnt;

    // フラッシュ発光回数
    // The number of flash operations
    public int flashCnt;

    // Cmd Dial Push回数
    // The number of Cmd Dial Push
    public int cmdDialPushCnt;

    // Cmd Dial Rotari回数
    // The number of Cmd Dial Rotari
    public int cmdDialRotaryCnt;

    // KeyS1操作回数
    // The number of KeyS1 operations
    public int keyS1Cnt;

    // KeyOK操作回数
    // The number of Key OK
    public int keyOKCnt;

    // 電源ON回数
    // The number of power-on operations
    public int powerOnCnt;

    // Shutdown回数
    // The number of shutdown operations
    public int battEndCnt;

    // 角度変更スイッチ変更回数
    // Changes in Angle Changing switch
    public int changeShutterCnt;

    // ZoomStep回数
    // ZoomStep Operation times
    public int zoomStepCnt;

    // USB挿入回数
    // USB Insertion times
    public int usbInsertCnt;

    // 各機能の電源が入っていた時間の合計("h"単位を四捨五入した結果)
    // Total for the time when each function's power is on (the result rounded from "h" unit)
    public int totalTime;

    // 撮影モード時間
    // Shooting time (second)
    public int recModeTime;

    // EVF表示状態時間
    // EVF status time (second)
    public int evfDispTime;

    // GPS時間
    // GPS connected time (second)
    public int gpsTime;

    // ポインティング機器接続回数
    // Mater-less shooting(finder change) operation times
    public int finderChgCnt;

    // レンズ交換回数
    // Lens exchange operation times
    public int lensMountCnt;

    // 初回電源オンの日 年
    // Initial power-on date year
    public int initLaunchDateYY;

    // 初回電源オンの日 月
    // Initial power-on date month
    public int initLaunchDateMM;

    // 初回電源オンの日 日
    // Initial power-on date day
    public int initLaunchDateDD;

    // 初回電源オンの日 時
    // Initial power-on date hour
    public int initLaunchDateHour;

    // 初回電源オンの日 分
    // Initial power-on date minute
    public int initLaunchDateMin;

    // 総使用時間("30p"コマンド実行時からのダスト除去回数)
    // Total usage time (the number of times of dust reduction from the "30p" command execution)
    public int dustReductionCnt;
}
