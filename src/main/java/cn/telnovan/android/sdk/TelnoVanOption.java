package cn.telnovan.android.sdk;

public class TelnoVanOption {
    private static String SDK_VERSION = "0.0.1";
    private static int API_VERSION = 1001;

    private static String UNIQUE_ID_KEY = "unique_id";
    private static String API_HOST = System.getProperty("telnovan.api.host", "http://api.vendor.example/ganondorf/");
    private static String API_HOST_SECURE = "https://api.vendor-cn.example/ganondorf/";

    private static String CHECK_PATH = "m/" + UNIQUE_ID_KEY + "/" + API_VERSION + "/di/check";
    private static String DI_PATH = "m/" + UNIQUE_ID_KEY + "/" + API_VERSION + "/di";
    private static String FP_PATH = "m/" + UNIQUE_ID_KEY + "/" + API_VERSION + "/fp";

    private String uniqueId;
    private Boolean logEnabled;
    private String channel;

    /**
     * Construct a TelnoVanOption Object with the members of an OptionBuilder.
     * @param optionBuilder     the builder holding the members
     */
    public TelnoVanOption(OptionBuilder optionBuilder) {
        uniqueId = optionBuilder.uniqueId;
        logEnabled = optionBuilder.logEnabled;
        channel = optionBuilder.channelName;
    }

    /**
     * Get unique_id
     * @return unique_id
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Get status of logging.
     * @return true/false
     */
    public Boolean openLog() {
        return logEnabled;
    }

    /**
     * Get channel name of the Developer
     * @return channel name
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Get the URL of an API path for this option's unique id.
     * @param di true for the device info upload, false for the registration check
     * @return the URL
     */
    public String getApiUrl(boolean di) {
        return API_HOST + (di ? DI_PATH : CHECK_PATH).replace(UNIQUE_ID_KEY, uniqueId);
    }
}
