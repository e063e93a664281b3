/*
 * Empty abstract type used to pass a callback to the permission dialogs.
 */
package app.permission;

public abstract class DialogCallback {
}
