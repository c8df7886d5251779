/*
 * Maps navigation URIs and content objects to the Intents that open the matching screens, and
 * launches them. Overloads taking a Category, Subcategory or Article turn that object into an
 * MlnNavUri and pass it to the MlnUri overload, which gets the Intent from the target activity's
 * newIntent. forUri and forScreen each pick one screen, from the URI's filters or from a click
 * action's screen type. navStack builds the list of Intents from the home screen down to the
 * deepest filter, and launchIntents sends such a list as one PendingIntent so the screens open as
 * a single back stack. shareIntent records a share event on the existing session and wraps a
 * plain-text send in a chooser.
 */
package com.obdaro.android.mln.content.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnNavUri
import com.obdaro.mlndata.uri.MlnUri
import com.google.common.collect.ImmutableList
import timber.log.Timber

object MlnUriIntents {
    @JvmStatic
    fun forRoot(context: Context): Intent {
        return HomeScreenActivity.newIntent(context)
    }

    @JvmStatic
    fun forCategory(context: Context, category: Category): Intent {
        // Only the category id goes into the URI, so the category viewer receives a URI with just
        // the category filter set.
        return forCategory(context, MlnNavUri(category.id))
    }

    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent {
        return ViewCategoryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forSubcategory(context: Context, subcategory: Subcategory): Intent {
        val parent = subcategory.parent
        // The subcategory's parent supplies the category id, giving a two-level URI; subcategories
        // open in the same category viewer as categories.
        return forSubcategory(context, MlnNavUri(parent.id, subcategory.id))
    }

    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent {
        return ViewCategoryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forArticle(context: Context, subcategory: Subcategory, article: Article): Intent {
        val parent = subcategory.parent
        return forArticle(context, MlnNavUri(parent.id, subcategory.id, article.guid))
    }

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri): Intent {
        return ViewArticleStreamSetActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forGallery(context: Context, uri: MlnUri): Intent {
        return GalleryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri): Intent {
        return ImageViewerActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forVideoViewer(context: Context, uri: MlnUri): Intent {
        return FullscreenVideoViewerActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forVideoStream(context: Context, uri: MlnUri): Intent {
        return VideoStreamActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forUri(context: Context, uri: MlnUri?): Intent {
        // Checks run from the deepest filter to the shallowest, so a URI with category,
        // subcategory and article set opens the article viewer, while a URI with no filter set
        // falls back to the home screen just like a null one.
        return when {
            uri == null -> forRoot(context)
            uri.articleFilter != null -> forArticle(context, uri)
            uri.subcategoryFilter != null -> forSubcategory(context, uri)
            uri.categoryFilter != null -> forCategory(context, uri)
            else -> forRoot(context)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun navStack(context: Context, uri: MlnUri? = null): List<Intent> {
        // Declared var because test mode swaps in a new builder; otherwise the home screen intent
        // comes first and so sits at the bottom of the back stack.
        var b = ImmutableList.Builder<Intent>()
        b.add(forRoot(context))
        if (uri != null) {
            // Subcategory and category are exclusive here, so a subcategory URI adds one category
            // viewer entry, not two; for a URI with category, subcategory and article the stack is
            // home, category viewer, article viewer.
            if (uri.subcategoryFilter != null) {
                b.add(forSubcategory(context, uri))
            } else if (uri.categoryFilter != null) {
                b.add(forCategory(context, uri))
            }
            if (uri.articleFilter != null) {
                b.add(forArticle(context, uri))
            }
        } else if (BuildConfig.TEST_MODE) {
            // In test mode the stack starts at the tester login instead of the home screen
            b = ImmutableList.builder<Intent>()
            // The fresh builder drops the home screen intent added above, so the list holds only
            // the tester login.
            b.add(TesterLoginActivity.newIntent(context))
        }
        return b.build()
    }

    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        launchIntents(context, *intents.toTypedArray())
    }

    @JvmStatic
    fun launchIntents(context: Context, vararg intentList: Intent) {
        // getActivities makes the first intent the bottom of the new stack and shows the last one.
        // getId() with its default of 0 gives request code 0 for this first enum value (0 shl 20
        // plus 0), so every launch reuses that code; FLAG_ONE_SHOT lets the pending intent be sent
        // only once.
        val pendingIntent = PendingIntent.getActivities(context, NotificationIds.MLN_URI_INTENTS_TASK_STACK.getId(), intentList, PendingIntent.FLAG_ONE_SHOT)
        try {
            pendingIntent.send()
        } catch (ce: PendingIntent.CanceledException) {
            Timber.w(ce, "Failed to launch task stack with")
        }
    }

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share): Intent {
        val session = MLNSession.getExistingInstance(context)
        val link = shareable.link
        val name = shareable.title
        // The share event is recorded when the Intent is built, before the user picks a target or
        // cancels the chooser.
        session.recordEvent(session.eventFactory.createContentShareEvent(link))
        val body = context.getString(R.string.share_article_body, link, "KSTN")

        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        // The title is set both as the subject and as the title extra.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, name)
        emailIntent.putExtra(Intent.EXTRA_TITLE, name)
        return Intent.createChooser(emailIntent, context.resources.getString(R.string.share))
    }

    @JvmStatic
    fun forScreen(context: Context, screenType: ClickAction.ScreenType, contentUri: MlnUri): Intent {
        // The when is an expression over the enum with no else branch, so adding a ScreenType
        // value fails to compile until a branch is added here.
        return when (screenType) {
            ClickAction.ScreenType.IMAGE_VIEWER -> forImageViewer(context, contentUri)
            ClickAction.ScreenType.IMAGE_GALLERY -> forGallery(context, contentUri)
            ClickAction.ScreenType.VIDEO_VIEWER -> forVideoViewer(context, contentUri)
            ClickAction.ScreenType.VIDEO_GALLERY -> {
                forVideoStream(context, contentUri)
            }

            ClickAction.ScreenType.ARTICLE_VIEWER -> forArticle(context, contentUri)
            ClickAction.ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, contentUri)
        }
    }
}
