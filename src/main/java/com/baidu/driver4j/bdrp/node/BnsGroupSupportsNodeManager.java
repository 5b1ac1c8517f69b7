package com.baidu.driver4j.bdrp.node;

import com.baidu.driver4j.bdrp.bns.BnsGroupConfUpdater;
import com.baidu.driver4j.bdrp.bns.GroupIDCInstanceQuery;
import com.baidu.driver4j.bns.BNSCallbackProxy;
import com.baidu.driver4j.bns.Instance;

import java.util.List;

/**
 * The NodeManager whose nodes come from a BNS group: the "nodes" value is the group name, and the
 * nodes are the instances of the group's services in the IDC this client runs in.
 * A BnsGroupConfUpdater applies the group's conf while the manager runs.
 */
public class BnsGroupSupportsNodeManager extends BnsSupportsNodeManager {

    private String idc;
    private GroupIDCInstanceQuery bnsGroupInstanceQuery;
    private BnsGroupConfUpdater bnsGroupConfUpdater;

    @Override
    public void init() {
        // Created before super.init(), which reads the initial instances through it.
        bnsGroupInstanceQuery = GroupIDCInstanceQuery.proxy(bnsServer, idc);
        bnsGroupInstanceQuery.setConnectTimeout(bnsConnectTimeout);
        bnsGroupInstanceQuery.setReadTimeout(bnsReadTimeout);
        super.init();
        bnsGroupConfUpdater = new BnsGroupConfUpdater(this);
        bnsGroupConfUpdater.start();
    }

    public GroupIDCInstanceQuery getBnsGroupInstanceQuery() {
        return bnsGroupInstanceQuery;
    }

    @Override
    protected List<Instance> getInitedInstances() {
        return getBnsGroupInstanceQuery().queryInstances(bnsService);
    }

    @Override
    protected BNSCallbackProxy createBNSCallbackProxy() {
        return new BNSCallbackProxy(getBnsGroupInstanceQuery());
    }

    @Override
    public void destroy() throws Exception {
        if (bnsGroupConfUpdater != null) {
            bnsGroupConfUpdater.stop();
        }
        super.destroy();
    }

    /**
     * The IDC this client runs in, such as "bj".
     */
    public void setIdc(String idc) {
        this.idc = idc;
    }
}
