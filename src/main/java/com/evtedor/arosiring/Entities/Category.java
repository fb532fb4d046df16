package com.evtedor.arosiring.Entities;

import java.io.Serializable;

/**
 * A song category. A server category's thumbnail is a path on the image host.
 */
public class Category implements Serializable {

    private String id;
    private String name;
    private String thumbnail;

    public Category() {
    }

    public Category(String name, String thumbnail) {
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
