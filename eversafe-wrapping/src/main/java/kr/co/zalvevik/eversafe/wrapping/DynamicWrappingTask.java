/*
 * Base for tasks that copy a chosen set of dynamic module files into a single asset folder, set
 * relative to the project. The subclass supplies the archives, and getModules extracts them into
 * the per-version dynamic cache, keeping only .data entries. moveModule then copies those into the
 * folder that validate resolved.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public abstract class DynamicWrappingTask extends EversafeWrappingTask {

    /**
     * Number of archives the subclass picks; what zero or negative values mean is decided by
     * getArchiveDynamicFiles.
     */
    int size;
    String assets;
    File assetsDir;

    public String getAssets() {
        return assets;
    }

    public void setAssets(String assets) {
        this.assets = assets;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * Sets assetsDir, which moveModule and clearEversafeAssets need, so this must run first. The
     * folder is taken relative to the project directory and must already exist.
     */
    @Override
    protected void validate() throws RuntimeException {

        if (assets == null || assets.isEmpty()) {
            throw new RuntimeException("assets is empty");
        }

        String path = getProject().getProjectDir().getAbsolutePath();
        assetsDir = new File(path, assets);

        if (!assetsDir.exists()) {
            throw new RuntimeException("not exist Assets Dir : " + assetsDir.getAbsolutePath());
        }

        if (!assetsDir.isDirectory()) {
            throw new RuntimeException("no dir : " + assetsDir.getAbsolutePath());
        }
    }

    @Override
    protected void moveModule(List<File> files) throws IOException {
        moveModule(assetsDir.getAbsolutePath(), files);
    }

    @Override
    protected List<File> getModules(int version) throws IOException {
        // The extension test is case-insensitive, so a name ending in .DATA is kept too. Every
        // other extracted file stays in the cache and is deleted with it.
        return unzipList(
            getArchiveDynamicFiles(version, size),
            getDynamicModuleUnzipCacheDir(version)
        ).stream()
        .filter(file -> file.getName().toLowerCase().endsWith(".data"))
        .collect(Collectors.toList());
    }

    protected abstract List<File> getArchiveDynamicFiles(int version, int size) throws IOException;

    @Override
    protected void clearEversafeAssets() {
        File dir = new File(assetsDir, "eversafe");
        // listFiles gives null when the folder is missing, and then there is nothing to clear.
        if (dir.listFiles() == null) {
            return ;
        }

        for (File file : dir.listFiles()) {
            // Files with the basic prefix are left for the basic tasks, and only the other
            // prefixed files are removed here.
            if (file.getName().startsWith("eversafe_basic_")) {
                // 면제 basic
            } else if (file.getName().startsWith("eversafe_")) {
                file.delete();
            }
        }
    }
}
