/*
 * A single static AppParams instance, created when this class initializes.
 */
package app.params;

public final class AppParamsHolder {
    public static final AppParams params = new AppParams();
}
