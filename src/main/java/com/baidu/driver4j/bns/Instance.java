/*
 * Holds one service instance's location and settings, and renders them as text for debugging or as
 * key=value pairs for updates. Ports live in a name-to-port map. setPort fills that map from a
 * JSON object and getPortAsString writes it back as JSON. setPort also copies the "main" entry
 * into portNumber, which getPort() returns. copyFrom merges another instance into this one and can
 * keep current values where the source is empty. equals and hashCode compare the same set of
 * fields: extra, ports, ip, hostName, load, offset, portNumber, status and tag.
 */
package com.baidu.driver4j.bns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Instance {

    private static final String MAIN_PORT = "main";
    private static final String HEALTH_CHECK_PROC_TYPE = "proc";
    private static final String HEALTH_CHECK_SCRIPT_TYPE = "script";

    /**
     * Each Instance creates its own Gson. It is used only to read and write the ports map.
     */
    private Gson gson = new Gson();

    private String serviceName;

    /**
     * Keyed by port name, with values kept as strings. Only the "main" key feeds portNumber, and
     * only through setPort.
     */
    private Map<String, String> ports = new HashMap<String, String>();

    private String hostName;

    private String tag;

    /**
     * Defaults to false. toString(joiner) writes it as 1 or 0.
     */
    private boolean disable = false;

    private int instanceId;

    private int status;

    private String runUser;

    private String healthCheckCmd;

    private String healthCheckType;

    private String containerId;

    private String deployPath;

    public Instance() {
    }

    /**
     * Expects a JSON object such as {"main":"8080","admin":"8081"}; with that input the map gains
     * both entries and portNumber becomes 8080. Entries are merged, so names already in the map
     * and absent from the JSON stay. Input that StringUtils.isEmpty reports as empty leaves
     * everything unchanged.
     */
    public void setPort(String port) {
        if (StringUtils.isEmpty(port)) {
            return;
        }
        // The anonymous TypeToken subclass keeps the generic Map<String, String> type, so Gson
        // builds string values rather than picking its own types.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> portMap = gson.fromJson(port, type);
        ports.putAll(portMap);
        // This runs after the merge, so when the new JSON lacks "main" the main port comes from an
        // earlier call.
        setPortNumber(StringUtils.toInt(ports.get(MAIN_PORT)));
    }

    /**
     * Only updates the map. portNumber is not refreshed even when name is "main", so getPort()
     * keeps its previous value.
     */
    public void addPort(String name, String port) {
        ports.put(name, port);
    }

    public void addPort(String name, int port) {
        ports.put(name, String.valueOf(port));
    }

    /**
     * Serialises the current map. Key order follows HashMap iteration and is not fixed.
     */
    public String getPortAsString() {
        return gson.toJson(ports);
    }

    /**
     * Returns the live map, so a caller's changes alter this instance and its equals and hashCode.
     */
    public Map<String, String> getPorts() {
        return ports;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setDeployPath(String deployPath) {
        this.deployPath = deployPath;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setHealthCheckCmd(String healthCheckCmd) {
        this.healthCheckCmd = healthCheckCmd;
    }

    /**
     * Only "proc" and "script" are accepted. null or any other value throws
     * IllegalArgumentException and leaves the previous value in place.
     */
    public void setHealthCheckType(String healthCheckType) {
        if (HEALTH_CHECK_PROC_TYPE.equals(healthCheckType)
                || HEALTH_CHECK_SCRIPT_TYPE.equals(healthCheckType)) {
            this.healthCheckType = healthCheckType;
        } else {
            throw new IllegalArgumentException(
                    "healthCheckType can only be proc OR script. invalid value is '"
                            + healthCheckType + "'");
        }
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public void setRunUser(String runUser) {
        this.runUser = runUser;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getDeployPath() {
        return deployPath;
    }

    public String getHealthCheckCmd() {
        return healthCheckCmd;
    }

    public String getHealthCheckType() {
        return healthCheckType;
    }

    public String getHostName() {
        return hostName;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getRunUser() {
        return runUser;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public boolean isDisable() {
        return disable;
    }

    /**
     * With ignoreNull false, every handled field is overwritten, nulls included. With ignoreNull
     * true, string fields are copied only when StringUtils.isEmpty says they are non-empty, ports
     * only when the map is non-empty, and instanceId only when positive. serviceName, status, ip,
     * portNumber, load, extra and offset are never copied. A null source leaves this instance
     * untouched.
     */
    public void copyFrom(Instance other, boolean ignoreNull) {
        if (other == null) {
            return;
        }
        if (ignoreNull) {
            if (!other.ports.isEmpty()) {
                // Assigns the other instance's map object itself, not a copy, so later addPort or
                // setPort calls on either instance show up in both.
                this.ports = other.ports;
            }
        } else {
            this.ports = other.ports;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.hostName)) {
                this.hostName = other.hostName;
            }
        } else {
            this.hostName = other.hostName;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.tag)) {
                this.tag = other.tag;
            }
        } else {
            this.tag = other.tag;
        }

        if (ignoreNull) {
            if (other.instanceId > 0) {
                this.instanceId = other.instanceId;
            }
        } else {
            this.instanceId = other.instanceId;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.runUser)) {
                this.runUser = other.runUser;
            }
        } else {
            this.runUser = other.runUser;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.healthCheckCmd)) {
                this.healthCheckCmd = other.healthCheckCmd;
            }
        } else {
            this.healthCheckCmd = other.healthCheckCmd;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.healthCheckType)) {
                // healthCheckType is assigned directly here and never passes the proc/script check
                // in its setter.
                this.healthCheckType = other.healthCheckType;
            }
        } else {
            this.healthCheckType = other.healthCheckType;
        }

        if (ignoreNull) {

            if (!StringUtils.isEmpty(other.deployPath)) {
                this.deployPath = other.deployPath;
            }
        } else {
            this.deployPath = other.deployPath;
        }

        if (ignoreNull) {
            if (!StringUtils.isEmpty(other.containerId)) {
                this.containerId = other.containerId;
            }
        } else {
            this.containerId = other.containerId;
        }
        // disable is always copied, whatever ignoreNull says, since a boolean has no empty value
        // to test.
        this.disable = other.disable;
    }

    /**
     * Debug form. Fields are printed raw, so nulls appear as "null", followed by the derived
     * portNumber and ip.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Instance [ports=");
        builder.append(ports);
        builder.append(", serviceName=");
        builder.append(serviceName);
        builder.append(", hostName=");
        builder.append(hostName);
        builder.append(", tag=");
        builder.append(tag);
        builder.append(", disable=");
        builder.append(disable);
        builder.append(", instanceId=");
        builder.append(instanceId);
        builder.append(", status=");
        builder.append(status);
        builder.append(", runUser=");
        builder.append(runUser);
        builder.append(", healthCheckCmd=");
        builder.append(healthCheckCmd);
        builder.append(", healthCheckType=");
        builder.append(healthCheckType);
        builder.append(", containerId=");
        builder.append(containerId);
        builder.append(", deployPath=");
        builder.append(deployPath);

        builder.append(", port=");
        builder.append(portNumber);

        builder.append(", ip=");
        builder.append(getDottedIP());
        builder.append("]");
        return builder.toString();
    }

    public String toString(String joiner) {
        return toString(joiner, false);
    }

    /**
     * Key=value form joined by joiner, with empty strings in place of nulls and disable written as
     * 1 or 0. For joiner "&" the output starts "serviceName=s&hostName=h&instanceId=3&port={...}".
     * With onlyForUpdate the serviceName pair is dropped and the host name is written bare, with
     * no key, so the result starts "h&instanceId=3".
     */
    public String toString(String joiner, boolean onlyForUpdate) {
        StringBuilder builder = new StringBuilder();
        if (onlyForUpdate) {
            builder.append(StringUtils.trimToEmpty(hostName));
        } else {
            builder.append("serviceName=");
            builder.append(StringUtils.trimToEmpty(serviceName));
            builder.append(joiner).append("hostName=");
            builder.append(StringUtils.trimToEmpty(hostName));
        }
        builder.append(joiner).append("instanceId=");
        builder.append(instanceId);
        builder.append(joiner).append("port=");
        // The port value is the whole ports map as JSON, not the single portNumber.
        builder.append(StringUtils.trimToEmpty(getPortAsString()));
        builder.append(joiner).append("tag=");
        builder.append(StringUtils.trimToEmpty(tag));
        builder.append(joiner).append("disable=");

        if (disable) {
            builder.append("1");
        } else {
            builder.append("0");
        }
        builder.append(joiner).append("status=");
        builder.append(status);
        builder.append(joiner).append("deployPath=");
        builder.append(StringUtils.trimToEmpty(deployPath));
        builder.append(joiner).append("runUser=");
        builder.append(StringUtils.trimToEmpty(runUser));
        builder.append(joiner).append("healthCheckCmd=");
        builder.append(StringUtils.trimToEmpty(healthCheckCmd));
        builder.append(joiner).append("healthCheckType=");
        builder.append(StringUtils.trimToEmpty(healthCheckType));
        builder.append(joiner).append("containerId=");
        builder.append(StringUtils.trimToEmpty(containerId));

        return builder.toString();
    }

    /**
     * Stored in dotted form whether it was set from an int or a string. getIp and getDottedIP both
     * return it unchanged.
     */
    private String ip;

    /**
     * Set by setPort from the "main" entry or directly by setPortNumber. Later edits to the map do
     * not change it.
     */
    private int portNumber;

    private int load;

    private String extra;

    private int offset;

    private String port;

    /**
     * Re-parses the JSON held in the port field through setPort. Because setPort merges and skips
     * empty input, existing map entries are kept.
     */
    public void reSetPort() {
        setPort(port);
    }

    public void setIp(int ip) {
        this.ip = SocketUtils.getDottedIP(ip);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public String getDottedIP() {
        return ip;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getPort() {
        return portNumber;
    }

    /**
     * Looks up the named entry in the map and converts it with StringUtils.toInt. Unlike
     * getPort(), it reflects changes made by addPort.
     */
    public int getPort(String name) {
        return StringUtils.toInt(ports.get(name));
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public int getLoad() {
        return load;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Uses exactly the fields that equals compares, so equal instances hash alike. serviceName,
     * instanceId, disable, runUser and the other settings take no part.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((extra == null) ? 0 : extra.hashCode());
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        // Reads ip through getDottedIP, the same way equals reads it.
        String dottedIp = getDottedIP();
        result = prime * result + ((dottedIp == null) ? 0 : dottedIp.hashCode());
        result = prime * result + load;
        result = prime * result + offset;
        result = prime * result + portNumber;
        result = prime * result + ((ports == null) ? 0 : ports.hashCode());
        result = prime * result + status;
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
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
        Instance other = (Instance) obj;
        if (extra == null) {
            if (other.extra != null) {
                return false;
            }
        } else if (!extra.equals(other.extra)) {
            return false;
        }
        // Map equality compares entries, so two instances that hold the same ports match whatever
        // order the ports were inserted in.
        if (ports == null) {
            if (other.ports != null) {
                return false;
            }
        } else if (!ports.equals(other.ports)) {
            return false;
        }
        final String dottedIp = getDottedIP();
        final String otherDottedIP = other.getDottedIP();
        if (dottedIp == null) {
            if (otherDottedIP != null) {
                return false;
            }
        } else if (!dottedIp.equals(otherDottedIP)) {
            return false;
        }
        if (hostName == null) {
            if (other.hostName != null) {
                return false;
            }
        } else if (!hostName.equals(other.hostName)) {
            return false;
        }
        if (load != other.load) {
            return false;
        }
        if (offset != other.offset) {
            return false;
        }
        if (portNumber != other.portNumber) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        if (tag == null) {
            if (other.tag != null) {
                return false;
            }
        } else if (!tag.equals(other.tag)) {
            return false;
        }
        return true;
    }
    
}
