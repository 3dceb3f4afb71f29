/*
 * Shows a list of notes, each with a header that expands or collapses its body text and a grid of
 * picture thumbnails. Expanded state lives on each Note, so toggling it and rebinding through
 * notifyDataSetChanged keeps body height, arrow rotation and picture visibility in line. Every
 * note row owns its own ImageSelectAdapter and GridLayoutManager, and the grid's column count is
 * worked out from the list's measured width after layout. Tapping a picture opens its saved image
 * file in WebActivity, tapping body text hands the note to a NoteClickListener, and drag moves
 * reorder the notes list in place.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> implements ItemTouchAdapter {
    private ArrayList<Note> notes;
    private LayoutInflater inflater;
    private NoteClickListener listener = null;
    private Context context;

    NoteAdapter(Context context, NoteClickListener listener) { this(context, new ArrayList<>(), listener); }
    NoteAdapter(Context context, ArrayList<Note> notes, NoteClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.notes = notes;
        this.listener = listener;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_note, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        final Note note = notes.get(position);

        holder.nameText.setText(note.name);
        holder.bodyText.setText(note.text);
        // Collapsed notes show the arrow flipped 180 degrees around the X axis and a body of
        // height 0; expanded ones show it unflipped with wrapped height.
        holder.expandButton.setRotationX(note.expanded ? 0 : 180);
        UiUtils.setViewHeight(holder.bodyText, note.expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);

        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored state first, then animates arrow and body; when the animation's
                // callback runs the whole list rebinds, so picture visibility follows the new
                // state.
                note.expanded = !note.expanded;
                UiUtils.flipAndAnimateHeight(note.expanded, holder.expandButton, holder.bodyText, new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });

        holder.bodyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener removes itself before calling out, so a second tap on the same body
                // does nothing until the row is rebound.
                view.setOnClickListener(null);
                if (listener != null) listener.onNoteClick(view, note);
            }
        });

        final RecyclerView picturesList = holder.picturesList;
        final GridLayoutManager layoutManager = holder.layoutManager;
        // The picture grid is visible only for expanded notes that have at least one picture.
        picturesList.setVisibility(note.expanded && note.pictures.size() > 0 ? View.VISIBLE : View.GONE);
        // Span count needs the measured width, so it is set in a one-shot layout listener that
        // unregisters itself first: width divided by the image size, rounded down, at least 1. For
        // example 1000 px over 240 px gives 4.17, so 4 columns; a width smaller than one image
        // still gives 1.
        picturesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                picturesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = picturesList.getMeasuredWidth();
                int span = (int) Math.floor(width / context.getResources().getDimension(R.dimen.editor_select_image_size));
                layoutManager.setSpanCount(Math.max(span, 1));
                layoutManager.requestLayout();
            }
        });

        // Hands the note's own pictures list to this row's grid adapter.
        holder.imageAdapter.setImages(note.pictures);
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.ImageViewHolder> {
        private ArrayList<Picture> images;
        private LayoutInflater inflater;
        private Context context;

        ImageSelectAdapter(Context context) { this(context, new ArrayList<>()); }
        ImageSelectAdapter(Context context, ArrayList<Picture> images) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.images = images;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_select_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int position) {
            if (position >= 0 && position < images.size()) {
                final Picture picture = images.get(position);

                holder.image = picture;

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image path is the files directory plus "saveImage", the picture id
                        // and ".png"; its file URI goes to WebActivity in the URI extra.
                        File file = new File(context.getFilesDir(), "saveImage" + picture.imageId.toString() + ".png");
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("URI", file.toURI().toString());
                        context.startActivity(intent);
                    }
                });

                if (picture.getThumbnail() != null) {
                    holder.imageView.setImageBitmap(picture.getThumbnail());
                } else {
                    // Clears the image so a recycled holder does not keep the previous picture's
                    // thumbnail.
                    holder.imageView.setImageDrawable(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public Picture image;
            public View itemView;
            public ImageView imageView;

            ImageViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                imageView = this.itemView.findViewById(R.id.icon_right);
            }
        }

        public void setImages(ArrayList<Picture> images) {
            this.images = images;
            notifyDataSetChanged();
        }
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView bodyText;
        public ImageView expandButton;
        public View header;
        public RecyclerView picturesList;

        public ImageSelectAdapter imageAdapter;
        public GridLayoutManager layoutManager;

        /**
         * Inner class, so it uses the outer adapter's context for its adapter, grid and gap size.
         */
        NoteViewHolder(View itemView) {
            super(itemView);

            header = itemView.findViewById(R.id.header);
            nameText = itemView.findViewById(R.id.name);
            bodyText = itemView.findViewById(R.id.body);
            expandButton = itemView.findViewById(R.id.expand_button);

            picturesList = itemView.findViewById(R.id.pictures_list);
            // Each row gets its own adapter and grid, with 4 columns until the layout listener in
            // onBindViewHolder measures the width.
            imageAdapter = new ImageSelectAdapter(context);
            layoutManager = new GridLayoutManager(context, 4);
            picturesList.setLayoutManager(layoutManager);
            picturesList.setAdapter(imageAdapter);
            picturesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds a bottom gap of editor_vertical_gap, rounded to whole pixels, under
                    // every thumbnail.
                    outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
        }
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves one note by stepwise neighbour swaps: moving from 3 to 1 swaps 3 with 2, then 2
        // with 1, so the note lands at 1 and the notes that were at 1 and 2 move to 2 and 3.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(notes, i, i+1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(notes, i, i-1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press drag is off for notes, and swipe is off as well.
        return false;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    public interface NoteClickListener {
        void onNoteClick(View view, Note note);
    }
}
