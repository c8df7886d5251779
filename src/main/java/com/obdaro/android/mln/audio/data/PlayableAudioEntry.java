/*
 * Holds one playable audio item with its image, author, title, category names and navigation URI,
 * and carries it between Android components as a Parcelable. The fields are final and are written
 * to and read from a Parcel in one fixed order. Equality depends only on the audio URL, image URL
 * and title.
 */
package com.obdaro.android.mln.audio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;

public class PlayableAudioEntry implements Parcelable {
    public final String audioUrl;
    public final String imageUrl;
    public final String author;
    public final String title;
    public final String categoryName;
    public final String subCatName;
    public final MlnUri locationUri;

    /**
     * Copies the parent category's name and the subcategory's own name out of subcat, so subcat
     * must have a parent.
     */
    public PlayableAudioEntry(String audioUrl, String imageUrl, String author, String title, @NonNull Subcategory subcat, @NonNull MlnUri navUri) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        Category category = subcat.getParent();
        this.categoryName = category.getName();
        this.subCatName = subcat.getName();
        this.locationUri = navUri;
    }

    /**
     * Takes names that are already flattened; CREATOR rebuilds entries through this constructor.
     */
    public PlayableAudioEntry(String audioUrl, String imageUrl, String author, String title, String categoryName, String subCatName, MlnUri locationUri) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        this.categoryName = categoryName;
        this.subCatName = subCatName;
        this.locationUri = locationUri;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other would put values into the wrong fields.
     */
    public static final Parcelable.Creator<PlayableAudioEntry> CREATOR = new Parcelable.Creator<PlayableAudioEntry>() {
        @Override
        public PlayableAudioEntry createFromParcel(Parcel parcel) {
            String audio = parcel.readString();
            String image = parcel.readString();
            String author = parcel.readString();
            String title = parcel.readString();
            String catName = parcel.readString();
            String subcatName = parcel.readString();
            // The URI travels as a Java-serialized object and is cast back, so the object written
            // must be an MlnUri.
            MlnUri locationUri = (MlnUri) parcel.readSerializable();
            return new PlayableAudioEntry(audio, image, author, title, catName, subcatName, locationUri);
        }

        @Override
        public PlayableAudioEntry[] newArray(int size) {
            return new PlayableAudioEntry[size];
        }
    };

    /**
     * Author, category names and location URI are ignored, so two entries with the same audio,
     * image and title are equal even when their locations differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = true;
        if (this != o) {
            if (!(o instanceof PlayableAudioEntry)) {
                same = false;
            } else {
                PlayableAudioEntry lhs = (PlayableAudioEntry) o;
                same = (audioUrl == null ? lhs.audioUrl == null : audioUrl.equals(lhs.audioUrl))
                        && (imageUrl == null ? lhs.imageUrl == null : imageUrl.equals(lhs.imageUrl))
                        && (title == null ? lhs.title == null : title.equals(lhs.title));
            }
        }
        return same;
    }

    /**
     * Combines the same three fields as equals using the usual 31 multiplier, with null counting
     * as 0, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        int result = audioUrl == null ? 0 : audioUrl.hashCode();
        result = 31 * result + (imageUrl == null ? 0 : imageUrl.hashCode());
        result = 31 * result + (title == null ? 0 : title.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(audioUrl);
        parcel.writeString(imageUrl);
        parcel.writeString(author);
        parcel.writeString(title);
        parcel.writeString(categoryName);
        parcel.writeString(subCatName);
        parcel.writeSerializable(locationUri);
    }
}
