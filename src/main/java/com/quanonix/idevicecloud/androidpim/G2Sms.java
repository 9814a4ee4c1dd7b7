package com.quanonix.idevicecloud.androidpim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.Telephony;

import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Imports text messages given as JSON (as SmsMmsDb reads them) into the SMS provider. The inserts
 * are queued and written in batches.
 */
public class G2Sms extends CPim {
    private static final String TAG = "G2Sms";
    private static final int MAX_APPLYBATCH_OP_SIZE = 400;

    private ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public G2Sms(Context context) {
        super(context);
    }

    /**
     * Queues one message (field 10000 holds its JSON) and writes the queue when it is full or
     * when bLast is set; (null, true) only writes what is queued. Returns 0, or DERR_WRITEDATA
     * when the provider takes nothing.
     */
    public int addNewItemFromAndroid(Item objItem, boolean bLast) {
        int nRet = 0;
        if (objItem != null) {
            try {
                ArrayList<Field> arrList = objItem.m_objFieldArray.get(10000);
                JSONObject json = new JSONObject(arrList.get(0).m_strBuffer);
                ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Telephony.Sms.CONTENT_URI)
                        .withValue(Telephony.Sms.ADDRESS, json.optString("3"))
                        .withValue(Telephony.Sms.BODY, json.optString("7"))
                        .withValue(Telephony.Sms.TYPE, json.optInt("2", Telephony.Sms.MESSAGE_TYPE_INBOX))
                        .withValue(Telephony.Sms.READ, json.optInt("1"))
                        .withValue(Telephony.Sms.DATE, String2Time(json.getString("5"), null).toMillis(false));
                if (json.has("STATUS")) {
                    op.withValue(Telephony.Sms.STATUS, json.getInt("STATUS"));
                }
                operations.add(op.build());
            } catch (Exception e) {
                Logger.e(TAG, "addNewItemFromAndroid, Exception", e);
                nRet = 1;
            }
        }
        if (bLast || operations.size() >= MAX_APPLYBATCH_OP_SIZE) {
            nRet = WriteData();
        }
        return nRet;
    }

    private int WriteData() {
        int nRet = 0;
        if (operations.size() > 0) {
            try {
                ContentProviderResult[] results = cr.applyBatch(Telephony.Sms.CONTENT_URI.getAuthority(), operations);
                if (results == null || results.length == 0) {
                    nRet = RetCode.PIMError.DERR_WRITEDATA;
                }
            } catch (Exception e) {
                Logger.e(TAG, "WriteData, Exception", e);
                nRet = RetCode.PIMError.DERR_WRITEDATA;
            }
            operations.clear();
        }
        return nRet;
    }
}
