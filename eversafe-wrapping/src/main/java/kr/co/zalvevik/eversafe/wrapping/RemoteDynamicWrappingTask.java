/*
 * Fetches dynamic modules from a remote admin server for the wrapping build. preBuild creates the
 * ModuleInfoTransport and logs in through the shared HttpTransportMgr. The session cookie saved
 * there then goes with every later request. getCurrentVersion and getArchiveDynamicFiles use that
 * transport, so they depend on preBuild having run first. getArchiveDynamicFiles lists the modules
 * of a version, keeps only enabled, undeleted entries, picks a random distinct subset and
 * downloads each one into dynamicCacheDir.
 */
package kr.co.zalvevik.eversafe.wrapping;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kr.co.zalvevik.eversafe.wrapping.net.HttpTransportMgr;
import kr.co.zalvevik.eversafe.wrapping.net.ModuleInfoTransport;
import kr.co.zalvevik.eversafe.wrapping.vo.AccountVO;
import kr.co.zalvevik.eversafe.wrapping.vo.DynamicModuleVerionInfoVO;

public class RemoteDynamicWrappingTask extends DynamicWrappingTask
{
    private String eversafeAdminUrl = null;
    private String username;
    private String password;
    /**
     * Null until preBuild assigns it; every remote call in this class goes through it.
     */
    ModuleInfoTransport moduleInfoTransport = null;

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getEversafeAdminUrl()
    {
        return eversafeAdminUrl;
    }

    public void setEversafeAdminUrl(String eversafeAdminUrl)
    {
        this.eversafeAdminUrl = eversafeAdminUrl;
    }

    /**
     * Returns one entry per selected module. An entry is null where HttpTransportMgr.download
     * failed, because that call logs the error and returns null instead of throwing.
     */
    @Override
    protected List<File> getArchiveDynamicFiles(int version, int size) throws IOException
    {
        Map<String, Object> dynamicModules = moduleInfoTransport.getDynamicModuleList(version);

        List<SimpleDynamicInfo>  dynamicInfos =  getRandomList(dynamicModules, size);

        return downloadModules(dynamicInfos, moduleInfoTransport);
    }

    private List<File> downloadModules(List<SimpleDynamicInfo> dynamicInfos, ModuleInfoTransport moduleInfoTransport)
    {
        // Each info's id (the module's versionId) and index (its id) fill the two numeric slots of
        // the download path, in that order.
        return  dynamicInfos.stream().map(info -> moduleInfoTransport.downloadDynamicModule(info.id, info.index, dynamicCacheDir)).collect(Collectors.toList());
    }


    private List<SimpleDynamicInfo> getRandomList(Map<String, Object> dynamicModules, int size)
    {
        try {
            // The server response is a map whose "data" entry holds one map per module. This first
            // check rejects lists shorter than size before any filtering; a negative size passes
            // it.
            List<Map<String, Object>> modules = (List) dynamicModules.get("data");
            if (modules == null || modules.isEmpty() || modules.size() < size )
            {
                throw new IndexOutOfBoundsException("module count little then: " + size);
            }
            List<Map<String, Object>> filterModules = modules.stream().filter
            (
        (moduleMap) -> {
                    Map<String, Object> normalModuleVersionEntity = (Map<String, Object>)moduleMap.get("normalModuleVersionEntity");
                    if (normalModuleVersionEntity == null)
                    {
                        return false;
                    }
                    // Numeric fields are parsed through Float and truncated, so both the "1" and
                    // "1.0" text forms compare as 1.
                    if ((int)Float.parseFloat(normalModuleVersionEntity.get("enabled").toString()) != 1) {
                        return false;
                    }
                    if ((int)Float.parseFloat(normalModuleVersionEntity.get("isFileDeleted").toString()) != 0) {
                        return false;
                    }

                    return true;
                }
            ).collect(Collectors.toList());

            if (filterModules.size() < size)
            {
                throw new IndexOutOfBoundsException("module count little then: " + size);
            }

        // A negative size means every filtered module is taken, in list order.
        if (size < 0 )
        {
            return filterModules.stream().map(module -> (Map<String, Object>) module.get("id")).map(this :: generateSimpleModule).collect(Collectors.toList());
        }



        // Draws random indexes into a set until it holds size distinct ones. The loop ends because
        // filterModules has at least size entries. For example, 5 eligible modules and size 3
        // might give {0, 2, 4}. The result follows the set's iteration order, not the draw order.
        // A size of 0 returns an empty list.
        Random r = new Random();
        Set<Integer> indexSet = new HashSet<>();
        while(indexSet.size() < size) {
            indexSet.add(r.nextInt(filterModules.size()));
        }

        return indexSet.stream()
                .map(filterModules :: get)
                .map(module -> (Map<String, Object>) module.get("id"))
                .map(this :: generateSimpleModule)
                .collect(Collectors.toList());

    } catch (Exception e) {
        // Logs the error and rethrows it, so the original exception reaches the caller unchanged.
        getLogger().warn("getRandomList error ", e);
        throw e;
    }

    }

    @Override
    protected void preBuild() throws Exception
    {
        // The transport and the login both use the same singleton HttpTransportMgr. Passing true
        // stores the session cookie there for later requests. A failed login surfaces as
        // AuthenticationException.
        moduleInfoTransport = new ModuleInfoTransport(eversafeAdminUrl);
        HttpTransportMgr.getInstance().sendLogIn(eversafeAdminUrl, new AccountVO(username, password), true);
    }

    @Override
    protected int getCurrentVersion()
    {
        // Picks the highest version among entries that are enabled (1) and not file-deleted (0).
        // With no such entry, Optional.get throws NoSuchElementException.
        return moduleInfoTransport.getDynamicVersionModuleList().stream().filter((module) ->  module.getEnabled() == 1)
                .filter(module -> module.getIsFileDeleted() == 0)
                .map(DynamicModuleVerionInfoVO :: getVersion).max(Integer :: compareTo).get();

    }

    @Override
    protected void validate() throws RuntimeException
    {
        super.validate();
        // Checked after the base validation; each null or empty setting fails with its own
        // message.
        if (eversafeAdminUrl == null || eversafeAdminUrl.isEmpty())
        {
            throw new RuntimeException("EvresafeAdminUrl is empty");
        }
        if (username == null || username.isEmpty())
        {
            throw new RuntimeException("username is empty");
        }
        if (password == null || password.isEmpty())
        {
            throw new RuntimeException("password is empty");
        }
    }

    private SimpleDynamicInfo generateSimpleModule(Map<String, Object> module)
    {
        // The map's versionId becomes the info's id, and its id becomes the index.
        return new SimpleDynamicInfo( (int)Float.parseFloat(module.get("versionId").toString())
                                    , (int)Float.parseFloat(module.get("id").toString()));
    }

    class SimpleDynamicInfo
    {
        int id;
        int index;

        SimpleDynamicInfo(int id, int index)
        {
            this.id = id;
            this.index = index;
        }
    }
}
