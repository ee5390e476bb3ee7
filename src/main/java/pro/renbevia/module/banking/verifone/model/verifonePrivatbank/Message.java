/*
 * Public-field holder for one message step, with its parameters and error state.
 */
package pro.renbevia.module.banking.verifone.model.verifonePrivatbank;

public class Message {
    public int step;
    public String method;
    public Params params;
    public boolean error;
    public String errorDescription;
}
