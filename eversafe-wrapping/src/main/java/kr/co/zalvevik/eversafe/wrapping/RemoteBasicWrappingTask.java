/*
 * Fetches a basic module from the admin server and wraps it. preBuild creates the transport and
 * logs in, so it has to run before getCurrentVersion and getModules, and process guarantees that
 * order. When no version is set, the highest enabled version on the server is used.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kr.co.zalvevik.eversafe.wrapping.net.HttpTransportMgr;
import kr.co.zalvevik.eversafe.wrapping.net.ModuleInfoTransport;
import kr.co.zalvevik.eversafe.wrapping.vo.AccountVO;
import kr.co.zalvevik.eversafe.wrapping.vo.BasicModuleInfoVO;

/**
 * EvresafeAdmin API를 통해서 module을 받고 적용하도록 한다.
 */
public class RemoteBasicWrappingTask extends BasicWrappingTask {

    private String eversafeAdminUrl = null;
    private String username;
    private String password;

    ModuleInfoTransport moduleInfoTransport = null;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEversafeAdminUrl() {
        return eversafeAdminUrl;
    }

    public void setEversafeAdminUrl(String eversafeAdminUrl) {
        this.eversafeAdminUrl = eversafeAdminUrl;
    }

    /**
     * The archive is downloaded into the basic cache root and then extracted into the per-version
     * subfolder, so both are removed with the cache.
     */
    @Override
    protected List<File> getModules(int version) throws IOException {

        List<BasicModuleInfoVO> basicModuleInfoVOS = moduleInfoTransport.getBasicModuleList();

        BasicModuleInfoVO basicModule = getBasicModule(basicModuleInfoVOS, version);

        File basicFile = moduleInfoTransport.downloadBasicModule(
            basicModule.getModuleUuid(), basicCacheDir);

        return unzip(basicFile, getBasicUnzipCacheDir(version));
    }

    /**
     * Takes the first enabled entry with the given version. If a version was set that has no
     * enabled entry, get throws NoSuchElementException.
     */
    private BasicModuleInfoVO getBasicModule(List<BasicModuleInfoVO> basicModuleInfoVOS,
        int basicVersion) {

        return basicModuleInfoVOS.stream()
            .filter(basic -> basic.getVersion() == basicVersion)
            .filter(basic -> basic.getEnabled() == 1)
            .findFirst()
            .get();
    }

    @Override
    protected void preBuild() throws Exception {
        moduleInfoTransport = new ModuleInfoTransport(eversafeAdminUrl);

        HttpTransportMgr.getInstance().sendLogIn(eversafeAdminUrl,
            new AccountVO(username, password), true);
    }

    /**
     * With no enabled module on the server the Optional is empty and get throws.
     */
    @Override
    protected int getCurrentVersion() {
        return moduleInfoTransport.getBasicModuleList().stream()
            .filter(module -> module.getEnabled() == 1)
            .map(BasicModuleInfoVO::getVersion)
            .max(Integer::compareTo)
            .get();
    }

    /**
     * The admin URL and both credentials must be set, and validate runs before preBuild logs in.
     */
    @Override
    protected void validate() throws RuntimeException {
        if (eversafeAdminUrl == null || eversafeAdminUrl.isEmpty()) {
            throw new RuntimeException("EvresafeAdminUrl is empty");
        }

        if (username == null || username.isEmpty()) {
            throw new RuntimeException("username is empty");
        }

        if (password == null || password.isEmpty()) {
            throw new RuntimeException("password is empty");
        }
    }
}
