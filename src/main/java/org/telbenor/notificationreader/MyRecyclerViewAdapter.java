/*
 * Shows one row per position of three parallel lists: the icon, the app name and the speech option
 * label. Clicks and long clicks on the row container go to the callback with the holder's adapter
 * position. getItemCount uses names, so speechOptions and icons must be at least as long.
 */
package org.telbenor.notificationreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the apps list: icon, app name and speech option label. The three lists are parallel and
 * are read as given, so a label set in the list shows after notifyItemChanged.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>
{
	/**
	 * The owner of the lists implements this; the position passed comes from getAdapterPosition,
	 * which is RecyclerView.NO_POSITION (-1) while the row is being removed or relaid.
	 */
	public interface AdapterCallback
	{
		void onItemClicked(Integer position);
		void onItemLongClicked(Integer position);
	}

	private final LayoutInflater inflater;
	private final List<String> names;
	private final List<String> speechOptions;
	private final List<Drawable> icons;
	private final AdapterCallback callback;

	MyRecyclerViewAdapter(Context context, List<String> names, List<String> speechOptions, List<Drawable> icons, AdapterCallback callback)
	{
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.speechOptions = speechOptions;
		this.icons = icons;
		this.callback = callback;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new ViewHolder(inflater.inflate(R.layout.recyclerview_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		holder.icon.setImageDrawable(icons.get(position));
		holder.name.setText(names.get(position));
		holder.speechOption.setText(speechOptions.get(position));
	}

	@Override
	public int getItemCount()
	{
		return names.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView icon;
		final TextView name;
		final TextView speechOption;

		ViewHolder(View itemView)
		{
			super(itemView);
			icon = itemView.findViewById(R.id.apkImageView);
			name = itemView.findViewById(R.id.apkTextView1);
			speechOption = itemView.findViewById(R.id.apkTextView2);
			// The listeners sit on row_container, so only taps inside that view reach the
			// callback.
			View row = itemView.findViewById(R.id.row_container);
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					callback.onItemClicked(getAdapterPosition());
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					callback.onItemLongClicked(getAdapterPosition());
					// Returning true consumes the long press, so no click is delivered after it.
					return true;
				}
			});
		}
	}
}
