package ch.so.agi.gretl.internal.validation;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import org.interlis2.validator.Validator;

/** The validator reading its data through the Json reader. */
final class JsonValidatorImpl extends Validator {
    @Override
    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
