package lorlerix.analysis.server;

/**
 * The vulnerability server's side of the analysis.
 */
public class FSAgentServer {

    /**
     * The server does not offer effective usage analysis to the organization.
     */
    public static class OrganizationEUANotEnabledException extends Exception {
    }
}
