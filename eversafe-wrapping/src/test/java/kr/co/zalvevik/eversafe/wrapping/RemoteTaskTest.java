/*
 * Tests the tasks that talk to an Eversafe Admin server, here EversafeAdminStub on a free local
 * port, rebuilt before each test from a fresh modules folder. That folder holds basic versions 1
 * to 3, with 3 disabled, and dynamic versions 1 and 2 with three modules each, with 2's files
 * marked deleted. So the newest usable versions are basic 2 and dynamic 1. Each task logs in with
 * admin/secret before it lists or downloads anything. The last test checks that a wrong password
 * and a stopped server both fail the task.
 */
package kr.co.zalvevik.eversafe.wrapping;

import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.list;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.project;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.run;
import static kr.co.zalvevik.eversafe.wrapping.LocalWrappingTaskTest.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.gradle.api.Project;
import org.gradle.api.logging.LogLevel;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import kr.co.zalvevik.eversafe.wrapping.exceptions.AuthenticationException;
import kr.co.zalvevik.eversafe.wrapping.net.ModuleInfoTransport;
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
            // Each basic version gets one zip holding eversafe_basic_core<v> and eversafe.index,
            // so the wrapped file names show which version was picked.
            zip(new File(modules, "basic/" + v + "/eversafe_basic_v" + v + ".zip"), "eversafe_basic_core" + v, "eversafe.index");
        }
        Files.write(new File(modules, "basic/3/disabled").toPath(), new byte[0]);
        for (int v = 1; v <= 2; v++) {
            for (String name : new String[] {"a", "b", "c"}) {
                zip(new File(modules, "dynamic/" + v + "/eversafe_" + name + v + ".zip"),
                    "eversafe_" + name + v + ".data", "notes_" + name + v + ".txt");
            }
        }
        // Version 2 stays enabled but its files are marked deleted, so downloads and dynamic
        // wrapping must fall back to version 1.
        Files.write(new File(modules, "dynamic/2/deleted").toPath(), new byte[0]);
        // Port 0 lets the server pick any free port, and port(admin) reads back the chosen one for
        // adminUrl.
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

        // Only basic version 2 and dynamic version 1 are stored, each under <kind>/<version>/ with
        // the file name the server sends.
        assertArrayEquals(new String[] {"eversafe_basic_v2.zip"}, list(new File(out, "basic/2")));
        assertArrayEquals(new String[] {"eversafe_a1.zip", "eversafe_b1.zip", "eversafe_c1.zip"},
            list(new File(out, "dynamic/1")));
        // Nothing but the basic and dynamic folders is written at the storage root.
        assertEquals(2, list(out).length);

        task.setStorage("");
        // An empty storage fails with exactly this message, which has no trailing period, unlike
        // bundlePath's.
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
        // Gradle's logging, at info level, as in gradle --info
        OutputEventListenerBackedLoggerContext logs = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        List<String> logged = new ArrayList<>();
        logs.setLevel(LogLevel.INFO);
        logs.setOutputEventListener(event -> logged.add(event.toString()));
        try {
            run(task);
        } finally {
            // Resetting in finally restores Gradle's logging even when the task throws.
            logs.reset();
        }
        assertTrue(logged.toString().contains("save session"), logged.toString());
        // Saving the session must be logged, but the cookie value after ADMINSESSIONID= must not
        // appear in the info log.
        assertFalse(logged.toString().contains("ADMINSESSIONID="), logged.toString());

        // Release's merged assets get version 2's files, eversafe_basic_core2, and not core3 from
        // the disabled version 3.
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
        // With size 1, exactly one of version 1's three modules is unpacked, and its .txt file is
        // left out.
        task.setSize(1);
        run(task);

        String[] names = list(new File(project.getProjectDir(), "src/main/assets/eversafe"));
        assertEquals(1, names.length);
        assertTrue(names[0].matches("eversafe_[abc]1\\.data"), names[0]);

        // more modules than size, but fewer of them live
        Map<String, Object> live = new HashMap<>();
        live.put("enabled", 1);
        live.put("isFileDeleted", 0);
        Map<String, Object> disabled = new HashMap<>(live);
        disabled.put("enabled", 0);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> entity : Arrays.asList(live, disabled)) {
            data.add(Collections.singletonMap("normalModuleVersionEntity", entity));
        }
        // Replacing moduleInfoTransport makes every version list two modules, of which only the
        // first is enabled and not deleted.
        task.moduleInfoTransport = new ModuleInfoTransport(adminUrl) {
            @Override
            public Map<String, Object> getDynamicModuleList(int version) {
                return Collections.singletonMap("data", data);
            }
        };
        // Asking for 2 modules when only 1 is live must throw IndexOutOfBoundsException. The
        // preemptive 10-second limit fails the test instead of waiting if the call never returns.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(IndexOutOfBoundsException.class, () -> task.getArchiveDynamicFiles(1, 2)));
    }

    @Test
    void loginFailureStopsTheTask() throws Exception {
        ModuleDownloadTask task = (ModuleDownloadTask) project(new File(tmp, "app")).getTasks()
            .getByName("eversafeDownloadModule");
        task.setEversafeAdminUrl(adminUrl);
        task.setUsername("admin");
        task.setPassword("wrong");
        task.setStorage(new File(tmp, "out").getPath());
        // A rejected login surfaces as a RuntimeException whose cause is AuthenticationException.
        assertInstanceOf(AuthenticationException.class, assertThrows(RuntimeException.class, () -> run(task)).getCause());

        // an admin server that does not answer
        task.setPassword("secret");
        // With the server stopped the login cannot connect, and that must also surface as
        // AuthenticationException.
        admin.stop();
        assertInstanceOf(AuthenticationException.class, assertThrows(RuntimeException.class, () -> run(task)).getCause());
    }
}
