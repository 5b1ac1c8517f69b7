/*
 * Strategy that picks the name of one node from a NodeManager.
 */
package com.baidu.driver4j.bdrp.node.selector;

import com.baidu.driver4j.bdrp.node.NodeManager;

public interface NodeSelector {
    String selectNodeName(NodeManager nodeManager);
}
