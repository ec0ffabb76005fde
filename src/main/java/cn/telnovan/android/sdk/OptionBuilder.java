package cn.telnovan.android.sdk;

/**
 * Action to create TelnoVanOption Object.
 */
public class OptionBuilder {
    String uniqueId;
    String channelName;
    boolean logEnabled;

    /**
     * Action to build TelnoVanOption
     * @param uniqueId Unique device ID of the Developer
     * @return OptionBuilder
     */
    public static OptionBuilder newBuilder(String uniqueId) {
        OptionBuilder optionBuilder = new OptionBuilder();
        optionBuilder.setUniqueId(uniqueId);
        return optionBuilder;
    }

    /**
     * Set the unique ID the developer wants to assign
     * @param uniqueId Unique device ID of the Developer
     * @return OptionBuilder
     */
    private OptionBuilder setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    /**
     * Set channel name of the Developer
     * @param channelName channel name
     * @return OptionBuilder
     */
    public OptionBuilder channel(String channelName) {
        this.channelName = channelName;
        return this;
    }

    /**
     * Enable logs. Just for debugging.
     * @param logEnabled set true to see logs, default: false
     * @return OptionBuilder
     */
    public OptionBuilder openLog(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    /**
     * Build.
     * @return TelnoVanOption.
     */
    public TelnoVanOption build() {
        return new TelnoVanOption(this);
    }

}
