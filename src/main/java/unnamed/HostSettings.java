/*
 * Plain holder for a named host's address, port and timeout.
 */
package unnamed;

public final class HostSettings {
    public String name;
    public String address;
    public int port;
    public int timeout;
}
