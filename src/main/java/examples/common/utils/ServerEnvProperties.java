package examples.common.utils;

/**
 * Server settings shared by the Java Clients: where the application server listens,
 * and the user the examples authenticate as.
 */
public class ServerEnvProperties {

    /**
     * The application server's t3 URL on this machine.
     */
    public static final String WLS_URL = "t3://localhost:7001";

    /**
     * The username of the examples user.
     */
    public static final String EXAMPLES_USERNAME = "examples";

    /**
     * The password of the examples user.
     */
    public static final String EXAMPLES_PASSWORD = "examples1";
}
