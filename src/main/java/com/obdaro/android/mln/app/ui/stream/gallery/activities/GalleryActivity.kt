/*
 * Shows the image gallery for one subcategory, chosen by the MlnUri that newIntent puts into the
 * launch intent. onCreate builds the white-tinted toolbar and resolves the subcategory by running
 * the uri's filters over the retriever's categories. It then adds a GalleryStreamFragment for that
 * uri and prepares ads. The menu callbacks and the category and subcategory getters rely on the
 * fragment and subcategory set in onCreate.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * An activity able to display all images of a particular category
 */
class GalleryActivity : AudioEnabledActivity() {
	private var subcategory: Subcategory? = null
	/**
	 * Assigned in onCreate; the menu callbacks read it, so they must run after onCreate has set
	 * it.
	 */
	private lateinit var galleryFragment: GalleryStreamFragment


	override fun getAudioFrameId() = R.id.audio_dash_frame

	override fun getSlotConfigurationForContext(adConfiguration: AdConfiguration)
			= adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER)

	/**
	 * Category values come from the subcategory's parent, so they stay null until onCreate finds a
	 * matching subcategory.
	 */
	override fun getCategoryName() = subcategory?.parent?.name

	override fun getSubcategoryName() = subcategory?.name

	override fun getCategoryId() = subcategory?.parent?.id

	override fun getSubcategoryId() = this.subcategory?.id

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// The share item's visibility is asked of the fragment each time the menu is prepared; the
		// null-check covers a menu without a share item.
		menu.findItem(R.id.share)?.isVisible = this.galleryFragment.showShare()
		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Returning true lets the inflated menu be shown, with its icons tinted white after inflation.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean =
		true.also {
			menuInflater.inflate(R.menu.image_gallery_menu, menu)
			AppThemeTinter.colorizeMenu(menu, Color.WHITE)
		}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Home and share are handled here and still reach the super call below; any other item
		// goes straight to super.
		when (item.itemId) {
			android.R.id.home -> finish()
			R.id.share -> galleryFragment.launchShareNavigation()
			else -> return super.onOptionsItemSelected(item)
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		//check to see we should even show
		if (isFinishing || isExpiring) return

		setContentView(R.layout.activity_gallery)

		//find our toolbar
		val toolbarView = findViewById<ViewStub>(R.id.toolbar_stub)
		// The stub must be inflated first, or the toolbar id cannot be found.
		toolbarView.inflate()
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		val titleView = toolbar.findViewById<View>(R.id._title) as? TextView
				?: throw IllegalStateException("Unable to find view with id ${toolbar.resources.getResourceEntryName(R.id._title)} and type ${TextView::class.java.simpleName}")
		// The toolbar's own title is blanked so only the custom title view shows the text.
		toolbar.title = ""
		titleView.text = getString(R.string.photo_category_title)

		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		AppThemeTinter.colorizeToolbar(
			toolbar = toolbar,
			backgroundDrawable = null,
			textColor = Color.WHITE,
			iconColor = Color.WHITE,
			activity = this
		)

		// Expects the uri stored by newIntent under EXTRA_TARGET_URI.
		val mlnUri = intent.extras?.getSerializable(EXTRA_TARGET_URI) as MlnUri

		galleryFragment = GalleryStreamFragment.newInstance(mlnUri)
		// The first category the category filter accepts is kept, then the first of its
		// subcategories the subcategory filter accepts. If either filter is null or nothing
		// matches, subcategory stays null.
		mlnUri.categoryFilter?.also { categoryFilter ->
			val content = MobileLocalNews.getContentRetriever().categories
			content.firstOrNull { categoryFilter.call(it) == true }?.also { category ->
				mlnUri.subcategoryFilter?.also { subcategoryFilter ->
					subcategory = category.subcategories.firstOrNull {
						subcategoryFilter.call(it) == true
					}
				}
			}
		}
		if (subcategory == null) finish()

		supportFragmentManager.beginTransaction().add(R.id.gallery_stream_fragment, galleryFragment).commit()


		// Ads are prepared only when not already prepared.
		if (!areAdsPrepared()) preparedForAds()
	}
	companion object {
		private val TAG = GalleryActivity::class.java.simpleName
		/**
		 * The key is prefixed with the class's simple name, giving
		 * "GalleryActivity.EXTRA_TARGET_URI".
		 */
		private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

		@JvmStatic
		fun newIntent(context: Context, uri: MlnUri): Intent =
				Intent(context, GalleryActivity::class.java)
						.putExtra(EXTRA_TARGET_URI, uri)
	}

}
