/*
 * Stand-in for the Fabric SDK's kit base class: the real SDK ships only as a vendor build whose kits
 * report to the vendor's back end, which these machines lack. Here a kit is only a name.
 */
package io.fabric.sdk.android;

public abstract class Kit {
    public String getName() {
        return getClass().getSimpleName();
    }
}
