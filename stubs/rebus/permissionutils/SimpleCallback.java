// Replacement for the rebus permission-utils callback (not served by any registry).
package rebus.permissionutils;

public interface SimpleCallback {
    void result(boolean allPermissionsGranted);
}
