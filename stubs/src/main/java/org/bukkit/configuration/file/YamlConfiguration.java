// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML over SnakeYAML. Comments are not kept. */
public class YamlConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public Options options() {
        return this.options;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter writer = new StringWriter();
        reader.transferTo(writer);
        loadFromString(writer.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.");
        }
        this.values.clear();
        if (root != null) {
            // A header in the text is not read back into the options here; Bukkit reads it.
            fill((Map<?, ?>) root);
        }
    }

    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        StringBuilder builder = new StringBuilder();
        if (this.options.header != null) {
            this.options.header.lines().forEach(line -> builder.append(line.isEmpty() ? "#" : "# " + line).append('\n'));
            builder.append('\n');
        }
        if (!this.values.isEmpty()) {
            builder.append(new Yaml(new Representer(dumperOptions), dumperOptions).dump(toMap()));
        }
        return builder.toString();
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public List<String> getComments(String path) {
        return List.of();
    }

    public List<String> getInlineComments(String path) {
        return List.of();
    }

    public void setComments(String path, List<String> comments) {
    }

    public void setInlineComments(String path, List<String> comments) {
    }

    public static final class Options {
        private String header;

        public String header() {
            return this.header;
        }

        public Options header(String header) {
            this.header = header;
            return this;
        }

        public Options copyHeader(boolean copyHeader) {
            return this;
        }

        public Options parseComments(boolean parseComments) {
            return this;
        }
    }
}
