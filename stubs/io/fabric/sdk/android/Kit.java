// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served): the type of a kit handed to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
