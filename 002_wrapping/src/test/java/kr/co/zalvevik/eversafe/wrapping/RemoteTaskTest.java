package kr.co.zalvevik.eversafe.wrapping;

import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.list;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.project;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.run;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.gradle.api.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.co.zalvevik.eversafe.wrapping.exceptions.AuthenticationException;
import stubs.EversafeAdminStub;

public class RemoteTaskTest {

    @TempDir
    File tmp;

    Server admin;
    String adminUrl;

    @BeforeEach
    void startAdmin() throws Exception {
        File modules = new File(tmp, "modules");
        for (int v = 1; v <= 3; v++) {
            zip(new File(modules, "basic/" + v + "/eversafe_basic_v" + v + ".zip"), "eversafe_basic_core" + v, "eversafe.index");
        }
        Files.write(new File(modules, "basic/3/disabled").toPath(), new byte[0]);
        for (int v = 1; v <= 2; v++) {
            for (String name : new String[] {"a", "b", "c"}) {
                zip(new File(modules, "dynamic/" + v + "/eversafe_" + name + v + ".zip"),
                    "eversafe_" + name + v + ".data", "notes_" + name + v + ".txt");
            }
        }
        Files.write(new File(modules, "dynamic/2/deleted").toPath(), new byte[0]);
        admin = EversafeAdminStub.start(0, modules, "admin", "secret");
        adminUrl = "http://127.0.0.1:" + EversafeAdminStub.port(admin);
    }

    @AfterEach
    void stopAdmin() throws Exception {
        admin.stop();
    }

    @Test
    void downloadStoresNewestEnabledModules() {
        ModuleDownloadTask task = (ModuleDownloadTask) project(new File(tmp, "app")).getTasks()
            .getByName("eversafeDownloadModule");
        task.setEversafeAdminUrl(adminUrl);
        task.setUsername("admin");
        task.setPassword("secret");
        File out = new File(tmp, "out");
        task.setStorage(out.getPath());
        run(task);

        assertArrayEquals(new String[] {"eversafe_basic_v2.zip"}, list(new File(out, "basic/2")));
        assertArrayEquals(new String[] {"eversafe_a1.zip", "eversafe_b1.zip", "eversafe_c1.zip"},
            list(new File(out, "dynamic/1")));
        assertEquals(2, list(out).length);

        task.setStorage("");
        assertEquals("storage is empty", assertThrows(RuntimeException.class, () -> run(task)).getMessage());
    }

    @Test
    void remoteBasicWrapsNewestEnabledVersion() {
        Project project = project(new File(tmp, "app"));
        RemoteBasicWrappingTask task = (RemoteBasicWrappingTask) project.getTasks()
            .getByName("eversafeRemoteBasicModuleWrapping");
        task.setEversafeAdminUrl(adminUrl);
        task.setUsername("admin");
        task.setPassword("secret");
        run(task);

        assertArrayEquals(new String[] {"eversafe.index", "eversafe_basic_core2"},
            list(new File(project.getBuildDir(), "intermediates/merged_assets/release/mergeReleaseAssets/out/eversafe")));
    }

    @Test
    void remoteDynamicWrapsSizeModulesOfNewestLiveVersion() throws Exception {
        Project project = project(new File(tmp, "app"));
        new File(project.getProjectDir(), "src/main/assets").mkdirs();
        RemoteDynamicWrappingTask task = (RemoteDynamicWrappingTask) project.getTasks()
            .getByName("eversafeRemoteDynamicModuleWrapping");
        task.setEversafeAdminUrl(adminUrl);
        task.setUsername("admin");
        task.setPassword("secret");
        task.setAssets("src/main/assets");
        task.setSize(1);
        run(task);

        String[] names = list(new File(project.getProjectDir(), "src/main/assets/eversafe"));
        assertEquals(1, names.length);
        assertTrue(names[0].matches("eversafe_[abc]1\\.data"), names[0]);
    }

    @Test
    void loginFailureStopsTheTask() throws Exception {
        ModuleDownloadTask task = (ModuleDownloadTask) project(new File(tmp, "app")).getTasks()
            .getByName("eversafeDownloadModule");
        task.setEversafeAdminUrl(adminUrl);
        task.setUsername("admin");
        task.setPassword("wrong");
        task.setStorage(new File(tmp, "out").getPath());
        assertInstanceOf(AuthenticationException.class, assertThrows(RuntimeException.class, () -> run(task)).getCause());

        // an admin server that does not answer
        task.setPassword("secret");
        admin.stop();
        assertInstanceOf(AuthenticationException.class, assertThrows(RuntimeException.class, () -> run(task)).getCause());
    }
}
