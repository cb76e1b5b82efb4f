/*
 * Plain data holder for one dynamic module version record, with a getter and setter for each
 * field. Dates are kept as long values, and the enabled and deleted markers as ints rather than
 * booleans. serverModuleVersion is text, while version is a separate int.
 */
package kr.co.zalvevik.eversafe.wrapping.vo;

public class DynamicModuleVerionInfoVO {

    /**
     * These fields have package access, so classes in the same package can read and write them
     * without going through the accessors.
     */
    String deviceType;
    String dirPath;

    int id;
    long regDate;
    /**
     * Kept as an int; this class attaches no meaning to particular values, and neither does
     * isFileDeleted.
     */
    int enabled;
    int isFileDeleted;
    long modDate;
    String serverModuleVersion;
    int version;


    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setRegDate(long regDate) {
        this.regDate = regDate;
    }

    public int getEnabled() {
        return enabled;
    }

    public int getIsFileDeleted() {
        return isFileDeleted;
    }

    public long getModDate() {
        return modDate;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setIsFileDeleted(int isFileDeleted) {
        this.isFileDeleted = isFileDeleted;
    }

    public void setModDate(long modDate) {
        this.modDate = modDate;
    }

    public String getServerModuleVersion() {
        return serverModuleVersion;
    }

    public void setServerModuleVersion(String serverModuleVersion) {
        this.serverModuleVersion = serverModuleVersion;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
