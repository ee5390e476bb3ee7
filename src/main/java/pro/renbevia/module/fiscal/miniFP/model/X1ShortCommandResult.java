/*
 * Plain record of eight public long values, with no methods or checks.
 */
package pro.renbevia.module.fiscal.miniFP.model;

public class X1ShortCommandResult {
	public long cash;
	public long card;
	public long user1;
	public long user2;
	public long user3;
	public long user4;
	public long user5;
	public long check;
}
