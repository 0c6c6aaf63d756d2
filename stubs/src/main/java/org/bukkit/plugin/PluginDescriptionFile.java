// Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * Unlike Bukkit, loading checks no required keys, so a missing name or main gives null.
     */
    public PluginDescriptionFile(InputStream in) { yaml = new Yaml().load(in); }

    public String getName()    { return (String) yaml.get("name"); }
    public String getMain()    { return (String) yaml.get("main"); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public List<String> getAuthors()    { return list("authors"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Iterable<String> getCommands() {
        Object commands = yaml.get("commands");
        return commands == null ? List.of() : ((Map<String, Object>) commands).keySet();
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> items) {
            for (Object item : items) list.add(String.valueOf(item));
        }
        return list;
    }
}
