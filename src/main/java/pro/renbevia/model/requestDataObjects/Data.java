package pro.renbevia.model.requestDataObjects;

import pro.renbevia.model.requestDataObjects.dataObjects.ConnectionParams;
import pro.renbevia.model.requestDataObjects.dataObjects.LabelParams;
import pro.renbevia.model.requestDataObjects.dataObjects.PrintParams;
import pro.renbevia.model.requestDataObjects.dataObjects.Sizes;

/**
 * The data block of a device or label request; each part reads null when the page sent none.
 */
public class Data {
    public ConnectionParams connectionParams;
    public LabelParams labelParams;
    public PrintParams printParams;
    public Sizes sizes;
}
