/*
 * Tests the two local wrapping tasks registered by EversafeWrappingPlugin on a Gradle project
 * built in a JUnit temp folder. The helpers build the project, run a task's actions directly, and
 * write small zips whose file entries hold "content of <name>". The basic test checks that one zip
 * is unpacked into every asset folder for the build types and the given flavor, and that earlier
 * basic files are cleared. The dynamic test checks that size module archives of one version are
 * unpacked into the source assets while basic files stay.
 */
package kr.co.zalvevik.eversafe.wrapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocalWrappingTaskTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so every test starts with no
     * build output.
     */
    @TempDir
    File tmp;

    static Project project(File dir) {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.getPluginManager().apply(EversafeWrappingPlugin.class);
        return project;
    }

    static void run(Task task) {
        // Calling the actions in order skips Gradle's dependency and up-to-date checks, and any
        // exception from an action reaches the test unchanged.
        task.getActions().forEach(action -> action.execute(task));
    }

    static void zip(File zip, String... names) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries, whose names end in /, get no bytes.
                if (!name.endsWith("/")) {
                    out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
    }

    static String[] list(File dir) {
        String[] names = dir.list();
        // File.list gives no fixed order, so the names are sorted before they are compared. For a
        // missing folder list returns null and the sort throws.
        Arrays.sort(names);
        return names;
    }

    @Test
    void localBasicCopiesIntoEveryAssetFolderAndClearsOldBasicFiles() throws Exception {
        Project project = project(new File(tmp, "app"));
        File zip = new File(tmp, "basic.zip");
        zip(zip, "eversafe_basic_core", "eversafe.index");
        File build = project.getBuildDir();
        File made = new File(build, "intermediates/assets/debug/eversafe");
        made.mkdirs();
        // The assertions below expect eversafe_basic_old to be removed as an earlier basic file
        // and eversafe_m1.data to be left alone.
        Files.write(new File(made, "eversafe_basic_old").toPath(), new byte[1]);
        Files.write(new File(made, "eversafe_m1.data").toPath(), new byte[1]);

        LocalBasicWrappingTask task = (LocalBasicWrappingTask) project.getTasks()
            .getByName("eversafeLocalBasicModuleWrapping");
        task.setBundlePath(zip.getPath());
        // Flavor free combined with debug and release gives the eight folders below: four under
        // assets and four under merged_assets, each named after its merge task.
        task.setVariants(new String[] {"free"});
        run(task);

        String[] folders = {"assets/debug", "assets/release", "assets/free/debug", "assets/free/release",
            "merged_assets/debug/mergeDebugAssets/out", "merged_assets/release/mergeReleaseAssets/out",
            "merged_assets/freeDebug/mergeFreeDebugAssets/out",
            "merged_assets/freeRelease/mergeFreeReleaseAssets/out"};
        for (String folder : folders) {
            File dir = new File(build, "intermediates/" + folder + "/eversafe");
            assertEquals("content of eversafe_basic_core",
                new String(Files.readAllBytes(new File(dir, "eversafe_basic_core").toPath()),
                    StandardCharsets.UTF_8), folder);
            assertTrue(new File(dir, "eversafe.index").isFile(), folder);
        }
        assertFalse(new File(made, "eversafe_basic_old").exists());
        assertTrue(new File(made, "eversafe_m1.data").exists());

        // an archive with folder entries before the files in them
        zip(zip, "lib/", "lib/eversafe_basic_lib");
        run(task);
        assertTrue(new File(made, "eversafe_basic_lib").isFile());

        task.setBundlePath("");
        // An empty bundlePath fails with exactly this message.
        assertEquals("bundlePath is empty.", assertThrows(RuntimeException.class, () -> run(task)).getMessage());
    }

    @Test
    void localDynamicCopiesSizeDataFilesAndKeepsBasicFiles() throws Exception {
        File bundle = new File(tmp, "bundle");
        // Three zips for version 3, each with one .data file and one .txt file. Only .data files
        // are expected in the assets.
        for (int i = 1; i <= 3; i++) {
            zip(new File(bundle, "3/eversafe_m" + i + ".zip"), "eversafe_m" + i + ".data", "notes" + i + ".txt");
        }
        Project project = project(new File(tmp, "app"));
        File eversafe = new File(project.getProjectDir(), "src/main/assets/eversafe");
        eversafe.mkdirs();
        Files.write(new File(eversafe, "eversafe_old.data").toPath(), new byte[1]);
        // The run is expected to remove eversafe_old.data and keep eversafe_basic_core.
        Files.write(new File(eversafe, "eversafe_basic_core").toPath(), new byte[1]);

        LocalDynamicWrappingTask task = (LocalDynamicWrappingTask) project.getTasks()
            .getByName("eversafeLocalDynamicModuleWrapping");
        task.setAssets("src/main/assets");
        task.setBundlePath(bundle.getPath());
        task.setVersion(3);
        task.setSize(2);
        run(task);

        String[] names = list(eversafe);
        assertEquals(3, names.length, Arrays.toString(names));
        assertEquals("eversafe_basic_core", names[0]);
        // Size 2 out of 3 zips: which two are picked is not fixed, so any two of m1 to m3 pass.
        assertTrue(names[1].matches("eversafe_m[123]\\.data") && names[2].matches("eversafe_m[123]\\.data"));

        task.setSize(4);
        // Asking for 4 modules when the version folder holds 3 fails with
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> run(task));
    }
}
