/*
 * Filter callback: deciding returns SELECTED (100) to accept an Instance, and any other value
 * rejects it.
 */
package com.baidu.driver4j.bns;

public interface SelectionStrategy {

    /**
     * 查找符合条件的可用节点
     * 
     * @return SELECTED : 选中 <br>
     *         其它：不选中
     */
    public int deciding(Instance instance);

    public static final int SELECTED = 100;

}
