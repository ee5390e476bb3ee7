/*
 * Fills pixelWidth, pixelHeight and numberFont from a font number through detectFont, which writes
 * the fields of this same object and returns it so the call can be chained straight after
 * construction.
 */
package pro.renbevia.module.label.tspl.model;

public class Font {

    public int pixelWidth;
    public int pixelHeight;
    public int numberFont;

    /**
     * Any number outside 1 to 8 matches no case and leaves all three fields as they were, so on a
     * new Font they stay 0. Example: detectFont(4) gives a width of 24 and a height of 32.
     */
    public Font detectFont(int numberFont) {
        switch (numberFont) {
            case 1:
                pixelWidth = 8;
                pixelHeight = 12;
                this.numberFont = 1;
                break;
            case 2:
                pixelWidth = 12;
                pixelHeight = 20;
                this.numberFont = 2;
                break;
            case 3:
                pixelWidth = 16;
                pixelHeight = 24;
                this.numberFont = 3;
                break;
            case 4:
                pixelWidth = 24;
                pixelHeight = 32;
                this.numberFont = 4;
                break;
            case 5:
                pixelWidth = 32;
                pixelHeight = 48;
                this.numberFont = 5;
                break;
            case 6:
                pixelWidth = 14;
                pixelHeight = 19;
                this.numberFont = 6;
                break;
            case 7:
                pixelWidth = 21;
                pixelHeight = 27;
                this.numberFont = 7;
                break;
            case 8:
                pixelWidth = 14;
                pixelHeight = 25;
                this.numberFont = 8;
                break;
        }
        return this;
    }

}
