/*
 * One static int, state, shared by every caller in the process.
 */
package permission;

public final class PermissionState {
    public static int state;
}
