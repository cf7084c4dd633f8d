/*
 * getDeviceIds passes a new listener to the SDK, and its OnSupport callback fills the shared
 * static oaid, so oaid holds a value only after that callback has run.
 */
package com.obvifen.commonsdk.msa;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the MSA SDK for the device's OAID and keeps it in oaid. It stays null on a device without
 * an ID service.
 */
public class MiitHelper implements IIdentifierListener {
    public static String oaid = null;

    public static void getDeviceIds(Context context) {
        MdidSdkHelper.InitSdk(context, true, new MiitHelper());
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // A null supplier also clears any value stored earlier.
        oaid = supplier == null ? null : supplier.getOAID();
    }
}
