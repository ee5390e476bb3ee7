/*
 * Plain result record with two string fields and an int check number.
 */
package pro.renbevia.module.fiscal.miniFP.model;

public class MiniFPResult {
	public String errorCode;
	public String status;
	public int checkNumb;
}
