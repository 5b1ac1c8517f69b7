/*
 * Stand-in for the BNS naming server, which cannot be had here: a small in-memory server that keeps
 * services, instances and groups and answers the HTTP GET requests of BNSQueryProxy and BNSProxy at
 * <base>/webfoot/index.php?r=<area>/<Command>&... in the JSON that BNSResponse reads. Write commands
 * and CheckToken take only the key the server was started with.
 *
 * It reads request lines itself, because the clients put raw JSON and unencoded values into the
 * query, which com.sun.net.httpserver refuses.
 *
 * Run on its own: java ... com.baidu.driver4j.bns.stub.NamingServerStub <port> <key>
 */
package com.baidu.driver4j.bns.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NamingServerStub implements Runnable {

    public static final String PATH = "/webfoot/index.php";

    private static final Set<String> WRITES = Set.of("bns/Create", "bns/Delete", "bns/AddInstance",
            "bns/ClearInstance", "bns/DeleteInstance", "bns/BatchAddHosts", "webfoot/SaveService",
            "webfoot/ModifyInstanceInfo", "group/SaveGroup", "group/DelGroup");
    private static final List<String> INSTANCE_FIELDS = Arrays.asList("instanceId", "port", "tag",
            "disable", "status", "deployPath", "runUser", "healthCheckCmd", "healthCheckType", "containerId");

    private final Gson gson = new Gson();
    private final ServerSocket serverSocket;
    private final String key;
    private final Map<String, JsonObject> services = new TreeMap<>();
    private final Map<String, List<JsonObject>> instances = new HashMap<>();
    private final Map<String, JsonObject> groups = new TreeMap<>();

    public NamingServerStub(int port, String key) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.key = key;
    }

    public static NamingServerStub start(int port, String key) throws IOException {
        NamingServerStub server = new NamingServerStub(port, key);
        Thread thread = new Thread(server, "naming-server-stub");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + PATH;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection is dropped
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = reader.readLine();
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        int status = 200;
        String body;
        int end = requestLine == null ? -1 : requestLine.lastIndexOf(" HTTP/");
        if (end < 0 || !requestLine.startsWith("GET ")) {
            status = 400;
            body = "bad request";
        } else {
            String target = requestLine.substring(4, end);
            int mark = target.indexOf('?');
            if (!PATH.equals(mark < 0 ? target : target.substring(0, mark))) {
                status = 404;
                body = "not found";
            } else {
                body = gson.toJson(answer(parseQuery(mark < 0 ? "" : target.substring(mark + 1))));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
                + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value; // an unencoded value such as raw JSON
        }
    }

    private synchronized JsonObject answer(Map<String, String> params) {
        String command = params.getOrDefault("r", "");
        if (WRITES.contains(command) && !key.equals(params.get("authKey"))) {
            return failure("authKey is refused");
        }
        switch (command) {
            case "webfoot/GetServiceInfo":
                return serviceInfo(params.get("serviceName"));
            case "webfoot/GetInstanceInfo":
                return instanceInfo(params.get("serviceName"));
            case "bns/Create":
                return createService(params);
            case "webfoot/SaveService":
                return saveService(params);
            case "bns/Delete":
                return deleteService(params.get("serviceName"));
            case "bns/AddInstance":
                return addInstance(params);
            case "webfoot/ModifyInstanceInfo":
                return modifyInstance(params.get("serviceName"), params.get("instanceInfo"));
            case "bns/DeleteInstance":
                return deleteInstances(params.get("serviceName"), params.get("hostName"), params.get("instanceId"));
            case "bns/ClearInstance":
                return deleteInstances(params.get("serviceName"), null, null);
            case "bns/BatchAddHosts":
                return addHosts(params);
            case "bns/CheckToken":
                return key.equals(params.get("token")) ? success(null) : failure("token is refused");
            case "bns/SearchName":
                return searchName(params.getOrDefault("key", ""));
            case "group/GroupInfo_v2":
                return groupInfo(params.get("groupName"));
            case "group/GroupsOnNodePath":
                return groupsOnNodePath(params.get("nodePath"));
            case "group/SaveGroup":
                return saveGroup(params);
            case "group/DelGroup":
                return groups.remove(params.get("groupName")) == null ? failure("no such group") : success(null);
            default:
                return failure("unknown command " + command);
        }
    }

    private JsonObject serviceInfo(String name) {
        JsonObject service = services.get(name);
        return service == null ? failure("no such service") : success(service.deepCopy());
    }

    private JsonObject instanceInfo(String name) {
        if (!services.containsKey(name)) {
            return failure("no such service");
        }
        JsonObject data = new JsonObject();
        data.add("instanceInfo", gson.toJsonTree(instances.get(name)));
        return success(data);
    }

    private JsonObject createService(Map<String, String> params) {
        String name = params.get("serviceName");
        if (name == null || name.isEmpty() || services.containsKey(name)) {
            return failure("service name is empty or exists");
        }
        services.put(name, new JsonObject());
        instances.put(name, new ArrayList<>());
        return saveService(params);
    }

    private JsonObject saveService(Map<String, String> params) {
        JsonObject service = services.get(params.get("serviceName"));
        if (service == null) {
            return failure("no such service");
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            String value = param.getValue();
            if ("matrixSu".equals(name)) {
                service.addProperty(name, "1".equals(value));
            } else if ("qosopen".equals(name)) {
                service.addProperty(name, Boolean.parseBoolean(value));
            } else if ("suType".equals(name)) {
                service.addProperty(name, toInt(value));
            } else if (!"r".equals(name) && !"authKey".equals(name) && !"nodeName".equals(name)) {
                service.addProperty(name, value);
            }
        }
        return success(null);
    }

    private JsonObject deleteService(String name) {
        if (services.remove(name) == null) {
            return failure("no such service");
        }
        instances.remove(name);
        return success(null);
    }

    private JsonObject addInstance(Map<String, String> params) {
        List<JsonObject> list = instances.get(params.get("serviceName"));
        if (list == null) {
            return failure("no such service");
        }
        String hostName = params.get("hostName");
        if (find(list, hostName, toInt(params.get("instanceId"))) != null) {
            return failure("instance exists");
        }
        JsonObject instance = new JsonObject();
        instance.addProperty("serviceName", params.get("serviceName"));
        instance.addProperty("hostName", hostName);
        setInstanceFields(instance, params);
        list.add(instance);
        return success(null);
    }

    /**
     * instanceInfo is "host;key=value;...", as Instance.toString(";", true) writes it.
     */
    private JsonObject modifyInstance(String name, String instanceInfo) {
        List<JsonObject> list = instances.get(name);
        if (list == null || instanceInfo == null) {
            return failure("no such service");
        }
        String[] parts = instanceInfo.split(";");
        Map<String, String> fields = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                fields.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        JsonObject instance = find(list, parts[0], toInt(fields.get("instanceId")));
        if (instance == null) {
            return failure("no such instance");
        }
        setInstanceFields(instance, fields);
        return success(null);
    }

    private JsonObject deleteInstances(String name, String hostName, String instanceId) {
        List<JsonObject> list = instances.get(name);
        if (list == null) {
            return failure("no such service");
        }
        int id = toInt(instanceId);
        int before = list.size();
        list.removeIf(instance -> hostName == null || matches(instance, hostName, id));
        return hostName != null && list.size() == before ? failure("no such instance") : success(null);
    }

    private JsonObject addHosts(Map<String, String> params) {
        String name = params.get("serviceName");
        List<JsonObject> list = instances.get(name);
        if (list == null) {
            return failure("no such service");
        }
        for (String hostName : params.getOrDefault("hostNames", "").split(",")) {
            if (!hostName.isEmpty() && find(list, hostName, 0) == null) {
                JsonObject instance = new JsonObject();
                instance.addProperty("serviceName", name);
                instance.addProperty("hostName", hostName);
                instance.addProperty("disable", "1".equals(params.get("disable")));
                JsonElement port = services.get(name).get("port");
                instance.addProperty("port", port == null ? "" : port.getAsString());
                list.add(instance);
            }
        }
        return success(null);
    }

    private void setInstanceFields(JsonObject instance, Map<String, String> fields) {
        for (String field : INSTANCE_FIELDS) {
            String value = fields.get(field);
            if (value == null) {
                continue;
            }
            if ("instanceId".equals(field) || "status".equals(field)) {
                instance.addProperty(field, toInt(value));
            } else if ("disable".equals(field)) {
                instance.addProperty(field, "1".equals(value));
            } else {
                instance.addProperty(field, value);
            }
        }
    }

    private static JsonObject find(List<JsonObject> list, String hostName, int instanceId) {
        for (JsonObject instance : list) {
            if (matches(instance, hostName, instanceId)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * An instance id of 0 or less matches any instance on the host.
     */
    private static boolean matches(JsonObject instance, String hostName, int instanceId) {
        return hostName.equals(instance.get("hostName").getAsString())
                && (instanceId <= 0 || instance.get("instanceId") == null
                        || instance.get("instanceId").getAsInt() == instanceId);
    }

    /**
     * The service and group names that contain the key; a key that no name contains is a failure.
     */
    private JsonObject searchName(String word) {
        List<String> serviceNames = containing(services.keySet(), word);
        List<String> groupNames = containing(groups.keySet(), word);
        if (serviceNames.isEmpty() && groupNames.isEmpty()) {
            return failure("no name contains " + word);
        }
        JsonObject data = new JsonObject();
        data.add("services", gson.toJsonTree(serviceNames));
        data.add("groups", gson.toJsonTree(groupNames));
        return success(data);
    }

    private static List<String> containing(Set<String> names, String word) {
        List<String> found = new ArrayList<>();
        for (String name : names) {
            if (name.contains(word)) {
                found.add(name);
            }
        }
        return found;
    }

    private JsonObject groupInfo(String name) {
        JsonObject group = groups.get(name);
        return group == null ? failure("no such group") : success(group.deepCopy());
    }

    private JsonObject groupsOnNodePath(String nodePath) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JsonObject> group : groups.entrySet()) {
            if (group.getValue().get("nodePath").getAsString().equals(nodePath)) {
                names.add(group.getKey());
            }
        }
        JsonObject data = new JsonObject();
        data.add("names", gson.toJsonTree(names));
        return success(data);
    }

    /**
     * Creates the group or replaces it. The parameters are those of Group.toString("&").
     */
    private JsonObject saveGroup(Map<String, String> params) {
        String name = params.get("group_name");
        if (name == null || name.isEmpty() || params.getOrDefault("service_names", "").isEmpty()) {
            return failure("group name or service names is empty");
        }
        JsonObject group = new JsonObject();
        group.addProperty("groupName", name);
        group.addProperty("nodePath", params.getOrDefault("node_path", ""));
        group.addProperty("serviceNames", params.get("service_names"));
        group.addProperty("threshold", toInt(params.get("threshold")));
        group.addProperty("threshold_percent", toInt(params.get("threshold_percent")));
        group.addProperty("groupConf", params.getOrDefault("group_conf", ""));
        group.addProperty("confIsJsonType", "1".equals(params.get("conf_is_json")));
        group.addProperty("constrainGroup", "1".equals(params.get("constrainGroup")));
        groups.put(name, group);
        return success(null);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject success(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retCode", 0);
        reply.addProperty("msg", "ok");
        reply.add("data", data == null ? new JsonObject() : data);
        return reply;
    }

    private static JsonObject failure(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retCode", -1);
        reply.addProperty("msg", msg);
        return reply;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String key = args.length > 1 ? args[1] : "stub-key";
        NamingServerStub server = new NamingServerStub(port, key);
        System.out.println("Naming server stand-in at " + server.getUrl() + " with key " + key);
        server.run();
    }
}
