package ch.so.agi.gretl.internal.ili2db;

/** Runs ili2db once per input, output or dataset of a request. */
public final class Ili2DbExecutionSupport {
    public void executeSchemaImport(Ili2DbRequest request, Ili2DbFlavor flavor) {
        throw new UnsupportedOperationException("not yet written");
    }

    public void executeImport(Ili2DbRequest request, Ili2DbFlavor flavor, int function) {
        throw new UnsupportedOperationException("not yet written");
    }

    public void executeExport(Ili2DbRequest request, Ili2DbFlavor flavor) {
        throw new UnsupportedOperationException("not yet written");
    }

    public void executeDatasetOperation(Ili2DbRequest request, Ili2DbFlavor flavor, int function) {
        throw new UnsupportedOperationException("not yet written");
    }
}
