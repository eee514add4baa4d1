// Replacement of iox-ili's InterlisFunction (ch.interlis:iox-ili), which no registry reachable
// here serves: a plug-in that implements one INTERLIS function.
package ch.interlis.iox_j.validator;

import ch.interlis.iox_j.plugins.IoxPlugin;

public interface InterlisFunction extends IoxPlugin {
    String getQualifiedIliName();
}
