// Stand-in for the MSA OAID SDK's MdidSdkHelper, which no registry serves here. The OAID comes
// from the phone maker's ID service, a device this host lacks: a run or test sets it in
// deviceOaid. While it is unset this answers as a device with no ID service does.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    public static String deviceOaid = null;

    /**
     * The real InitSdk returns an int code and uses the context; this stub does neither.
     */
    public static void InitSdk(Context context, boolean isSDKLogOn, IIdentifierListener listener) {
        final String oaid = deviceOaid;
        IdSupplier supplier = oaid == null ? null : new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        };
        listener.OnSupport(supplier != null, supplier);
    }
}
