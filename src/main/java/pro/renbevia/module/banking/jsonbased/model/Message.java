/*
 * Envelope of one terminal request or reply, serialized to and from JSON by Gson.
 */
package pro.renbevia.module.banking.jsonbased.model;

public class Message{

   	public String method;
   	public int step;
   	public Params params;
   	public Boolean error;
   	public String errorDescription;

}
