// Replacement of iox-ili's JSON reader (ch.interlis:iox-ili), which no registry reachable here
// serves: reads a JSON file (one object or an array of objects) with Jackson as one object per
// JSON object.
package ch.interlis.iom_j.json;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonReader implements IoxReader {
    private static final String TAG = "JSON";

    private final List<JsonNode> objects = new ArrayList<>();
    private int state;
    private int next;

    public JsonReader(File file) throws IoxException {
        JsonNode root;
        try {
            root = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(file);
        } catch (JsonProcessingException exception) {
            JsonLocation at = exception.getLocation();
            throw new IoxException(file + ": malformed JSON" + (at == null ? "" : " at line " + at.getLineNr()
                    + ", column " + at.getColumnNr()) + ": " + exception.getOriginalMessage(), exception);
        } catch (IOException exception) {
            throw new IoxException("Cannot read JSON file " + file + ": " + exception.getMessage(), exception);
        }
        if (root != null && root.isArray()) {
            root.forEach(objects::add);
        } else {
            objects.add(root);
        }
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == null || !objects.get(i).isObject()) {
                throw new IoxException(file + ": " + (root != null && root.isArray() ? "element " + (i + 1)
                        + " of the array" : "the document") + " is not a JSON object");
            }
        }
    }

    @Override
    public IoxEvent read() throws IoxException {
        switch (state) {
            case 0:
                state = 1;
                return new StartTransferEvent();
            case 1:
                state = 2;
                // All objects share the fixed tag JSON and the single basket b1, and their oids
                // are their positions counted from 1.
                return new StartBasketEvent(TAG, "b1");
            case 2:
                if (next < objects.size()) {
                    next++;
                    return new ObjectEvent(object(objects.get(next - 1), Integer.toString(next)));
                }
                state = 3;
                return new EndBasketEvent();
            case 3:
                state = 4;
                return new EndTransferEvent();
            default:
                return null;
        }
    }

    private static IomObject object(JsonNode node, String oid) {
        IomObject object = new Iom_jObject(TAG, oid);
        for (Map.Entry<String, JsonNode> member : node.properties()) {
            String name = member.getKey();
            JsonNode value = member.getValue();
            if (value.isObject()) {
                object.addattrobj(name, object(value, null));
            } else if (value.isArray() && !value.isEmpty() && allObjects(value)) {
                for (JsonNode element : value) {
                    object.addattrobj(name, object(element, null));
                }
            } else if (value.isContainerNode()) {
                object.setattrvalue(name, value.toString());
            } else if (!value.isNull()) {
                object.setattrvalue(name, value.asText());
            }
        }
        return object;
    }

    private static boolean allObjects(JsonNode array) {
        for (JsonNode element : array) {
            if (!element.isObject()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty because the constructor parses the whole file at once and keeps no stream open.
     */
    @Override
    public void close() throws IoxException {
    }
}
