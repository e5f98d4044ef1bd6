/*
 * Declares two native license checks, each taking a license key and app name.
 */
package com.meltanix.shared;

public class License
{
    public static native boolean checkLicense(String licenseKey, String appName);

    public static native boolean getLicenseOption(String licenseKey, String appName, String option);
}
