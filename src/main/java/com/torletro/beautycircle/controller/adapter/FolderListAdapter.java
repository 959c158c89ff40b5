/*
 * Binds a list of photo folders to list rows, each showing a thumbnail, a name, a photo count and
 * a selection mark. getView reuses recycled rows through a holder stored in the row tag and resets
 * the per-row state. It then fills the row from the folder at that position and asks the image
 * loader for a square thumbnail taken from the folder's first photo.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.beans.PhotoFolder;
import com.torletro.beautycircle.controller.imageloader.ImageLoader2;
import com.pf.common.utility.DisplayUtils;

import java.util.List;

public class FolderListAdapter extends BaseAdapter {
    Context context;
    private List<PhotoFolder> folders;
    /**
     * Pixel size used for both sides of each thumbnail request, read once from a dimension
     * resource.
     */
    private int thumbnailSize;

    public FolderListAdapter(Context context, List<PhotoFolder> folders) {
        this.folders = folders;
        this.context = context;
        thumbnailSize = DisplayUtils.getDimensionPixelSize(R.dimen.t90dp);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ids are just positions, so they change whenever the folder list changes.
        return position;
    }

    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
     */
    private class FolderViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private TextView countView;
        private ImageView selectView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new FolderViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_folder_layout, null);
            holder.imageView = (ImageView) view.findViewById(R.id.imageview_folder_img);
            holder.nameView = (TextView) view.findViewById(R.id.textview_folder_name);
            holder.countView = (TextView) view.findViewById(R.id.textview_photo_num);
            holder.selectView = (ImageView) view.findViewById(R.id.imageview_folder_select);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FolderViewHolder) view.getTag();
        }
        // Resets the row first because a recycled row may still show the previous folder's
        // selection mark and image. The loading placeholder stays until the loader replaces it.
        holder.selectView.setVisibility(View.GONE);
        holder.imageView.setImageResource(R.drawable.ic_photo_loading);

        PhotoFolder folder = folders.get(position);
        if (folder.isSelected()) {
            holder.selectView.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(folder.getName());
        // The count text is the size of the photo list followed by a fixed suffix.
        holder.countView.setText(folder.getPhotos().size() + "张");
        // The first photo of the folder is used as its thumbnail
        ImageLoader2.getInstance(context).loadImage(folder.getPhotos().get(0).getPath(),
                holder.imageView, thumbnailSize, thumbnailSize);

        return view;
    }
}
