/*
 * Plain data for a text ad, its title, content and image URL, set once through create and only
 * read afterwards. None of the values is checked, so any may be null.
 */
package com.obdaro.android.mln.ads.adagogo.creatives;

import java.io.Serializable;

public class TextAdCreative implements Serializable, Creative{

	private static final long serialVersionUID = -2820490353503601917L;

	private String title;

    private String content;

    private String imageUrl;

    public static TextAdCreative create(String title, String content, String img) {
    	TextAdCreative result = new TextAdCreative();
    	result.title = title;
    	result.content = content;
    	result.imageUrl = img;

    	return result;
    }

    private TextAdCreative() {}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}
    
    
}
