// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
package io.nekohasekai.libbox;

public class DNSMode {
    private final String value;

    public DNSMode(String value) { this.value = value; }

    public String getValue() { return value; }
}
