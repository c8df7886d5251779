/*
 * One file entry inside a gist request, holding its name and text; setters return this for
 * chaining.
 */
package com.obdaro.android.mln.debug;

public class GistFile {
    private String content;
    private String filename;

    public String getContent() {
        return content;
    }

    public GistFile setContent(String content) {
        this.content = content;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public GistFile setFilename(String filename) {
        this.filename = filename;
        return this;
    }
}
