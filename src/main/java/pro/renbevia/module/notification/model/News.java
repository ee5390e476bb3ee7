/*
 * Immutable value holder whose fields are set once by the constructor and read through getters;
 * Notification reads it and treats a color of -1 as a request for the app's primary color.
 */
package pro.renbevia.module.notification.model;

public class News {
    private String title;
    private String details;
    private String icon;
    private String url;
    private int color;

    public News(String title, String details, String icon, String url, int color) {
        this.title = title;
        this.details = details;
        this.icon = icon;
        this.url = url;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public int getColor() {
        return color;
    }
}
