// Replacement for the config library's annotations (not served by any registry): the members
// this project calls only.
package dev.loat.config_lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Annotation {

    /**
     * Written as "# " lines above a config file (on a class) or above a key (on a field).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface Comment {
        String value();
    }

    /**
     * The YAML key a public field is stored under.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Key {
        String value();
    }
}
