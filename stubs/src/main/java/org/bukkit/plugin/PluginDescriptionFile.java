// Stand-in for the game server's API (org.bukkit.plugin): what plugin.yml says (read with SnakeYAML).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map)) throw new InvalidDescriptionException(null, "plugin.yml is empty or not a map");
        Map<String, Object> map = (Map<String, Object>) loaded;
        name = str(map.get("name"));
        main = str(map.get("main"));
        if (name == null || main == null) throw new InvalidDescriptionException(null, "plugin.yml needs name and main");
        // A missing version is accepted and stays null, so getFullName gives "NAME vnull"; Bukkit
        // rejects a plugin.yml without a version.
        version = str(map.get("version"));
        copySections(map.get("commands"), commands);
        copySections(map.get("permissions"), permissions);
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }

    @SuppressWarnings("unchecked")
    private static void copySections(Object o, Map<String, Map<String, Object>> to) {
        if (!(o instanceof Map<?, ?> m)) return;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Map<String, Object> v = e.getValue() instanceof Map ? new LinkedHashMap<>((Map<String, Object>) e.getValue()) : new LinkedHashMap<>();
            to.put(String.valueOf(e.getKey()), v);
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Stand-in: the raw permissions section (node -> description, default, children). */
    public Map<String, Map<String, Object>> getPermissionSections() { return permissions; }
}
