/*
 * A plain data object, copied into intents as Serializable and into preferences as JSON by Gson in
 * StorageUtil.
 */
package com.evtedor.arosiring.Entities;

import java.io.Serializable;

/**
 * A song from the server, or a downloaded one whose url and thumbnail are local paths.
 */
public class Song implements Serializable {

    /**
     * Also names the downloaded files through Utils.getDownloadedFile. Gson maps fields by name,
     * so renaming a field makes stored playlists load with it null.
     */
    private String id;
    private String name;
    private String artist;
    private String thumbnail;
    /**
     * Passed unchanged to MediaPlayer.setDataSource, so a remote url and a local file path both
     * play.
     */
    private String url;
    private String categoryName;

    public Song() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
