/*
 * A read-only basic module entry. Its package-private fields have no setters, so only same-package
 * code or reflection can fill them.
 */
package kr.co.zalvevik.eversafe.wrapping.vo;

/**
 * One entry of the basic module list. enabled is 1 when the version is enabled.
 */
public class BasicModuleInfoVO {

    int version;
    int enabled;
    String moduleUuid;


    public int getVersion() {
        return version;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getModuleUuid() {
        return moduleUuid;
    }
}
