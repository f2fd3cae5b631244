/*
 * Binds a Playlist to a RecyclerView through the platform's two-line list row, one row per track
 * index. Each row's holder passes taps and context-menu creation to the listeners given at
 * construction, using the row's adapter position as the track index. The playlist can be swapped
 * at any time, which rebinds all rows, and a null playlist shows no rows.
 */
package com.DORVOTO.kompakdev;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, bold and highlighted on the current track, over its description.
 * A tap plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
   public interface PlaylistAdapterClickListener
   {
      void onItemClick(int trackIndex);
   }

   public interface PlaylistContextMenuListener
   {
      void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
   }

   private final Context context;
   private final PlaylistAdapterClickListener clickListener;
   private final PlaylistContextMenuListener contextMenuListener;
   /**
    * Package-private and not final: setPlaylist replaces it, and other code in the package reads
    * it directly.
    */
   Playlist playlist;

   public PlaylistAdapter(Context context, PlaylistAdapterClickListener clickListener,
                          PlaylistContextMenuListener contextMenuListener, Playlist playlist)
   {
      this.context = context;
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      // Every row is rebound, since the new playlist may differ in size, items and current track.
      notifyDataSetChanged();
   }

   @Override
   public int getItemCount()
   {
      // A null playlist gives zero rows, so no row is bound against it.
      return (playlist != null) ? playlist.size() : 0;
   }

   @Override
   public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // attachToRoot is false because RecyclerView adds the row itself; the parent is passed only
      // so the row's layout params come from it.
      return new TrackViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
   }

   @Override
   public void onBindViewHolder(TrackViewHolder holder, int position)
   {
      AudioItem item = playlist.getItem(position);
      boolean current = playlist.isCurrentIndex(position);
      holder.title.setText(item.title);
      // The typeface and the background are set in both cases because holders are reused, so a row
      // that was once current would otherwise stay bold and highlighted.
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.description.setText(item.description);
      holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track_background) : Color.TRANSPARENT);
   }

   final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      final TextView title;
      final TextView description;

      TrackViewHolder(View itemView)
      {
         super(itemView);
         // text1 and text2 are the title and description views of simple_list_item_2.
         title = (TextView)itemView.findViewById(android.R.id.text1);
         description = (TextView)itemView.findViewById(android.R.id.text2);
         itemView.setOnClickListener(this);
         itemView.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view)
      {
         if (clickListener != null)
         {
            // The index is the row's current adapter position, not the position it was bound with,
            // so it stays right after items move.
            clickListener.onItemClick(getAdapterPosition());
         }
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
         if (contextMenuListener != null)
         {
            // The listener adds the menu's items; with no listener the menu gets none.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
         }
      }
   }
}
