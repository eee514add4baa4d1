// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// the plain in-memory object.
package ch.interlis.iom_j;

import ch.interlis.iom.IomObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Iom_jObject implements IomObject {
    private final String tag;
    private final String oid;
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, List<IomObject>> objects = new LinkedHashMap<>();
    private final List<String> names = new ArrayList<>();

    public Iom_jObject(String tag, String oid) {
        this.tag = tag;
        this.oid = oid;
    }

    @Override
    public String getobjecttag() {
        return tag;
    }

    @Override
    public String getobjectoid() {
        return oid;
    }

    @Override
    public int getattrcount() {
        return names.size();
    }

    @Override
    public String getattrname(int index) {
        return names.get(index);
    }

    @Override
    public int getattrvaluecount(String name) {
        if (texts.containsKey(name)) {
            return 1;
        }
        List<IomObject> values = objects.get(name);
        return values == null ? 0 : values.size();
    }

    @Override
    public String getattrvalue(String name) {
        return texts.get(name);
    }

    @Override
    public void setattrvalue(String name, String value) {
        // Text and structured values under one name replace each other: setting text drops its
        // objects, and addattrobj drops its text.
        objects.remove(name);
        if (value == null) {
            texts.remove(name);
            names.remove(name);
            return;
        }
        if (!names.contains(name)) {
            names.add(name);
        }
        texts.put(name, value);
    }

    @Override
    public IomObject getattrobj(String name, int index) {
        List<IomObject> values = objects.get(name);
        return values == null || index >= values.size() ? null : values.get(index);
    }

    @Override
    public IomObject addattrobj(String name, String tag) {
        IomObject value = new Iom_jObject(tag, null);
        addattrobj(name, value);
        return value;
    }

    @Override
    public void addattrobj(String name, IomObject value) {
        texts.remove(name);
        if (!names.contains(name)) {
            names.add(name);
        }
        objects.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    @Override
    public String toString() {
        return tag + "(" + oid + ")" + texts + objects;
    }
}
