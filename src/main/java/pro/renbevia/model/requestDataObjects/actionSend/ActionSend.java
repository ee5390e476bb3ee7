/*
 * Holds a send action's format, type, text and title, plus one file or an array of files, each
 * given by name and URL.
 */
package pro.renbevia.model.requestDataObjects.actionSend;

public class ActionSend {
    public String format;
    public String type;
    public String text;
    public String title;
    public File file;
    public File[] files;

    public class File {
        public String fileName;
        public String fileUrl;
    }
}
