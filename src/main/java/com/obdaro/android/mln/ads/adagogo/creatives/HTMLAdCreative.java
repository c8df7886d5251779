/*
 * Holds an HTML ad template plus optional head and body fragments and renders them into one page
 * by replacing two marker comments. The page is composed on the first render and cached
 * afterwards, which holds because the fields are set only by create.
 */
package com.obdaro.android.mln.ads.adagogo.creatives;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

public class HTMLAdCreative implements Serializable, Creative {
    private static final long serialVersionUID = -7856129366988743712L;
    private static final String HTML_HEAD_REPLACE_TOKEN = "<!--MLN_AD-HEAD-->";
    private static final String HTML_BODY_REPLACE_TOKEN = "<!--MLN_AD-BODY-->";

    private String mHtmlTemplate;
    private Optional<String> mHtmlHeadValue;
    private Optional<String> mHtmlBodyValue;
    private Optional<String> mHtmlComposedValue = Optional.absent();


    public static HTMLAdCreative create(String html, String head, String body) {
        // A null or empty template is rejected with IllegalArgumentException; head and body may be
        // null, which leaves their markers untouched in the output.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(html));

        HTMLAdCreative result = new HTMLAdCreative();
        result.mHtmlTemplate = html;
        result.mHtmlHeadValue = Optional.fromNullable(head);
        result.mHtmlBodyValue = Optional.fromNullable(body);

        return result;
    }

    private HTMLAdCreative() {
    }

    public String getRenderedValue() {
        if(!mHtmlComposedValue.isPresent()) {
            String composedValue = mHtmlTemplate;
            if(mHtmlHeadValue.isPresent()) {
                // String.replace swaps every occurrence, so a template holding the head marker
                // twice, for example, gets the head fragment in both places.
                composedValue = composedValue.replace(HTML_HEAD_REPLACE_TOKEN, mHtmlHeadValue.get());
            }
            if(mHtmlBodyValue.isPresent()) {
                composedValue = composedValue.replace(HTML_BODY_REPLACE_TOKEN, mHtmlBodyValue.get());
            }
            mHtmlComposedValue = Optional.of(composedValue);
        }
        return mHtmlComposedValue.get();
    }
}
