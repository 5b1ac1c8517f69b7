/*
 * Holds one service group from the naming server: its name, node path, service names, two
 * tolerance thresholds, configuration text and two flags. Service names arrive as one
 * comma-separated string in serviceNames and reach the name set only when mergeServiceName runs,
 * so the set stays empty until then unless addServiceName is called. toString(joiner) writes the
 * fields as key=value pairs in a fixed order. equals and hashCode compare every field, including
 * both the raw string and the set.
 */
package com.baidu.driver4j.bns;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * BNS 服务分组类
 * 
 * 
 */
public class Group {

    /**
     * Used both to split serviceNames and, via charAt(0), to join names in toString(joiner).
     */
    private static final String SERVICE_NAME_SPLIT = ",";
    /*服务分组名*/
    private String groupName;
    
    /*该分组挂载的节点路径*/
    private String nodePath;
    
    /*该分组包含的服务名*/
    private Set<String> serivceNameList = new HashSet<String>();

    /**
     * Raw comma-separated names. Merging leaves this string unchanged, so it and the set can
     * differ once addServiceName adds names.
     */
    private String serviceNames;
    
  
    /*该分组可容忍失联的服务个数*/
    private int threshold;
    
    /*该分组可容忍失联的总机器百分比*/
    private int thresholdPercent;
    
    //分组配置参数
    private String groupConf;
    //组数据是否是json字符串，若否则该值为false，是则为true。
    private boolean confIsJsonType = true;
    
    //是否为受限分组
    private boolean constrainGroup;

    //将逗号分隔的serviceNames合并到服务名集合中
    public void mergeServiceName(){
        // Null or empty input leaves the set unchanged. Repeated calls add nothing new. For
        // example, "a,b,a" gives {a, b}, and "a,,b" also adds "".
        if(StringUtils.isEmpty(serviceNames)){
            return;
        }
        // String.split drops trailing empty pieces, so "a,b," gives {a, b}, but ",a" still adds an
        // empty name.
        String[] split = serviceNames.split(SERVICE_NAME_SPLIT);
        for (String serivceName : split) {
            serivceNameList.add(serivceName);
        }
    }

    /**
     * Changes only the set and leaves serviceNames as it was. Adding a name that is already
     * present changes nothing.
     */
    public void addServiceName(String serviceName){
        serivceNameList.add(serviceName);
    }

    /**
     * Looks only at the set, so this can be false while serviceNames is filled but not yet merged.
     */
    public boolean hasServiceName(){
        return !serivceNameList.isEmpty();
    }

    /**
     * Returns the live set, so changes made by callers alter this group.
     */
    public Set<String> getSerivceNames() {
        return serivceNameList;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Group [name=");
        builder.append(groupName);
        builder.append(", nodePath=");
        builder.append(nodePath);
        builder.append(", serivceNameList=");
        builder.append(serivceNameList);
        builder.append(", serviceNames=");
        builder.append(serviceNames);
        builder.append(", threshold=");
        builder.append(threshold);
        builder.append(", thresholdPercent=");
        builder.append(thresholdPercent);
        builder.append(", conf=");
        builder.append(groupConf);
        builder.append(", confIsJsonType=");
        builder.append(confIsJsonType);
        builder.append(", constrainGroup=");
        builder.append(constrainGroup);
        builder.append("]");
        return builder.toString();
    }


    /**
     * 将对象转换成对应字符串
     * 
     * @param joiner 各个对象属性之间的连接符号
     * @return
     */
    public String toString(String joiner) {
        // For example, with joiner ";" and name g the output starts group_name=g;node_path=. A
        // joiner of "," would run together with the commas between service names.
        StringBuilder builder = new StringBuilder();
        //注意字段顺序
        builder.append("group_name=");
        // StringBuilder writes a null name or node path as the text null.
        builder.append(groupName);
        builder.append(joiner).append("node_path=");
        builder.append(nodePath);
        builder.append(joiner).append("service_names=");
        // HashSet order applies, so service_names may list names in any order between runs.
        builder.append(StringUtils.join(serivceNameList.iterator(), SERVICE_NAME_SPLIT.charAt(0)));
        builder.append(joiner).append("threshold=");
        builder.append(threshold);
        builder.append(joiner).append("threshold_percent=");
        builder.append(thresholdPercent);
        builder.append(joiner).append("group_conf=");
        builder.append(StringUtils.trimToEmpty(groupConf));
        builder.append(joiner).append("conf_is_json=");
        // Booleans are written as 1 or 0, not true or false.
        if(confIsJsonType) {
            builder.append(1);
        } else {
            builder.append(0);
        }
        builder.append(joiner).append("constrainGroup=");
        if(constrainGroup) {
            builder.append(1);
        } else {
            builder.append(0);
        }
        return builder.toString();
    }

    public void setName(String name) {
        this.groupName = name;
    }

    public void setConf(String conf) {
        this.groupConf = conf;
    }

    public void setConfIsJsonType(boolean confIsJsonType) {
        this.confIsJsonType = confIsJsonType;
    }

    public void setConstrainGroup(boolean constrainGroup) {
        this.constrainGroup = constrainGroup;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setThresholdPercent(int thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
    }



    public String getName() {
        return groupName;
    }

    public String getConf() {
        return groupConf;
    }

    public String getNodePath() {
        return nodePath;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getThresholdPercent() {
        return thresholdPercent;
    }

    /**
     * Covers every field that equals compares, so equal groups get equal hashes. 1231 and 1237 are
     * the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((nodePath == null) ? 0 : nodePath.hashCode());
        // A set's hash is the sum of its element hashes, so the order of insertion does not change
        // it.
        result = prime * result + ((serivceNameList == null) ? 0 : serivceNameList.hashCode());
        result = prime * result + ((serviceNames == null) ? 0 : serviceNames.hashCode());
        result = prime * result + threshold;
        result = prime * result + thresholdPercent;
        result = prime * result + ((groupConf == null) ? 0 : groupConf.hashCode());
        result = prime * result + (confIsJsonType ? 1231 : 1237);
        result = prime * result + (constrainGroup ? 1231 : 1237);
        return result;
    }

    /**
     * Comparing getClass means an instance of a subclass never equals a plain Group. Two groups
     * with the same serviceNames string are unequal if one was merged and the other was not,
     * because their sets differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Group other = (Group) obj;
        return Objects.equals(groupName, other.groupName)
                && Objects.equals(nodePath, other.nodePath)
                && Objects.equals(serivceNameList, other.serivceNameList)
                && Objects.equals(serviceNames, other.serviceNames)
                && threshold == other.threshold
                && thresholdPercent == other.thresholdPercent
                && Objects.equals(groupConf, other.groupConf)
                && confIsJsonType == other.confIsJsonType
                && constrainGroup == other.constrainGroup;
    }
}
