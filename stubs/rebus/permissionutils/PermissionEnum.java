// Replacement for the rebus permission-utils permission names (not served by any registry).
package rebus.permissionutils;

public enum PermissionEnum {
    GET_ACCOUNTS(android.Manifest.permission.GET_ACCOUNTS);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
