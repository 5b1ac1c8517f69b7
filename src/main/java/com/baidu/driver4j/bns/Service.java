/*
 * Carries a service's descriptive settings as plain strings, flags and one int. No setter parses
 * or validates its input. There are two text forms: toString() for debugging and toString(joiner)
 * for key=value pairs joined by a separator the caller chooses. Unlike Instance, the port value is
 * kept here as a raw string and is never turned into a map of named ports.
 */
package com.baidu.driver4j.bns;

import java.util.Objects;

public class Service {

    /**
     * Written first in both text forms.
     */
    private String parentPath;
    private String serviceName; 
    private String nodePath; 
    private String runUser;
    private String serviceConf; 
    /**
     * toString() prints this as true/false, while toString(joiner) prints 1/0.
     */
    private boolean matrixSu; 
    /**
     * Raw string exactly as given to setPort. Nothing here parses it, whereas Instance.setPort
     * reads a JSON object of named ports.
     */
    private String port; 
    private String qosinfo; 
    /**
     * Printed as true/false in both text forms, unlike matrixSu.
     */
    private boolean qosopen; 
    private String gianoSUser; 
    private String instDefaultTag;
    private String healthCheckType;
    /**
     * Defaults to 0 when never set, and both text forms print it as a plain number.
     */
    private int suType;
    private String confIsJson; 
    private String flowCtlConf;
    private String tagSelector;
    private String aliases;
    private String suId;
    private String groupNames; 

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRunUser() {
        return runUser;
    }

    public void setRunUser(String runUser) {
        this.runUser = runUser;
    }

    public boolean isMatrixSu() {
        return matrixSu;
    }

    public void setMatrixSu(boolean matrixSu) {
        this.matrixSu = matrixSu;
    }

    public void setServiceConf(String serviceConf) {
        this.serviceConf = serviceConf;
    }

    public String getServiceConf() {
        return serviceConf;
    }

    public void setPort(String port) {
        this.port = port;
    }
    public String getPort() {
        return port;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public void setConfIsJson(String confIsJson) {
        this.confIsJson = confIsJson;
    }

    public void setFlowCtlConf(String flowCtlConf) {
        this.flowCtlConf = flowCtlConf;
    }

    public void setGianoSUser(String gianoSUser) {
        this.gianoSUser = gianoSUser;
    }

    public void setGroupNames(String groupNames) {
        this.groupNames = groupNames;
    }

    /**
     * Stores any value, including null. Only Instance.setHealthCheckType restricts the value to
     * proc or script.
     */
    public void setHealthCheckType(String healthCheckType) {
        this.healthCheckType = healthCheckType;
    }

    public void setInstDefaultTag(String instDefaultTag) {
        this.instDefaultTag = instDefaultTag;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public void setQosinfo(String qosinfo) {
        this.qosinfo = qosinfo;
    }

    public void setQosopen(boolean qosopen) {
        this.qosopen = qosopen;
    }

    public void setSuId(String suId) {
        this.suId = suId;
    }

    public void setSuType(int suType) {
        this.suType = suType;
    }

    public void setTagSelector(String tagSelector) {
        this.tagSelector = tagSelector;
    }

    public String getAliases() {
        return aliases;
    }

    public String getConfIsJson() {
        return confIsJson;
    }

    public String getFlowCtlConf() {
        return flowCtlConf;
    }

    public String getGianoSUser() {
        return gianoSUser;
    }

    public String getGroupNames() {
        return groupNames;
    }

    public String getHealthCheckType() {
        return healthCheckType;
    }

    public String getInstDefaultTag() {
        return instDefaultTag;
    }

    public String getNodePath() {
        return nodePath;
    }

    public String getQosinfo() {
        return qosinfo;
    }

    public boolean isQosopen() {
        return qosopen;
    }

    public String getSuId() {
        return suId;
    }

    public int getSuType() {
        return suType;
    }

    public String getTagSelector() {
        return tagSelector;
    }

    /**
     * Only the first five string fields go through StringUtils.trimToEmpty. From port onward, a
     * null is printed as "null".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Service [parentPath=");
        builder.append(StringUtils.trimToEmpty(parentPath));
        builder.append(", serviceName=");
        builder.append(StringUtils.trimToEmpty(serviceName));
        builder.append(", nodePath=");
        builder.append(StringUtils.trimToEmpty(nodePath));
        builder.append(", runUser=");
        builder.append(StringUtils.trimToEmpty(runUser));
        builder.append(", serviceConf=");
        builder.append(StringUtils.trimToEmpty(serviceConf));
        builder.append(", matrixSu=");
        // Booleans in this form come out as true or false.
        builder.append(matrixSu);
        builder.append(", port=");
        builder.append(port);
        builder.append(", qosinfo=");
        builder.append(qosinfo);
        builder.append(", qosopen=");
        builder.append(qosopen);
        builder.append(", gianoSUser=");
        builder.append(gianoSUser);
        builder.append(", instDefaultTag=");
        builder.append(instDefaultTag);
        builder.append(", healthCheckType=");
        builder.append(healthCheckType);
        builder.append(", suType=");
        builder.append(suType);
        builder.append(", confIsJson=");
        builder.append(confIsJson);
        builder.append(", flowCtlConf=");
        builder.append(flowCtlConf);
        builder.append(", tagSelector=");
        builder.append(tagSelector);
        builder.append(", aliases=");
        builder.append(aliases);
        builder.append(", suId=");
        builder.append(suId);
        builder.append(", groupNames=");
        builder.append(groupNames);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Every string field goes through StringUtils.trimToEmpty, so a null becomes an empty value
     * while its key still appears. With joiner "\n" each pair sits on its own line, starting with
     * "parentPath=" and then "serviceName=". Fields appear in a fixed order that matches
     * toString().
     */
    public String toString(String joiner) {
        StringBuilder builder = new StringBuilder();
        builder.append("parentPath=");
        builder.append(StringUtils.trimToEmpty(parentPath));
        builder.append(joiner).append("serviceName=");
        builder.append(StringUtils.trimToEmpty(serviceName));
        builder.append(joiner).append("nodePath=");
        builder.append(StringUtils.trimToEmpty(nodePath));
        builder.append(joiner).append("runUser=");
        builder.append(StringUtils.trimToEmpty(runUser));
        builder.append(joiner).append("serviceConf=");
        builder.append(StringUtils.trimToEmpty(serviceConf));
        builder.append(joiner).append("matrixSu=");
        // matrixSu is written as 1 or 0, the same encoding Instance uses for disable.
        if (matrixSu) {
            builder.append("1");
        } else {
            builder.append("0");
        }
        builder.append(joiner).append("port=");
        builder.append(StringUtils.trimToEmpty(port));
        builder.append(joiner).append("qosinfo=");
        builder.append(StringUtils.trimToEmpty(qosinfo));
        builder.append(joiner).append("qosopen=");
        // qosopen is appended as true or false, so the two booleans use different encodings in the
        // same output.
        builder.append(qosopen);
        builder.append(joiner).append("gianoSUser=");
        builder.append(StringUtils.trimToEmpty(gianoSUser));
        builder.append(joiner).append("instDefaultTag=");
        builder.append(StringUtils.trimToEmpty(instDefaultTag));
        builder.append(joiner).append("healthCheckType=");
        builder.append(StringUtils.trimToEmpty(healthCheckType));
        builder.append(joiner).append("suType=");
        // The int is written as-is, 0 when never set.
        builder.append(suType);
        builder.append(joiner).append("confIsJson=");
        builder.append(StringUtils.trimToEmpty(confIsJson));
        builder.append(joiner).append("flowCtlConf=");
        builder.append(StringUtils.trimToEmpty(flowCtlConf));
        builder.append(joiner).append("tagSelector=");
        builder.append(StringUtils.trimToEmpty(tagSelector));
        builder.append(joiner).append("aliases=");
        builder.append(StringUtils.trimToEmpty(aliases));
        builder.append(joiner).append("suId=");
        builder.append(StringUtils.trimToEmpty(suId));
        builder.append(joiner).append("groupNames=");
        builder.append(StringUtils.trimToEmpty(groupNames));
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((parentPath == null) ? 0 : parentPath.hashCode());
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + ((nodePath == null) ? 0 : nodePath.hashCode());
        result = prime * result + ((runUser == null) ? 0 : runUser.hashCode());
        result = prime * result + ((serviceConf == null) ? 0 : serviceConf.hashCode());
        result = prime * result + (matrixSu ? 1231 : 1237);
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + ((qosinfo == null) ? 0 : qosinfo.hashCode());
        result = prime * result + (qosopen ? 1231 : 1237);
        result = prime * result + ((gianoSUser == null) ? 0 : gianoSUser.hashCode());
        result = prime * result + ((instDefaultTag == null) ? 0 : instDefaultTag.hashCode());
        result = prime * result + ((healthCheckType == null) ? 0 : healthCheckType.hashCode());
        result = prime * result + suType;
        result = prime * result + ((confIsJson == null) ? 0 : confIsJson.hashCode());
        result = prime * result + ((flowCtlConf == null) ? 0 : flowCtlConf.hashCode());
        result = prime * result + ((tagSelector == null) ? 0 : tagSelector.hashCode());
        result = prime * result + ((aliases == null) ? 0 : aliases.hashCode());
        result = prime * result + ((suId == null) ? 0 : suId.hashCode());
        result = prime * result + ((groupNames == null) ? 0 : groupNames.hashCode());
        return result;
    }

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
        Service other = (Service) obj;
        return Objects.equals(parentPath, other.parentPath)
                && Objects.equals(serviceName, other.serviceName)
                && Objects.equals(nodePath, other.nodePath)
                && Objects.equals(runUser, other.runUser)
                && Objects.equals(serviceConf, other.serviceConf)
                && matrixSu == other.matrixSu
                && Objects.equals(port, other.port)
                && Objects.equals(qosinfo, other.qosinfo)
                && qosopen == other.qosopen
                && Objects.equals(gianoSUser, other.gianoSUser)
                && Objects.equals(instDefaultTag, other.instDefaultTag)
                && Objects.equals(healthCheckType, other.healthCheckType)
                && suType == other.suType
                && Objects.equals(confIsJson, other.confIsJson)
                && Objects.equals(flowCtlConf, other.flowCtlConf)
                && Objects.equals(tagSelector, other.tagSelector)
                && Objects.equals(aliases, other.aliases)
                && Objects.equals(suId, other.suId)
                && Objects.equals(groupNames, other.groupNames);
    }
}
