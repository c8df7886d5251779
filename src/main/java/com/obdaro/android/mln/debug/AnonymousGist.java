/*
 * Request body for creating a gist, with setters that return this so a caller can build it in one
 * expression; Gson serializes the fields directly.
 */
package com.obdaro.android.mln.debug;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AnonymousGist {
    /**
     * "public" is a Java keyword, so the field takes another name and the annotation restores the
     * JSON key.
     */
    @SerializedName("public")
    private boolean isPublic;
    private String description;
    private Map<String, GistFile> files;

    public boolean isPublic() {
        return isPublic;
    }

    public AnonymousGist setPublic(boolean aPublic) {
        isPublic = aPublic;
        return this;
    }

    public Map<String, GistFile> getFiles() {

        return files;
    }

    public AnonymousGist setFiles(Map<String, GistFile> files) {
        this.files = files;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AnonymousGist setDescription(String description) {
        this.description = description;
        return this;
    }
}
