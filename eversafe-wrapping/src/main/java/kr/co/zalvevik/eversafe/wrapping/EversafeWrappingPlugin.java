/*
 * Registers the module download task and the four wrapping tasks (local or remote, basic or
 * dynamic) under fixed names that build scripts use to configure and run them.
 */
package kr.co.zalvevik.eversafe.wrapping;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class EversafeWrappingPlugin implements Plugin<Project> {

    public void apply(Project project) {
        project.getTasks().create("eversafeDownloadModule", ModuleDownloadTask.class);

        project.getTasks().create("eversafeLocalDynamicModuleWrapping", LocalDynamicWrappingTask.class);
        project.getTasks().create("eversafeRemoteDynamicModuleWrapping", RemoteDynamicWrappingTask.class);

        project.getTasks().create("eversafeLocalBasicModuleWrapping", LocalBasicWrappingTask.class);
        project.getTasks().create("eversafeRemoteBasicModuleWrapping", RemoteBasicWrappingTask.class);
    }
}
