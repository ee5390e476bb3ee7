/*
 * Pairs a Data object with the PrintData that goes with it.
 */
package pro.renbevia.module.label.tspl.model;

import pro.renbevia.model.requestDataObjects.Data;

public class Request {

    public Data data;
    public PrintData printData;

}
