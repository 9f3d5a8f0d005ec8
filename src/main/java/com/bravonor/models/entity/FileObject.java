package com.bravonor.models.entity;

/**
 * A backup file: the text shown as its name (when it was made) and its full path.
 */
public class FileObject {

    private String created;
    private String path;

    public FileObject(String created, String path) {
        this.created = created;
        this.path = path;
    }

    public String getCreated() {
        return created;
    }

    public String getPath() {
        return path;
    }
}
