// Replacement for the config library's manager (not served by any registry): the members this
// project calls only, reading and writing YAML through SnakeYAML.
package dev.loat.config_lib;

import dev.loat.config_lib.annotation.Annotation;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {
    private final Path directory;
    private final Map<Class<?>, Object> configs = new HashMap<>();

    /**
     * @param rootDirectory the folder under "config" in the working directory (the server root)
     */
    public ConfigManager(String rootDirectory) {
        this.directory = Path.of("config", rootDirectory);
    }

    private static String comment(Annotation.Comment comment) {
        if (comment == null) return "";
        return comment.value().strip().lines()
                .map(line -> ("# " + line.strip()).strip())
                .collect(Collectors.joining("\n", "", "\n"));
    }

    /**
     * Writes the file with the type's defaults and comments when it is missing, otherwise reads its
     * values into the type's @Key fields.
     */
    public <T> void add(String fileName, Class<T> type) {
        Path file = directory.resolve(fileName);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);

        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T config = constructor.newInstance();

            if (Files.exists(file)) {
                Map<String, Object> values;
                try (Reader reader = Files.newBufferedReader(file)) {
                    values = yaml.load(reader);
                }
                for (Field field : type.getFields()) {
                    Annotation.Key key = field.getAnnotation(Annotation.Key.class);
                    if (key != null && values != null && values.containsKey(key.value())) {
                        field.set(config, values.get(key.value()));
                    }
                }
            } else {
                StringBuilder text = new StringBuilder(comment(type.getAnnotation(Annotation.Comment.class)));
                for (Field field : type.getFields()) {
                    Annotation.Key key = field.getAnnotation(Annotation.Key.class);
                    if (key == null) continue;
                    text.append('\n').append(comment(field.getAnnotation(Annotation.Comment.class)))
                            .append(yaml.dump(Map.of(key.value(), field.get(config))));
                }
                Files.createDirectories(directory);
                Files.writeString(file, text);
            }
            configs.put(type, config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T get(Class<T> type) {
        return type.cast(configs.get(type));
    }
}
