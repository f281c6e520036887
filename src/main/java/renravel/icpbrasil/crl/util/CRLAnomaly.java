package renravel.icpbrasil.crl.util;

/** Stores any anomaly's id and values found in ICPBrasil's CRL validation
*
*
*/

public class CRLAnomaly {
    
    /**
     * One of the constants below, chosen by the caller.
     */
    protected int id;
    /**
     * Value that caused the anomaly, such as the version number or the nextUpdate date; null when
     * none applies.
     */
    protected Object reference;
    
    /// Constants relative ICPBrasil CRL verification errors
    public static final int VERSION_LESS2 = 0;
    public static final int OUTDATED = 1;
    
    /** Creates CRLAnomaly without related value
     */
    public CRLAnomaly(int id) {
        this.id = id;
        this.reference = null;
    }
    
    /** Creates CRLAnomaly with related value
     *
     *@param id identifier of the anomaly
     *@param reference value of the anomaly
    */
    public CRLAnomaly(int id, Object reference) {
        this.id = id;
        this.reference = reference;
    }
}
