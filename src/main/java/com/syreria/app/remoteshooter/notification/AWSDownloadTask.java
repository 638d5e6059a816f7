/*
 * Runs on a background thread, matches the table name given as the first execute argument to an
 * AWSUtil.AWS_TABLE_NAME value, and starts the matching AWSUtil download. Each branch reports back
 * through the callback set by setCallBack, so that callback must be set before execute is called.
 */
package com.syreria.app.remoteshooter.notification;

import android.os.AsyncTask;

public class AWSDownloadTask extends AsyncTask<String,Void,Void>{
    AWSUtil.AWSUtilCallback mCallback;

    public void setCallBack(AWSUtil.AWSUtilCallback callback){ mCallback = callback; }

    @Override
    protected Void doInBackground(String... params) {

        // Only the first argument is read, and calling execute with no arguments throws an
        // ArrayIndexOutOfBoundsException here.
        String _tableName = params[0];

        // ALL is the fallback. A name that matches no entry, or a null name, ends in the ALL
        // branch, which downloads nothing and reports completion with no error.
        AWSUtil.AWS_TABLE_NAME _tableEnum = AWSUtil.AWS_TABLE_NAME.ALL;

        // The loop stops at the first entry whose getTableName equals the argument.
        for (AWSUtil.AWS_TABLE_NAME obj_enum : AWSUtil.AWS_TABLE_NAME.values()) {
            if (obj_enum.getTableName().equals(_tableName)) {
                _tableEnum = obj_enum;
                break;
            }
        }

        switch( _tableEnum ) {
            case CAMERA_INFO:
                // The wrapper passes on whatever error AWSUtil reports. When AWSUtil makes that
                // call is up to AWSUtil, so doInBackground may return before mCallback fires.
                AWSUtil.GetInstance().getCameraInfoFromAWS(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(Exception error)
                    {
                        mCallback.complete( error );
                    }
                });
                break;
            case NEWS_INFO:
                AWSUtil.GetInstance().getNewsInfoFromAWS(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(final Exception error)
                    {
                        mCallback.complete( error );
                    }
                });
                break;
            case UPDATE_INFO:
                AWSUtil.GetInstance().getUpdateInfoFromAWS(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(final Exception error)
                    {
                        mCallback.complete( error );
                    }
                });
                break;
            case BODY_FW_INFO:
                AWSUtil.GetInstance().getFWUpInfoFromAWS( new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(final Exception error) {
                        mCallback.complete( error );
                    }
                });
                break;
            case ALL:
            default:
                mCallback.complete( null );
                break;
        }

        return null;

    }
}
