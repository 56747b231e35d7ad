// Stand-in for the UniMag card reader SDK, which no registry serves: only what UniMagPlugin calls.
package IDTech.MSR.XMLManager;

/** The reader settings that an automatic configuration found. */
public class StructConfigParameters {
}
