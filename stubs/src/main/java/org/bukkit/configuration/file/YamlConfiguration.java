// Stand-in for the Bukkit API (see README): a configuration read and written as YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        final Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map");
        }
        map.clear();
        if (loaded != null) {
            ((Map<?, ?>) loaded).forEach((k, v) -> set(String.valueOf(k), v));
        }
    }

    /** Block-style YAML; empty text when nothing is set. */
    @Override
    public String saveToString() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The text is only the dumped values, with no header in front, unlike Bukkit's
        // YamlConfiguration, which also writes the configuration's header.
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap(this));
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        final Map<String, Object> values = section.getValues(false);
        values.replaceAll((k, v) -> v instanceof ConfigurationSection s ? toMap(s) : v);
        return values;
    }
}
