/*
 * Shows one streaming audio entry, read from the fragment arguments, and connects a
 * StreamingAudioView to a StreamingAudioPresenter built from the entry's audio URL. Clicks on the
 * view's control go to the presenter. The presenter then either asks this fragment to start a
 * one-entry playlist through AudioService or drives the media session interactor. The order of
 * lifecycle steps matters: the connection is made in onViewCreated, its token callback is set in
 * onStart and cleared in onStop together with presenter attach and detach, and the connection is
 * released in onDestroy.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.mlndata.content.SubcategoryType
import timber.log.Timber

class StreamingAudioFragment : SubcategoryBaseFragment(), StreamingAudioPresenter.View {

  private lateinit var presenter: StreamingAudioPresenter
  private lateinit var audioView: StreamingAudioView
  private lateinit var audioEntry: PlayableAudioEntry

  private var audioConnection: AudioService.Connection? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The arguments must hold the entry, as newInstance provides; without it, creation fails at
    // once.
    val audioEntry = arguments?.getParcelable<PlayableAudioEntry>(ARGS_AUDIO_ENTRY)
        ?: throw IllegalStateException("Unable to create streaming audio fragment without a playable entry")
    this.audioEntry = audioEntry
    // The presenter is built in onCreate, so it outlives view re-creation, and its URL stays fixed
    // for this fragment.
    presenter = StreamingAudioPresenter(audioEntry.audioUrl)
  }


  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater!!.inflate(R.layout.fragment_streaming_audio, container, false)
        .also {
          // A missing view or a view of the wrong type makes the cast return null, and either case
          // throws with the resource entry name.
          audioView = it.findViewById(R.id.streaming_audio_view) as? StreamingAudioView
              ?: throw IllegalStateException("Unable to find view with id ${it.resources.getResourceEntryName(R.id.streaming_audio_view)} and type ${StreamingAudioView::class.java.simpleName}")
        }
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    audioView.run {
      setStationImage(audioEntry.imageUrl)
      setTint(MobileLocalNews.getAppThemeTinter().color)
      onControlClickListener = { presenter.togglePlayPause() }
    }

    // An existing connection is reused when the view is re-created, so one connection serves the
    // whole fragment until onDestroy releases it.
    val connection = audioConnection ?: AudioService.Connection(activity)
    audioConnection = connection
  }

  override fun onStart() {
    super.onStart()
    presenter.attach(this)
    // Each token delivered while the fragment is started rebuilds the presenter's interactor;
    // tokens are ignored once the activity is gone.
    audioConnection?.onToken = { token ->
      activity?.let {
        updateInteractor(it, token)
      }
    }
  }

  override fun onStop() {
    super.onStop()
    // Once stopped, tokens no longer reach the presenter; detach then disconnects whatever
    // interactor it holds.
    audioConnection?.onToken = null
    presenter.detach()
  }

  override fun onDestroy() {
    super.onDestroy()
    val context = activity
    // Release needs a context, so with no activity the connection is left unreleased and only a
    // warning is logged.
    context?.let {
      audioConnection?.release(it)
    } ?: Timber.w("Leaked AudioService.Connection because onDestroy didn't have access to the context")

  }

  override fun setPlaying(isPlaying: Boolean) {
    audioView.setPlaying(isPlaying)
  }

  override fun startAudio() {
    val message = "Loading new playlist in startAudio for ${audioEntry.title} - ${audioEntry.audioUrl}"
    Timber.i(message)
    val context = activity ?: throw IllegalStateException("Unable to startAudio without being attached to the context")
    // The playlist holds only this entry and starts at index 0.
    val intent = AudioService.Control.newPlaylistIntent(context, listOf(audioEntry), 0)
    context.startService(intent)
  }

  override fun getSubcatType(): SubcategoryType {
    return SubcategoryType.AUDIO_STREAM
  }

  /**
   * A non-null token is wrapped in a new MediaSessionInteractor.Impl; a null token clears the
   * interactor, so togglePlayPause falls back to startAudio when nothing is playing.
   */
  fun updateInteractor(context: Context, token: MediaSessionCompat.Token?) {
    token?.let {
      val interactor = MediaSessionInteractor.Impl(context, it)
      presenter.setInteractor(interactor)
    } ?: run {
      presenter.setInteractor(null)
    }
  }
  
  companion object {
    private const val ARGS_AUDIO_ENTRY = "StreamingAudioFragment.ARGS_AUDIO_ENTRY"

    @JvmStatic
    fun newInstance(audioEntry: PlayableAudioEntry): StreamingAudioFragment {
      return StreamingAudioFragment().apply {
        arguments = Bundle().apply {
          putParcelable(ARGS_AUDIO_ENTRY, audioEntry)
        }
      }
    }
  }
}
