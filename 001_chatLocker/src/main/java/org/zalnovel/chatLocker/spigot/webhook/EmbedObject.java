/*
 * Builds one Discord embed through chained setters, each returning the same object, so a caller
 * can set title, description, color and author in a single expression before handing it to the
 * webhook.
 */
package org.zalnovel.chatLocker.spigot.webhook;

import com.google.gson.annotations.SerializedName;

/**
 * One Discord embed. Gson writes its fields as Discord's embed JSON and leaves out the null ones.
 */
public class EmbedObject {

    private String title;
    private String description;
    /**
     * Integer rather than int, so a color that was never set stays null and is left out.
     */
    private Integer color;
    private Author author;

    public EmbedObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public EmbedObject setDescription(String description) {
        this.description = description;
        return this;
    }

    public EmbedObject setColor(int color) {
        this.color = color;
        return this;
    }

    public EmbedObject setAuthor(String name, String url, String iconUrl) {
        this.author = new Author(name, url, iconUrl);
        return this;
    }

    /**
     * iconUrl goes out as icon_url, and a null url or iconUrl is dropped from the author object.
     */
    private record Author(String name, String url, @SerializedName("icon_url") String iconUrl) {
    }
}
