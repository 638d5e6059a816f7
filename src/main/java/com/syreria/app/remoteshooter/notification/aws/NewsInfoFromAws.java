/*
 * Holds one news item: a display date kept as a string, Japanese and English titles and bodies,
 * and an order number, all defaulting to empty or zero.
 */
package com.syreria.app.remoteshooter.notification.aws;

public class NewsInfoFromAws {
    // AWS のデータ定義

    public String DispDateStr = "";
    public String Title_JA = "";
    public String Title_EN = "";
    public String BODY_JA = "";
    public String BODY_EN = "";
    public int OrderNumber = 0;
}
