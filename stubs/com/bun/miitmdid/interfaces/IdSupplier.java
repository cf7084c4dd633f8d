// Stand-in for the MSA OAID SDK's supplier interface; see MdidSdkHelper.
package com.bun.miitmdid.interfaces;

/**
 * Only getOAID here; the real interface also declares getVAID and getAAID.
 */
public interface IdSupplier {
    String getOAID();
}
