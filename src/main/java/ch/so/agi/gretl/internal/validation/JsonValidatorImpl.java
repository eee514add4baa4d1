/*
 * Subclass of the interlis2 Validator whose reader factory opens the given file with a JsonReader.
 */
package ch.so.agi.gretl.internal.validation;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iom_j.json.JsonReader;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import org.interlis2.validator.Validator;

import java.io.File;

/** The validator reading its data through the JsonReader. */
final class JsonValidatorImpl extends Validator {
    @Override
    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        // The settings are not passed on; the reader gets only the file.
        return new JsonReader(new File(file));
    }
}
