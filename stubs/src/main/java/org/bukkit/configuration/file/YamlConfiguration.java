// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML on SnakeYAML, keeping each key's comments through a load and a save. */
public class YamlConfiguration extends MemorySection {

    private final DumperOptions dumper = new DumperOptions();
    private final LoaderOptions loader = new LoaderOptions();
    private final Values values = new Values(loader);
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setProcessComments(true);
        dumper.setWidth(4096);
        loader.setProcessComments(true);
        representer = new Representer(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(values, representer, dumper, loader);
    }

    /** Exposes the node-to-value step of the safe constructor. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // An absent file reads as empty.
        } catch (IOException | InvalidConfigurationException broken) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, broken);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException broken) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", broken);
        }
        return config;
    }

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try (reader) {
            for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        // Values and comments are cleared before the top-level check, so a document that is not a
        // map leaves this configuration empty, whereas Spigot throws before clearing and keeps the
        // old values.
        clear();
        if (node == null) return;
        if (!(node instanceof MappingNode mapping)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            read(mapping, "");
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
    }

    private void read(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(values.value(tuple.getKeyNode()));
            String path = prefix + key;
            // Only a key's block comments are read; Spigot also keeps inline comments and moves a
            // leading block set off by a blank line into the header, which this stub leaves out.
            List<String> lines = lines(tuple.getKeyNode().getBlockComments());
            if (!lines.isEmpty()) setComments(path, lines);
            // A mapping holding Spigot's == type key also becomes a plain section here, where
            // Spigot would deserialize it into an object.
            if (tuple.getValueNode() instanceof MappingNode child) {
                createSection(path);
                read(child, path + ".");
            } else {
                set(path, values.value(tuple.getValueNode()));
            }
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine line : comments) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String text = line.getValue();
                lines.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return lines;
    }

    public String saveToString() {
        if (map.isEmpty()) return "";
        StringWriter out = new StringWriter();
        // No header, footer or inline comments are written, unlike Spigot.
        yaml.serialize(write(this, ""), out);
        return out.toString();
    }

    private MappingNode write(MemorySection section, String prefix) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String path = prefix + key;
            Node keyNode = representer.represent(key);
            List<CommentLine> comments = new ArrayList<>();
            for (String line : getComments(path)) {
                comments.add(line == null
                        ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, " " + line, CommentType.BLOCK));
            }
            keyNode.setBlockComments(comments);
            Object value = section.get(key);
            Node valueNode = value instanceof MemorySection child
                    ? write(child, path + ".")
                    : representer.represent(value);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
