/*
 * Shows live events in a ListView, one row per EventData, with row controls that depend on each
 * event's life status. The host activity supplies an image loader and start/end handlers through
 * Callbacks, bound in onAttach and cleared in onDetach. setEvents creates the adapter on its first
 * call and afterwards swaps the list in place. onCreateView reattaches an existing adapter
 * whenever the view is rebuilt. Row buttons either call back into the activity or open a system
 * share chooser carrying a URL.
 */
package com.privaria.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.EventData;

import java.util.List;

public class EventsListFragment extends Fragment {
  private static final String TAG = EventsListFragment.class.getName();
  /**
   * Request code passed with the share chooser; no result handling for it appears in this
   * fragment.
   */
  private static final int SHARE_URL = 1001;

  public enum ListMode {
    ACTIVE,
    UPCOMING,
    COMPLETED
  }

  private ListView mListView;
  private LiveEventAdapter mListViewAdapter;
  private TextView mEmptyView;

  /**
   * Host activity as Callbacks, set in onAttach and null after onDetach; row click handlers read
   * it at click time, not at bind time.
   */
  private Callbacks mCallbacks;
  /**
   * Taken once from the host in onAttach and passed to every row thumbnail when the row is bound.
   */
  private ImageLoader mImageLoader;

  public interface Callbacks {
    public ImageLoader onGetImageLoader();
    public void onEndEvent(EventData event);
    public void onStartEvent(EventData event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View rootView = inflater.inflate(R.layout.list_fragment, container, false);
    mListView = (ListView) rootView.findViewById(R.id.list_view);
    mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);
    // The ListView shows this TextView whenever the adapter count is zero, and also while no
    // adapter is set yet.
    mListView.setEmptyView(mEmptyView);
    // The adapter outlives the view, so after a view rebuild the kept adapter is bound again
    // instead of leaving the list blank.
    if (mListViewAdapter != null) {
      mListView.setAdapter(mListViewAdapter);
    }

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }

  /**
   * Events passed while the fragment is not added are dropped, not queued. The list is held by
   * reference, so later changes to it show on the next refresh.
   */
  public void setEvents(List<EventData> events) {
    if (isAdded()) {
      if (mListViewAdapter == null) {
        mListViewAdapter = new LiveEventAdapter(events);
        mListView.setAdapter(mListViewAdapter);
      } else {
        Log.v(TAG, "set events");
        // Reuses the existing adapter, whose setEvents notifies the ListView to redraw.
        mListViewAdapter.setEvents(events);
      }
    }
  }

  /**
   * Works only after onCreateView has run, because mEmptyView is null before that.
   */
  public void setEmptyViewText(int resId) {
    mEmptyView.setText(resId);
  }

  /**
   * Needs the fragment view to exist; the avatar only gets a default drawable and no image URL is
   * set.
   */
  public void setProfile(String name) {
    TextView nameText = (TextView) getView().findViewById(R.id.display_name);
    nameText.setText(name);

    NetworkImageView avatar = (NetworkImageView) getView().findViewById(R.id.avatar);
    avatar.setDefaultImageResId(R.drawable.youtube);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Fails at attach time, so later calls through mCallbacks cannot hit a bad cast.
    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException("Activity must implement callbacks.");
    }

    mCallbacks = (Callbacks) activity;
    mImageLoader = mCallbacks.onGetImageLoader();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
    mImageLoader = null;
  }

  private void shareUrl(String shareUrl) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
    intent.setType("text/plain");
    // Wraps the send intent in a chooser titled by the share_to string.
    startActivityForResult(Intent.createChooser(intent, getString(R.string.share_to)), SHARE_URL);
  }

  /**
   * Inner class, so rows use the fragment's mCallbacks, mImageLoader and shareUrl directly.
   */
  private class LiveEventAdapter extends BaseAdapter {
    private List<EventData> mEvents;

    private LiveEventAdapter(List<EventData> events) {
      mEvents = events;
    }

    @Override
    public int getCount() {
      // A null list counts as empty, which lets the empty view show.
      return mEvents != null ? mEvents.size() : 0;
    }

    public void setEvents(List<EventData> events) {
      mEvents = events;
      notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
      return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row id is the hash of the event id, so two different ids with equal hashes give the same
      // row id.
      return mEvents.get(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused as they are; every status branch below sets the visibility of
      // both the button layout and the status text, so no stale visibility carries over.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(
            R.layout.list_item, parent, false);
      }

      final EventData event = mEvents.get(position);

      NetworkImageView thumbnail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
      thumbnail.setImageUrl(event.getThumbUri(), mImageLoader);

      TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
      View buttonLayout = convertView.findViewById(R.id.livevideo_ctlbtn);
      Button liveEventCtlButton = (Button) convertView.findViewById(R.id.livevideo_ctl);
      Button liveEventUrlButton = (Button) convertView.findViewById(R.id.livevideo_url);
      TextView textViewStatus = (TextView) convertView.findViewById(R.id.livevideo_status);
      String lifeStatus = event.getLifeStatus();
      // "ready": both buttons visible; the control button starts the event and the URL button
      // shares the ingestion address.
      if (lifeStatus.equals("ready")) {
        buttonLayout.setVisibility(View.VISIBLE);
        textViewStatus.setVisibility(View.GONE);
        liveEventCtlButton.setText(R.string.start_live);
        liveEventUrlButton.setText(R.string.start_stream);
        // Captured at bind time, so a click shares the address the event had when this row was
        // drawn.
        final String url = event.getIngestionAddress();
        liveEventUrlButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.v(TAG, "streaming url is " + url);
            shareUrl(url);
          }
        });
        liveEventCtlButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mCallbacks.onStartEvent(event);
          }
        });
        textView1.setText(getString(R.string.livevideo_upcoming) + ": " + event.getTitle());
      } else if (lifeStatus.equals("live")) {
        buttonLayout.setVisibility(View.VISIBLE);
        textViewStatus.setVisibility((View.GONE));
        liveEventCtlButton.setText(R.string.stop_live);
        liveEventUrlButton.setText(R.string.share_watch_url);
        final String url = event.getWatchUri();
        liveEventUrlButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.v(TAG, "watch url is " + url);
            shareUrl(url);
          }
        });
        liveEventCtlButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mCallbacks.onEndEvent(event);
          }
        });
        textView1.setText(getString(R.string.livevideo_active) + ": " + event.getTitle());
      } else if(lifeStatus.equals("liveStarting")) {
        buttonLayout.setVisibility(View.GONE);
        textViewStatus.setVisibility(View.VISIBLE);
        textViewStatus.setText(R.string.live_video_starting);
        textView1.setText(getString(R.string.livevideo_upcoming) + ": " + event.getTitle());
      } else {
        buttonLayout.setVisibility(View.GONE);
        textViewStatus.setVisibility((View.VISIBLE));
        textViewStatus.setText(lifeStatus);
        textView1.setText(event.getTitle());
      }

      return convertView;
    }
  }
}
