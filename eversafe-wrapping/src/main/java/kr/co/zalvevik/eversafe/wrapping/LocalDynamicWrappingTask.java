/*
 * Picks dynamic module archives from a local folder tree laid out by version, where
 * bundlePath/<version> holds archives whose names have the module prefix and end in .zip. The
 * version must be set above zero, since getCurrentVersion only returns it.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Local에 있는 Dynamic Module을 이용하도록 한다.
 */
public class LocalDynamicWrappingTask extends DynamicWrappingTask {

    private String bundlePath;
    private File bundleDir;

    public String getBundlePath() {
        return bundlePath;
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    protected void preBuild() throws Exception {
        bundleDir = new File(bundlePath);
        if (!bundleDir.exists()) {
            throw new FileNotFoundException("file not exist : " + bundlePath);
        }
    }

    @Override
    protected int getCurrentVersion() {
        return version;
    }

    @Override
    protected void validate() throws RuntimeException {
        super.validate();

        if (version <= 0) {
            throw new RuntimeException("Invalid value version, " + " " + version);
        }

        if (bundlePath == null || bundlePath.isEmpty()) {
            throw new RuntimeException("bundlePath is empty.");
        }
    }

    @Override
    protected List<File> getArchiveDynamicFiles(int version, int size) throws IOException {
        // A size of zero selects nothing, so only the clearing step has an effect on the asset
        // files.
        if (size == 0) {
            return new ArrayList<>();
        }

        File f = new File(bundleDir, String.valueOf(version));
        if (!f.exists()) {
            throw new RuntimeException("Not exist Dynamic Module : " + f.getAbsolutePath());
        }

        // The prefix and extension tests are case-insensitive.
        List<File> totalList = Arrays.asList(f.listFiles(file -> {
            if (file.getName().toLowerCase().startsWith("eversafe_") &&
                file.getName().toLowerCase().endsWith(".zip")) {
                    return true;
            }
            return false;
        }));

        // Checked before sampling, because otherwise the loop below could never collect enough
        // distinct indices.
        if (totalList.size() < size) {
            throw new IndexOutOfBoundsException("module count little then: " + size);
        }

        // A negative size means all archives.
        if (size < 0 || size == totalList.size()) {
            return totalList;
        }

        // Draws random indices until it has size distinct ones; with 5 archives and size 2, draws
        // of 3, 3, 0 give the set {3, 0}. The returned order follows the set's iteration, not the
        // draw order.
        Random r = new Random();
        Set<Integer> indexSet = new HashSet<Integer>();
        while (indexSet.size() < size) {
            indexSet.add(r.nextInt(totalList.size()));
        }

        return indexSet.stream()
            .map(index -> totalList.get(index))
            .collect(Collectors.toList());
    }
}
