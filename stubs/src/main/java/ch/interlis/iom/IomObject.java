// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// an object with a tag, an oid and attributes that hold text values or structured objects.
package ch.interlis.iom;

public interface IomObject {
    String getobjecttag();

    String getobjectoid();

    /** The number of attributes that hold a value; getattrname gives them in the order they were first set. */
    int getattrcount();

    String getattrname(int index);

    int getattrvaluecount(String name);

    /** The text value of an attribute, or null when it holds none. */
    String getattrvalue(String name);

    void setattrvalue(String name, String value);

    /** The structured value at an index, or null. */
    IomObject getattrobj(String name, int index);

    /** Adds a new structured value with the given tag and returns it. */
    IomObject addattrobj(String name, String tag);

    void addattrobj(String name, IomObject value);
}
