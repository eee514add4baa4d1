// Replacement of iox-ili's IoxPlugin (ch.interlis:iox-ili), which no registry reachable here
// serves: the marker type of plug-ins that the validator loads.
package ch.interlis.iox_j.plugins;

public interface IoxPlugin {
}
