/*
 * Reads the SIM's operator code from TelephonyManager and sorts it into SimTypes. isFromIran is
 * true only for the two operator codes kept as constants.
 */
package com.evtedor.arosiring;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Names the SIM operator, so that Iranian users get the paged web services.
 */
public class DetectSimCart {

    /**
     * Compared as whole strings against TelephonyManager.getSimOperator, which gives the operator
     * code as a digit string.
     */
    private static final String OPERATOR_HAMRAH_AVAL = "43211";
    private static final String OPERATOR_IRANCELL = "43235";

    private static DetectSimCart mInstance;
    private Context mContext;

    private DetectSimCart(Context context) {
        mContext = context;
    }

    /**
     * Holds the application context, so the static instance does not keep an activity alive.
     */
    public static DetectSimCart getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DetectSimCart(context.getApplicationContext());
        return mInstance;
    }

    public boolean isFromIran() {
        SimTypes simType = getSimType();
        return simType == SimTypes.HAMRAH_AVAL || simType == SimTypes.IRANCELL;
    }

    /**
     * No telephony service, an absent SIM or an empty operator string gives NO_SIM. Any code other
     * than the two constants gives OTHER.
     */
    private SimTypes getSimType() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
            return SimTypes.NO_SIM;
        String operator = telephonyManager.getSimOperator();
        if (TextUtils.isEmpty(operator))
            return SimTypes.NO_SIM;
        switch (operator) {
            case OPERATOR_HAMRAH_AVAL:
                return SimTypes.HAMRAH_AVAL;
            case OPERATOR_IRANCELL:
                return SimTypes.IRANCELL;
            default:
                return SimTypes.OTHER;
        }
    }
}
