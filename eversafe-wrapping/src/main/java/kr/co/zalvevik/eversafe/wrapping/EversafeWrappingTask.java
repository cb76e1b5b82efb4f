/*
 * Shared driver for the wrapping tasks. The task action runs validate, then preBuild, then
 * resolves the version and asks the subclass for the extracted module files. It then clears old
 * asset files and copies the new ones in. Extraction goes into a cache folder that is removed at
 * the end, whether the copy succeeds or not.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.zalvevik.eversafe.wrapping.utils.FileUtils;
import kr.co.zalvevik.eversafe.wrapping.utils.ZipUtils;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public abstract class EversafeWrappingTask extends DefaultTask {

    /**
     * Made absolute once, against user.dir when the class loads, so that creating, writing and
     * deleting the cache all name the same folder, also under the Gradle daemon.
     */
    static final String cacheDir = new File(".eversafeCache").getAbsolutePath();
    static final String basicCacheDir = cacheDir + File.separator +  "basic";
    static final String dynamicCacheDir = cacheDir + File.separator +  "dynamic";

    /**
     * Zero or negative means the version is taken from getCurrentVersion at run time.
     */
    protected int version;

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return this.version;
    }

    @TaskAction
    void process() throws Exception {
        // validate runs before preBuild, so subclasses may rely on checked settings when preBuild
        // builds files or connections from them.
        validate();
        preBuild();

        if (version <= 0) {
            version = getCurrentVersion();
        }

        getLogger().warn("version :: {}", version);

        final List<File> modules = getModules(version);

        copyModules(modules);
    }

    /**
     * 값 체크
     */
    protected abstract void validate() throws RuntimeException;

    protected abstract int getCurrentVersion();

    /**
     * An IOException from the delete is only logged, so it does not replace an exception already
     * thrown by the copy step.
     */
    private void clearCacheDir() {
        try {
            FileUtils.delete(new File(cacheDir));
        } catch (IOException e) {
            getLogger().warn("eversafe cache remove failed ", e);
        }
    }

    protected void copyModules(List<File> modules) throws Exception {
        try {
            // Clearing comes first so that old module files do not stay beside the new ones.
            clearEversafeAssets();
            moveModule(modules);
        } finally {
            clearCacheDir();
        }
    }

    protected abstract void moveModule(List<File> files) throws IOException;

    /** getModules and unzip file */
    protected abstract List<File> getModules(int version) throws IOException;

    protected abstract void preBuild() throws Exception;

    protected abstract void clearEversafeAssets();

    protected void clearEversafeAsset(String path) {
        getLogger().info("clearEversafeAsset {}", path);
        File dir = new File(path, "eversafe");
        // listFiles returns null when the folder is missing or is not a directory, and then there
        // is nothing to clear.
        if (dir.listFiles() == null) {
            return ;
        }

        for (File file : dir.listFiles()) {
            if (file.getName().startsWith("eversafe_basic_")
                    || file.getName().equals("eversafe.index")) {
                file.delete();
            }
        }
    }

    /**
     * mkdirs creates missing parents too, so an asset folder the build has not made yet is made
     * here. Files are copied under their own names.
     */
    protected void moveModule(String from, List<File> files) throws IOException {
        File fromDir = new File(from, "eversafe");
        if (!fromDir.exists()) {
            fromDir.mkdirs();
        }

        // mkdirs can fail, or a plain file can already sit at this path, so the result is checked
        // rather than assumed.
        if (!fromDir.exists() || !fromDir.isDirectory()) {
            throw new RuntimeException("Not exist Eversafe Dir : " + fromDir.getAbsolutePath());
        }

        for (File file : files) {
            FileUtils.copy(file, new File(fromDir, file.getName()));
        }
    }

    /**
     * For example, version 7 gives <cache>/basic/7.
     */
    static String getBasicUnzipCacheDir(int version) {
        return basicCacheDir + File.separator +  version;
    }

    static String getDynamicModuleUnzipCacheDir(int version) {
        return dynamicCacheDir + File.separator +  version;
    }

    List<File> unzip(File zipFile, String dir) throws IOException {
        return ZipUtils.unZipFile(zipFile, dir);
    }

    /**
     * All archives are extracted into the same folder and their file lists are joined in order. A
     * null list from an archive adds nothing.
     */
    List<File> unzipList(List<File> files, String dir) throws IOException {
        List<File> ret = new ArrayList<File>();
        for (File file : files) {
            List<File> temp = ZipUtils.unZipFile(file, dir);
            if (temp != null) {
                ret.addAll(temp);
            }
        }

        return ret;
    }
}
