/*
 * Mutable holder for a module's version number, enabled flag and path. Its setters use the bare
 * field name with no "set" prefix, so they do not follow JavaBeans setter naming.
 */
package kr.co.zalvevik.eversafe.wrapping.vo;

public class BasicModuleConfig {
    private int version;
    private boolean enabled;
    private String path;


    public int getVersion() {
        return version;
    }

    public void version(int version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    public void path(String path) {
        this.path = path;
    }
}
