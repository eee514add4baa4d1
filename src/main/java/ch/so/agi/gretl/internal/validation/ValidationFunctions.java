/*
 * Builds the map from qualified INTERLIS function names to implementing plugin classes that the
 * validator uses as custom functions. When the system property is set, its comma-separated class
 * names are instantiated. Otherwise plugins are discovered with ServiceLoader. Plugins that are
 * not InterlisFunction instances are left out of the map. Every load or naming failure, and every
 * duplicate name, becomes an InterlisTaskException with a configuration category.
 */
package ch.so.agi.gretl.internal.validation;

import ch.interlis.iox_j.plugins.IoxPlugin;
import ch.interlis.iox_j.validator.InterlisFunction;
import ch.so.agi.gretl.internal.InterlisTaskException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

final class ValidationFunctions {
  static final String PLUGIN_CLASSES_PROPERTY = "ch.ehi.iox-ili.pluginClasses";

  private ValidationFunctions() {
  }

  static Map<String, Class<?>> load(ClassLoader loader) {
    List<IoxPlugin> plugins = new ArrayList<>();
    // Once the property is set, even to an empty string, ServiceLoader is skipped. An empty value
    // therefore yields no plugins.
    String selected = System.getProperty(PLUGIN_CLASSES_PROPERTY);
    if (selected != null) {
      // The limit -1 keeps trailing empty entries, which the blank check then skips. For example,
      // "a.B,,c.D," loads two classes.
      for (String name : selected.split(",", -1)) {
        if (!name.isBlank()) {
          try {
            // Passing true runs static initializers. asSubclass throws ClassCastException for
            // classes that are not IoxPlugin, which the catch reports with the class name.
            plugins.add(Class.forName(name.strip(), true, loader)
                .asSubclass(IoxPlugin.class)
                .getDeclaredConstructor()
                .newInstance());
          } catch (ReflectiveOperationException
              | LinkageError
              | RuntimeException exception) {
            throw failure("VALIDATION_FUNCTION",
                "Cannot load selected IOX plugin " + name, exception);
          }
        }
      }
    } else {
      try {
        // Providers are instantiated while iterating, so provider failures surface here as
        // ServiceConfigurationError.
        ServiceLoader.load(IoxPlugin.class, loader).forEach(plugins::add);
      } catch (ServiceConfigurationError | LinkageError | RuntimeException exception) {
        throw failure("VALIDATION_FUNCTION",
            "Cannot load selected IOX service: " + exception.getMessage(), exception);
      }
    }

    Map<String, Class<?>> functions = new LinkedHashMap<>();
    for (IoxPlugin plugin : plugins) {
      if (plugin instanceof InterlisFunction function) {
        String name;
        try {
          name = function.getQualifiedIliName();
          if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Empty qualified function name");
          }
        } catch (RuntimeException | LinkageError exception) {
          throw failure("VALIDATION_FUNCTION",
              "Invalid selected IOX plugin " + plugin.getClass().getName(), exception);
        }
        // putIfAbsent keeps the first class and returns it, so a second plugin with the same name
        // fails the whole load, naming both classes.
        Class<?> previous = functions.putIfAbsent(name, plugin.getClass());
        if (previous != null) {
          throw failure("VALIDATION_FUNCTION_DUPLICATE",
              "Duplicate qualified INTERLIS function " + name + ": "
                  + previous.getName() + " and " + plugin.getClass().getName(), null);
        }
      }
    }
    // The result is read-only and keeps plugin discovery order.
    return Collections.unmodifiableMap(functions);
  }

  private static InterlisTaskException failure(String code, String message, Throwable cause) {
    return new InterlisTaskException(code, message, "configuration", Optional.empty(), cause);
  }
}
