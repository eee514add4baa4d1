/*
 * Subclass of the interlis2 Validator whose reader factory opens the given file with the project's
 * ShapeReader.
 */
package ch.so.agi.gretl.internal.validation;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.so.agi.gretl.internal.shapefile.ShapeReader;
import org.interlis2.validator.Validator;

import java.io.File;

/** The validator reading its data through the ShapeReader. */
final class ShpValidatorImpl extends Validator {
    @Override
    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        // The value stored under the shp.encoding settings key is handed to the ShapeReader as is.
        return new ShapeReader(new File(file), settings.getValue("ch.interlis.ioxwkf.shp.encoding"));
    }
}
