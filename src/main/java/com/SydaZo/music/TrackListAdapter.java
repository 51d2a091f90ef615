/*
 * Adapts a Playlist to a RecyclerView. The row count and contents come from the playlist field,
 * and clicks and context menu requests go to the two listeners with the row's adapter position.
 * setPlaylist redraws every row. A row's highlight is decided by playlist.isCurrentIndex only when
 * the row is bound, so a change of current track shows only once the affected rows are rebound.
 */
package com.SydaZo.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, with its title and description; the current track's row is
 * highlighted. A tap selects the track, a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int currentTrackColor;
	/**
	 * Package-visible and may be null, in which case the list shows no rows.
	 */
	Playlist playlist;

	public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		// The highlight colour is resolved once, here.
		currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.track_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		// Relies on position lying within the playlist, which holds while the list changes only
		// together with a notify call. Otherwise getItem returns null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Both branches set the background because a recycled holder may still carry the highlight
		// of another row.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentTrackColor : Color.TRANSPARENT);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.track_item_title);
			description = (TextView) view.findViewById(R.id.track_item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
			// and the listener receives it unchanged.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
