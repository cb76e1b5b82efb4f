/*
 * Downloads the latest modules from the admin server into a local storage folder. After checking
 * its settings it logs in and finds two versions: the highest enabled basic version, and the
 * highest enabled dynamic version whose file is not deleted. It builds one target folder for each.
 * It then downloads the basic module archive for that version, and every dynamic module of that
 * version that is enabled and not deleted.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.zalvevik.eversafe.wrapping.net.HttpTransportMgr;
import kr.co.zalvevik.eversafe.wrapping.net.ModuleInfoTransport;
import kr.co.zalvevik.eversafe.wrapping.vo.AccountVO;
import kr.co.zalvevik.eversafe.wrapping.vo.BasicModuleInfoVO;
import kr.co.zalvevik.eversafe.wrapping.vo.DynamicModuleVerionInfoVO;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Download Module Task
 * 1. basic module 받는다. latest
 * 2. dynamic module 받는다. latest
 *
 */
public class ModuleDownloadTask extends DefaultTask {

    private int basicVersion;
    private int dynamicVersion;
    private String eversafeAdminUrl = null;
    private String username;
    private String password;
    private String storage;

    /**
     * Set in process after the login and used by the two version lookups.
     */
    ModuleInfoTransport moduleInfoTransport = null;

    public String getEversafeAdminUrl() {
        return eversafeAdminUrl;
    }

    public void setEversafeAdminUrl(String eversafeAdminUrl) {
        this.eversafeAdminUrl = eversafeAdminUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    /**
     * Storage root, module kind and version; for example, storage "mods" with basic version 3
     * gives mods/basic/3.
     */
    static final String FMT_STORAGE = "%s" + File.separator + "%s" + File.separator + "%d";

    /**
     * Takes the highest version among enabled entries. With no enabled entry the Optional is
     * empty, and get throws NoSuchElementException, which stops the task.
     */
    private int getBasicVersion() {
        return moduleInfoTransport.getBasicModuleList().stream()
            .filter(module -> module.getEnabled() == 1)
            .map(BasicModuleInfoVO::getVersion)
            .max(Integer::compareTo)
            .get();
    }

    /**
     * Works like the basic lookup, but an entry must also not be marked as file-deleted.
     */
    private int getDynamicVersion() {
        return moduleInfoTransport.getDynamicVersionModuleList().stream()
            .filter(module -> module.getIsFileDeleted() == 0)
            .filter(module -> module.getEnabled() == 1)
            .map(DynamicModuleVerionInfoVO::getVersion)
            .max(Integer::compareTo)
            .get();
    }

    @TaskAction
    void process() throws Exception {

        getLogger().info("process start ");
        // The settings are checked before any network call.
        validate();

        HttpTransportMgr.getInstance().sendLogIn(getEversafeAdminUrl(),
        new AccountVO(username, password), true);
        moduleInfoTransport = new ModuleInfoTransport(getEversafeAdminUrl());

        basicVersion = getBasicVersion();
        getLogger().info("basicVersion {} ", basicVersion);

        dynamicVersion = getDynamicVersion();
        getLogger().info("dynamicVersion {} ", dynamicVersion);

        final String basicDir = String.format(FMT_STORAGE, storage, "basic" , basicVersion);
        final String dynamicDir = String.format(FMT_STORAGE, storage, "dynamic", dynamicVersion);

        ModuleInfoTransport moduleInfoTransport = new ModuleInfoTransport(eversafeAdminUrl);
        HttpTransportMgr.getInstance().sendLogIn(eversafeAdminUrl,
            new AccountVO(username, password), true);

        BasicModuleInfoVO basicModuleInfoVO = moduleInfoTransport.getBasicModuleList().stream()
            .filter(basic -> basic.getVersion() == basicVersion)
            .filter(basic -> basic.getEnabled() == 1)
            .findFirst()
            .get();

        moduleInfoTransport.downloadBasicModule(basicModuleInfoVO.getModuleUuid(), basicDir);

        Map<String, Object> dynamicModules = moduleInfoTransport.getDynamicModuleList(dynamicVersion);

        // The response is read as nested maps, and the module list sits under the data key.
        List<Map<String, Object>> modules = (List<Map<String, Object>>)dynamicModules.get("data");
        // The final collect only drives the stream, so each kept module is downloaded in turn and
        // the collected list is not kept.
        modules.stream()
        .filter(moduleMap -> {
            Map<String, Object> normalModuleVersionEntity =
                (Map<String, Object>) moduleMap.get("normalModuleVersionEntity");

            // Entries without a version entity are skipped.
            if (normalModuleVersionEntity == null) {
                return false;
            }

            // Parsing through Float accepts both "1" and "1.0", so numbers that arrive as decimal
            // text still compare as whole numbers.
            if ((int)Float.parseFloat(normalModuleVersionEntity.get("enabled").toString()) != 1) {
                return false;
            }

            if ((int)Float.parseFloat(normalModuleVersionEntity.get("isFileDeleted").toString()) !=
                0) {
                return false;
            }

            return true;
        })
        .map(module -> (Map<String, Object>) module.get("id"))
        .map(this::generateSimpleModule)
        .map(info -> moduleInfoTransport.downloadDynamicModule(info.id, info.index, dynamicDir))
        .collect(Collectors.toList());
    }

    /**
     * Reads versionId and id from the entry's id map. versionId becomes the info's id and id
     * becomes its index, and the two are passed in that order to the download.
     */
    private SimpleDynamicInfo generateSimpleModule(Map<String, Object> module) {
        return new SimpleDynamicInfo(
            (int)Float.parseFloat(module.get("versionId").toString()),
            (int)Float.parseFloat(module.get("id").toString())
        );
    }

    /**
     * All four settings are required, and a null or empty one stops the task before login.
     */
    private void validate() {
        if (eversafeAdminUrl == null || eversafeAdminUrl.isEmpty()) {
            throw new RuntimeException("EvresafeAdminUrl is empty");
        }
        if (username == null || username.isEmpty()) {
            throw new RuntimeException("username is empty");
        }
        if (password == null || password.isEmpty()) {
            throw new RuntimeException("password is empty");
        }
        if (storage == null || storage.isEmpty()) {
            throw new RuntimeException("storage is empty");
        }
    }

    /**
     * Carries the two numbers a dynamic download needs between stream steps.
     */
    class SimpleDynamicInfo {
        int id, index;

        SimpleDynamicInfo(int id, int index) {
            this.id = id;
            this.index = index;
        }
    }
}
