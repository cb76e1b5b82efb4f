/*
 * Wraps a basic module from an archive on local disk. bundlePath must be set, preBuild checks that
 * it exists, and getModules extracts it into the basic cache folder for the version.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Local에 있는 Basic Module을 이용하도록 한다.
 */
public class LocalBasicWrappingTask extends BasicWrappingTask {

    private String bundlePath;
    private File bundleDir;

    public String getBundlePath() {
        return bundlePath;
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    @Override
    protected List<File> getModules(int version) throws IOException {
        return unzip(bundleDir, getBasicUnzipCacheDir(version));
    }

    @Override
    protected void preBuild() throws Exception {
        bundleDir = new File(bundlePath);
        if (!bundleDir.exists()) {
            throw new FileNotFoundException("file not exist : " + bundlePath);
        }
    }

    /**
     * Returning 0 keeps the version at 0 when none was set, so extraction goes to the cache folder
     * named 0.
     */
    @Override
    protected int getCurrentVersion() {
        return 0;
    }

    @Override
    protected void validate() throws RuntimeException {
        if (bundlePath == null || bundlePath.isEmpty()) {
            throw new RuntimeException("bundlePath is empty.");
        }
    }
}
