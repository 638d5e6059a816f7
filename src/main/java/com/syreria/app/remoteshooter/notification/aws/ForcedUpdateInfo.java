/*
 * Holds four string settings for a required app update, each defaulting to an empty string.
 */
package com.syreria.app.remoteshooter.notification.aws;

public class ForcedUpdateInfo {

    public String required_version = "";
    public String update_url = "";
    public String target_country = "";
    public String target_os_version_or_later = "";}
