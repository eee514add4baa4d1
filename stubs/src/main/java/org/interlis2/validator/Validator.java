// Stand-in for ilivalidator (org.interlis2:ilivalidator), which no registry reachable here serves.
package org.interlis2.validator;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;

public class Validator {
    public static final String SETTING_MULTIPLICITY_VALIDATION = "org.interlis2.validator.multiplicity";

    public boolean validate(String[] dataFiles, Settings settings) {
        throw new UnsupportedOperationException("not yet written");
    }

    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
