/*
 * Shows a Playlist as a RecyclerView list with one TextView row per track, and bolds the
 * playlist's current index. A null playlist counts as an empty list. Each holder's click and
 * context-menu handlers are wired once, in onCreateViewHolder. They look up the holder's adapter
 * position only when the event fires, and hand that position to the screen's listeners.
 * setPlaylist swaps the source and redraws every row.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: a click on a row plays it, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		TrackViewHolder(View itemView) {
			super(itemView);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * This may be null. getItem and getItemCount treat null as an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound instead of notifying single changes.
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false leaves the row unattached, because RecyclerView adds it to the parent
		// itself.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time because a holder is reused for other rows.
				// During a removal it can be RecyclerView.NO_POSITION, and it is passed on as is.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// The root of the row layout must be a TextView, or this cast throws.
		TextView row = (TextView) holder.itemView;
		row.setText(item == null ? null : item.title);
		// playlist is not null-checked here. Rows are only bound when getItemCount is above zero,
		// which needs a non-null playlist.
		row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
