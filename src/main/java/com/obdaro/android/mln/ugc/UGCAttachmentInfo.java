package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

/**
 * A file attached to a story: where its copy lies, what kind of media it is, its size and type.
 */
public class UGCAttachmentInfo {

    public enum Type {
        PHOTO,
        VIDEO
    }

    private final String fileLocation;
    private final Optional<String> mimeType;

    public UGCAttachmentInfo(final String fileLocation, final Type type, final long length,
                             final Optional<String> mimeType) {
        this.fileLocation = fileLocation;
        this.mimeType = mimeType;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public Optional<String> getMimeType() {
        return mimeType;
    }
}
