/*
 * Declares content that has an id and share data, where Share is a serializable title and link
 * pair exposed both as public final fields and through getters.
 */
package com.obdaro.mlndata.content.impl;

import java.io.Serializable;

/**
 * Something the user can share: a title and a link.
 */
public interface Shareable {

    String getId();

    Share getShareData();

    class Share implements Serializable {
        public final String title;
        public final String link;

        public Share(final String title, final String link) {
            this.title = title;
            this.link = link;
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }
}
