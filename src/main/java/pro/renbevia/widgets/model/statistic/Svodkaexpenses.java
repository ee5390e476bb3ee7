/*
 * Empty class with no fields or methods; instances carry no data.
 */
package pro.renbevia.widgets.model.statistic;

public class Svodkaexpenses {

}
