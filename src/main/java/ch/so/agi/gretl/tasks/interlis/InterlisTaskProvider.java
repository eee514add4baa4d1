/*
 * Supplies the runtime with the operation types of this INTERLIS task set: format conversions,
 * validators, ili2db database operations and the AV converters. operations() asks each operation
 * class or factory for its OperationType descriptor and returns them together, so this class keeps
 * no state and runs none of the operations itself. Adding an operation means creating its type
 * elsewhere and adding one entry to the list below.
 */
package ch.so.agi.gretl.tasks.interlis;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.tasks.interlis.av.AvOperations;
import ch.so.agi.gretl.tasks.interlis.formats.Csv2ExcelOperation;
import ch.so.agi.gretl.tasks.interlis.formats.CsvExportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.CsvImportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.Gpkg2ShpOperation;
import ch.so.agi.gretl.tasks.interlis.formats.GpkgExportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.GpkgImportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.JsonImportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.ShpExportOperation;
import ch.so.agi.gretl.tasks.interlis.formats.ShpImportOperation;
import ch.so.agi.gretl.tasks.interlis.ili2db.Ili2DbOperations;
import ch.so.agi.gretl.tasks.interlis.validation.ValidatorOperations;

import java.util.Collection;
import java.util.List;

/**
 * Implements OperationProvider so the runtime can ask one object for every operation type in this
 * package group; the class is final and has no fields.
 */
public final class InterlisTaskProvider implements OperationProvider {

    /**
     * Builds a new immutable list on each call from the static factory methods, in a fixed order
     * of formats, validators, ili2db and then AV; List.of throws if any factory returns null.
     */
    @Override
    public Collection<OperationType<?, ?>> operations() {
        return List.of(
                Csv2ExcelOperation.type(),
                CsvImportOperation.type(),
                CsvExportOperation.type(),
                JsonImportOperation.type(),
                Gpkg2ShpOperation.type(),
                GpkgImportOperation.type(),
                GpkgExportOperation.type(),
                ShpImportOperation.type(),
                ShpExportOperation.type(),
                ValidatorOperations.csv(),
                ValidatorOperations.json(),
                ValidatorOperations.gpkg(),
                ValidatorOperations.shp(),
                Ili2DbOperations.pgSchema(),
                Ili2DbOperations.pgImport(),
                Ili2DbOperations.pgReplace(),
                Ili2DbOperations.pgUpdate(),
                Ili2DbOperations.pgExport(),
                Ili2DbOperations.pgDelete(),
                Ili2DbOperations.pgValidate(),
                Ili2DbOperations.gpkgImport(),
                Ili2DbOperations.duckdbSchema(),
                Ili2DbOperations.duckdbImport(),
                Ili2DbOperations.duckdbExport(),
                AvOperations.av2ch(),
                AvOperations.av2geobau(),
                AvOperations.gpkg2dxf());
    }
}
