package ch.so.agi.gretl.internal.validation;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import org.interlis2.validator.Validator;

/** The validator reading its data through the Gpkg reader. */
final class GpkgValidatorImpl extends Validator {
    @Override
    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
