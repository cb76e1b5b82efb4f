/*
 * Copies module files into the asset folders under the project's build directory, and clears old
 * module files from them. Two layouts are covered: the older intermediates/assets tree and the
 * merged_assets tree, each in debug and release form. Each is visited first without a variant and
 * then once per configured variant. The path builders are shared by moveModule and the clearing
 * method, so both always touch the same set of folders.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class BasicWrappingTask extends EversafeWrappingTask {

    /**
     * The %s is filled with the absolute build directory, and variant and build-type folders are
     * appended after it.
     */
    static final String FMT_ASSETS_DIR = "%s" + File.separator + "intermediates"
        + File.separator + "assets";

    static final String FMT_ASSETS_DIR_V2 = "%s" + File.separator + "intermediates"
        + File.separator + "merged_assets";

    static final String FMT_VARIANT_ASSETS_DIR = "%s" + File.separator + "%s";
    String[] variants;

    public void setVariants(String[] variants) {
        this.variants = variants;
    }

    public String[] getVariants() {
        return this.variants;
    }

    /**
     * Covers four base folders, then four more per variant. A null variants array limits it to the
     * base ones. A missing target folder is made, with its parents.
     */
    @Override
    protected void moveModule(List<File> files) throws IOException {
        moveModule(getAssetsDir(null, true), files);
        moveModule(getAssetsDir(null, false), files);
        moveModule(getAssetsDirV2(null, true), files);
        moveModule(getAssetsDirV2(null, false), files);

        if (variants == null) {
            return;
        }
        // An empty entry maps back to the base folders, so the files are copied there a second
        // time.
        for (String var : variants) {
            moveModule(getAssetsDir(var, true), files);
            moveModule(getAssetsDir(var, false), files);
            moveModule(getAssetsDirV2(var, true), files);
            moveModule(getAssetsDirV2(var, false), files);
        }

    }

    String getAssetsDir() {
        return String.format(FMT_ASSETS_DIR, getProject().getBuildDir().getAbsolutePath());
    }

    /**
     * With variant "free" and debug true this gives <build>/intermediates/assets/free/debug. A
     * null or empty variant drops the middle folder, giving <build>/intermediates/assets/debug.
     */
    String getAssetsDir(String variant, boolean debug) {
        String temp = getAssetsDir();
        if (variant != null && !variant.isEmpty()) {
            temp = String.format(FMT_VARIANT_ASSETS_DIR, getAssetsDir(), variant);
        }

        if (debug) {
            return temp + File.separator + "debug";
        }
        return temp + File.separator + "release";
    }

    String getAssetsDirV2() {
        return String.format(FMT_ASSETS_DIR_V2, getProject().getBuildDir().getAbsolutePath());
    }

    /**
     * Unlike the older layout, the build type is joined to the variant with no separator. For
     * variant "free" and debug true the result is
     * <build>/intermediates/merged_assets/freeDebug/mergeFreeDebugAssets/out. With no variant it
     * is <build>/intermediates/merged_assets/debug/mergeDebugAssets/out.
     */
    String getAssetsDirV2(String variant,
        boolean debug) {
        StringBuffer sb = new StringBuffer();
        String temp = getAssetsDirV2();
        if (variant != null && !variant.isEmpty()) {
            temp = String.format(FMT_VARIANT_ASSETS_DIR, getAssetsDirV2(), variant);

            sb.append(temp);
            if (debug) {
                sb.append("Debug").append(File.separator).append("merge")
                    .append(firstUpperCase(variant)).append("DebugAssets").append(File.separator)
                    .append("out");
            } else {
                sb.append("Release").append(File.separator).append("merge")
                    .append(firstUpperCase(variant)).append("ReleaseAssets")
                    .append(File.separator).append("out");
            }
        } else {
            sb.append(temp);
            if (debug) {
                sb.append(File.separator).append("debug").append(File.separator)
                    .append("mergeDebugAssets").append(File.separator).append("out");
            } else {
                sb.append(File.separator).append("release").append(File.separator)
                    .append("mergeReleaseAssets").append(File.separator).append("out");
            }
        }

        return sb.toString();
    }

    /**
     * Uppercases only the first character, so "free" becomes "Free". An empty string would throw,
     * and the callers avoid that by testing isEmpty first.
     */
    protected String firstUpperCase(String variant) {
        return variant.substring(0, 1).toUpperCase()+ variant.substring(1);
    }

    /**
     * Visits the same folders in the same order as moveModule, so stale files are removed from
     * each folder that new ones are copied into.
     */
    @Override
    protected void clearEversafeAssets() {
        clearEversafeAsset(getAssetsDir(null, true));
        clearEversafeAsset(getAssetsDir(null, false));
        clearEversafeAsset(getAssetsDirV2(null, true));
        clearEversafeAsset(getAssetsDirV2(null, false));

        if (variants == null) {
            return;
        }
        for (String var : variants) {
            clearEversafeAsset(getAssetsDir(var, true));
            clearEversafeAsset(getAssetsDir(var, false));
            clearEversafeAsset(getAssetsDirV2(var, true));
            clearEversafeAsset(getAssetsDirV2(var, false));
        }
    }
}
