package oracle.cloud.notification.javamail;

/**
 * Holds fixed build identifiers. A single instance is created eagerly when the class loads.
 */
public class BuildVersionProvider {

    private static final String buildVersion = "OPCINFRA_17.4.6.0.0_GENERIC_180214.0200";
    private static final String release = "17.4.6.0.0";
    private static final BuildVersionProvider instance =
        new BuildVersionProvider();

    /**
     * Protected, so outside code gets the shared instance through getInstance, while subclasses
     * can still construct one.
     */
    protected BuildVersionProvider() {
        //No construction from outside

    }

    public static BuildVersionProvider getInstance() {
        return instance;
    }

    /**
     * @return - the server's primary release version string
     */
    public String getRelease() {
        return release;
    }

    /**
     * Get the name and version information for server.
     */
    public String getBuildVersion() {
        return buildVersion;
    }
    
}
