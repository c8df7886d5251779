package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

public class UGCSubmission {

    private final Optional<UGCAttachmentInfo> attachmentInfo;
    private final String title;
    private final String email;
    private final String story;
    private final String name;

    /**
     * @param title The title for the submission
     * @param email The contact email for the user
     * @param story The main story being submitted
     * @param name The name of the user performing the submission
     * @param attachment The file that was attached to the submission
     */
    public UGCSubmission(final String title, final String email,
                         final String story, final String name, final UGCAttachmentInfo attachment) {
        this.name = name;
        this.attachmentInfo = Optional.fromNullable(attachment);
        this.title = title;
        this.email = email;
        this.story = story;
    }

    public Optional<UGCAttachmentInfo> getAttachmentInfo() {
        return attachmentInfo;
    }

    public String getTitle() {
        return title;
    }

    public String getEmail() {
        return email;
    }

    public String getStory() {
        return story;
    }

    public String getName() {
        return name;
    }
}
