// Stand-in for a Fabric kit (not served by any registry): the type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
