/*
 * Interface with two no-argument void methods, run and disconnect, that each implementer must
 * provide.
 */
package pro.renbevia.module.weights;

public interface IWeight {

    void run();
    void disconnect();
}
