/*
 * Plain status record: public mutable fields of fixed-width integer types with no methods,
 * constructors or checks, so any code may read or write each value directly.
 */
package pro.renbevia.module.fiscal.miniFP.model;

public class GetStatusCommandResult {
	public int ID_SAM;
	public byte PERS_STATE;
	public byte PM_NUM;
	public byte MAX_REG_PM;
	
    public short BLOCK_DATE;
    public short BLOCK_TIME;
 
    
	public int ID_DEV;
    
    public int LAST_CHECK_NUM;
    
    public int REC_NUM;
    public short GOODS_REC_USED;
    public short GOODS_REC_MAX;
    
    public int TH_SHIFT_NUM;
    
    public short STARTDATE;
    public short STARTTIME;
    public int CHECK_NUM;
    public byte STATUS1;
    public short SHIFTNUM;
    public byte STATUS2;
    public int PACK_ALL;
    public int PACK_SENT;

}
