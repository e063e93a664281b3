/*
 * Holds only a constant tag string for log calls.
 */
package sdk.channel;

public final class ChannelLog {
    public static final String tag = "ChannelLog";
}
