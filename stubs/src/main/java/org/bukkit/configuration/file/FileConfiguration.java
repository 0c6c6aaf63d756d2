// Stand-in for Bukkit's FileConfiguration: a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<String, Object> values) { super(values); }

    public static FileConfiguration load(File file) throws IOException {
        Map<String, Object> values = file.exists()
                ? new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : null;
        return new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
    }

    /**
     * Unlike Bukkit, which creates missing parent folders first, this save fails when the folder
     * does not exist.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }
}
