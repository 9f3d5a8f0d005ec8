/*
 * Lists backup files. Each row shows the file's created text and its path without the
 * "/storage/emulated/0/" part. A tap on a row passes the FileObject and its position to the
 * listener set with setOnClickListener.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.R;
import com.bravonor.models.entity.FileObject;

import java.util.ArrayList;

/**
 * description list backup file in directory backup
 */
public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<FileObject> mData;
    private OnItemClickListener listener;

    public FileAdapter(Context context, ArrayList<FileObject> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_backup, parent, false);
        return new FileObjectHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An error while binding is logged, and the row keeps whatever text it showed before.
        try {
            FileObjectHolder fileObjectHolder = (FileObjectHolder) holder;
            final FileObject fileObject = mData.get(position);
            Log.d("adapter", "position: " + position + ", name: " + fileObject.getCreated());
            fileObjectHolder.textViewName.setText(fileObject.getCreated());
            // For example "/storage/emulated/0/Backup/list.db" shows as "Backup/list.db";
            // String.replace removes every occurrence, not only a leading one.
            fileObjectHolder.textViewPath.setText(fileObject.getPath().replace("/storage/emulated/0/", ""));
        } catch (Exception e) {
            Log.e("FileAdapter", String.format("[%s]: %s", "onBindViewHolder", e.getMessage()));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class FileObjectHolder extends RecyclerView.ViewHolder {
        private TextView textViewName;
        private TextView textViewPath;
        private LinearLayout layoutItem;

        private FileObjectHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.item_file_backup_name);
            textViewPath = itemView.findViewById(R.id.item_file_backup_path);
            layoutItem = itemView.findViewById(R.id.item_backup_layout);
            // The click handler is set once for each holder and reads the adapter position at
            // click time, so it follows the row after the list changes. NO_POSITION, as for a row
            // being removed, and a null listener are both ignored.
            layoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(mData.get(position), position);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FileObject fileObject, int position);
    }

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
