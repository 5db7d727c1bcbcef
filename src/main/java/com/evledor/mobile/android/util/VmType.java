package com.evledor.mobile.android.util;

/**
 * Provides the different types of virtual machines running
 */
public enum VmType {
   /**
    * Result of DeviceUtils.getVmType; ART for VM versions 2.0 and above.
    */
   DALVIK, ART
}
