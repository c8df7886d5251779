/*
 * Builds the HTML for one article. It appends a script to the downloaded template that defines
 * appSettings and then calls loadArticle with the article's raw JSON. The settings come from the
 * app theme, the saved font size index, the session's debug flag and the app's id and name.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

/**
 * The HTML page that articles are shown in. The page is the downloaded template followed by a
 * script that hands it the app settings and the article's JSON (its loadArticle function).
 */
public class ArticleTemplate {
    /**
     * Returned as the page's base URL for every subcategory.
     */
    private final String templateUrl;
    private final String html;

    public ArticleTemplate(final String templateUrl, final String html) {
        this.templateUrl = templateUrl;
        this.html = html;
    }

    public String getTemplateBaseUrlForSubcategory(final Subcategory subcategory) {
        return templateUrl;
    }

    public String getDisplayableContent(final Subcategory subcategory, final Article article, final Context context) {
        final AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        // The theme colour is written as six hex digits with its alpha masked off. For example,
        // 0xFF3366CC gives #3366CC.
        final ArticleTemplateAppSettings settings = new ArticleTemplateAppSettings(
                String.format("#%06X", 0xFFFFFF & tinter.getColor()),
                tinter.isInverted(),
                Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(context)),
                true,
                MLNSession.getExistingInstance(context).inDebugMode(),
                MobileLocalNews.getAppId(),
                context.getString(R.string.app_name),
                "v4.27.0.7");
        // Each "</" in the JSON becomes "<\/", so text such as "</script>" inside the article
        // cannot end the script tag early.
        return html
                + "\n<script>var appSettings = " + RxDataUtils.gson().toJson(settings) + ";\n"
                + "loadArticle(" + article.getRawJson().replace("</", "<\\/") + ");</script>";
    }
}
