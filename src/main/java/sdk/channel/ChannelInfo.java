/*
 * Pairs a channel name with a map of extra string values, both fixed at construction.
 */
package sdk.channel;

import java.util.Map;

public class ChannelInfo {
    public final String channel;
    public final Map<String, String> extras;

    public ChannelInfo(String channel, Map<String, String> extras) {
        this.channel = channel;
        this.extras = extras;
    }
}
