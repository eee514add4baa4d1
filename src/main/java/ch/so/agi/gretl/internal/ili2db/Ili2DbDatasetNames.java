/*
 * Works out the dataset names for an ili2db request from one of three sources: explicit names,
 * transfer file names or dataset file names. resolve() refuses more than one source and returns an
 * empty list when none is chosen. For file sources it strips the last extension and may slice the
 * base name using request options. When execution inputs are given, the number of names must match
 * them.
 */
package ch.so.agi.gretl.internal.ili2db;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Ili2DbDatasetNames {
    private Ili2DbDatasetNames() {
    }

    public static List<String> resolve(Ili2DbRequest request, List<String> executionInputs) {
        boolean explicit = !request.datasetNames().isEmpty();
        boolean fromTransfers = optionBool(request, "datasetNamesFromTransferFiles", false);
        boolean fromDatasets = !request.datasetFiles().isEmpty();
        // Counting the enabled strategies lets a single check reject any combination of two or
        // three.
        int strategies = (explicit ? 1 : 0) + (fromTransfers ? 1 : 0) + (fromDatasets ? 1 : 0);
        if (strategies > 1) {
            throw new IllegalArgumentException("Use only one dataset naming strategy: datasetNames, datasetNamesFromTransferFiles or datasetFiles");
        }
        if (!explicit && !fromTransfers && !fromDatasets) {
            return List.of();
        }
        List<String> names;
        if (explicit) {
            names = request.datasetNames();
        } else {
            // After the check above, fromDatasets and fromTransfers cannot both be true here, so
            // this choice picks exactly the one strategy that is set.
            List<Path> source = fromDatasets ? request.datasetFiles() : request.dataFiles();
            if (source.isEmpty()) {
                throw new IllegalArgumentException("Dataset name derivation requires transfer or dataset files");
            }
            names = new ArrayList<>();
            for (Path path : source) {
                String fileName = path.getFileName().toString();
                // dot > 0 keeps a name with only a leading dot, such as .hidden, whole, while
                // a.b.xtf gives a.b.
                int dot = fileName.lastIndexOf('.');
                String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
                names.add(applySlice(request, baseName));
            }
        }
        // An empty executionInputs list skips this count check entirely.
        if (!executionInputs.isEmpty() && names.size() != executionInputs.size()) {
            throw new IllegalArgumentException("Number of dataset names (" + names.size()
                    + ") does not match number of transfer inputs (" + executionInputs.size() + ")");
        }
        return List.copyOf(names);
    }

    private static String applySlice(Ili2DbRequest request, String value) {
        List<String> substringBounds = optionList(request, "datasetSubstring");
        Integer start = optionInt(request, "datasetNameSliceStart");
        Integer end = optionInt(request, "datasetNameSliceEnd");
        // When datasetSubstring has two or more entries, the first two are parsed as start and end
        // and override the slice options. Any further entries are ignored.
        if (substringBounds.size() >= 2) {
            try {
                start = Integer.parseInt(substringBounds.get(0));
                end = Integer.parseInt(substringBounds.get(1));
            } catch (NumberFormatException ignored) {
            }
        }
        if (start == null) {
            return value;
        }
        // Bounds are clamped to the name. For parcels (length 7) with start 3 and end 20, from is
        // 3 and to is 7, giving cels. A negative start becomes 0, and an end below start gives an
        // empty string.
        int from = Math.max(0, Math.min(start, value.length()));
        int to = end == null ? value.length() : Math.max(from, Math.min(end, value.length()));
        return value.substring(from, to);
    }

    private static boolean optionBool(Ili2DbRequest request, String name, boolean fallback) {
        Object value = request.options().get(name);
        // Only a real Boolean counts, so the string "true" falls back to the default.
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static Integer optionInt(Ili2DbRequest request, String name) {
        Object value = request.options().get(name);
        // Values that are not Numbers, numeric strings included, count as absent.
        return value instanceof Number number ? number.intValue() : null;
    }

    private static List<String> optionList(Ili2DbRequest request, String name) {
        Object value = request.options().get(name);
        return value instanceof List<?> list
                ? list.stream().map(Object::toString).toList()
                : List.of();
    }
}
