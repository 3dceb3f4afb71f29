/*
 * Edits the note held in AppManager.note through the EditorActivity hooks overridden here. They
 * fill the form from that note, copy the form back and check it, and carry the note across
 * recreation in the saved Bundle. Pictures appear in a grid with an extra blank Picture as the
 * last tile. Tapping any tile remembers its Picture in pendingImage and opens the system image
 * picker with request code 500; onActivityResult then decodes the chosen image into that same
 * object. Long-pressing a tile asks before removing its picture from the note.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Works directly on the shared AppManager.note rather than on an object of its own, so each hook
 * that touches the form first checks that the note exists.
 */
public class EditNoteActivity extends EditorActivity {

    private EditBoxText nameInput;
    private EditBoxText bodyInput;
    private CheckBox archiveCheck;
    private NoteImageAdapter imageAdapter;
    private TextView picturesHelp;
    /**
     * Picture of the tile tapped last. It is set just before the picker starts and filled in by
     * onActivityResult when the picker returns.
     */
    private Picture pendingImage = null;

    @Override
    protected String defaultTitle() {
        return "Note";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_note;
    }

    @Override
    protected void initViews() {
        // Safety check
        if (AppManager.note == null) {
            // Without a note there is nothing to edit, so the activity ends with RESULT_CANCELED
            // before any view is looked up.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        bodyInput = findViewById(R.id.input_body);
        archiveCheck = findViewById(R.id.input_archive);
        picturesHelp = findViewById(R.id.pictures_help);

        // Setup image recycler view
        imageAdapter = new NoteImageAdapter(baseContext);
        // Starts at four columns; the layout listener below replaces this count once the list's
        // width is known.
        final GridLayoutManager glm = new GridLayoutManager(baseContext, 4);
        final RecyclerView picturesList = findViewById(R.id.pictures_list);
        picturesList.setLayoutManager(glm);
        picturesList.setAdapter(imageAdapter);
        picturesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                          RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Puts the editor's vertical gap under every tile so that grid rows are spaced
                // apart.
                outRect.bottom = Math.round(baseContext.getResources()
                        .getDimension(R.dimen.editor_vertical_gap));
            }
        });

        // Update number of columns once the recycler view is created
        picturesList.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the column count is worked out once, on the first
                        // layout pass, and later layouts do not run this again.
                        picturesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Columns are how many whole tiles fit across the list; for example, a
                        // 1080 px wide list with 250 px tiles gives floor(4.32) = 4.
                        int columns = (int) Math.floor(picturesList.getMeasuredWidth() /
                                baseContext.getResources().getDimension(R.dimen.editor_select_image_size));
                        glm.setSpanCount(columns);
                        glm.requestLayout();
                    }
                });
    }

    @Override
    protected void updateViews() {
        // Safety check
        if (AppManager.note == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput.editText.setText(AppManager.note.name);
        bodyInput.editText.setText(AppManager.note.text);
        archiveCheck.setChecked(AppManager.note.archived);

        // Only a note with a pictures list fills the grid; otherwise the adapter keeps the list it
        // already has.
        if (AppManager.note.pictures != null) {
            // Add empty image to the end to allow adding new images
            ArrayList<Picture> images = new ArrayList<>(AppManager.note.pictures);
            images.add(new Picture());
            imageAdapter.setImages(images);
            // The help text shows only once the note has at least one real picture; the blank tile
            // does not count.
            picturesHelp.setVisibility(AppManager.note.pictures.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void restoreState(Bundle bundle) {
        if (AppManager.note == null) {
            // Fills the shared note only when it is null, so a note already in memory wins over
            // the copy saved in the bundle.
            AppManager.note = (Note) bundle.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean showMessages) {
        if (AppManager.note != null) {
            // Form values are written into the note before the checks, so they stay on it even
            // when validation fails.
            AppManager.note.name = nameInput.editText.getText().toString();
            AppManager.note.text = bodyInput.editText.getText().toString();
            AppManager.note.archived = archiveCheck.isChecked();

            // The title is checked before the body, so an empty title is reported first. A null
            // note skips every check and passes as valid.
            if (AppManager.note.name.isEmpty()) {
                missingFieldMessage = "Please fill in the note's title";
                return false;
            }
            if (AppManager.note.text.isEmpty()) {
                missingFieldMessage = "Please fill in the note's body";
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveState(Bundle bundle) {
        // Stored under "OBJECT", the key that restoreState reads back.
        bundle.putSerializable("OBJECT", AppManager.note);
        AppManager.setNote(AppManager.note);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // 500 is the request code that a tile tap uses when it starts the image picker.
            if (requestCode == 500) {
                if (data != null) {
                    try {
                        final Uri imageUri = data.getData();
                        final InputStream imageStream =
                                AppManager.getAppContext().getContentResolver().openInputStream(imageUri);
                        // A picture with no bitmap yet counts as new and is appended to the note
                        // below. One that already had a bitmap is the note's own object and is
                        // changed in place.
                        boolean isNewImage = (pendingImage.bitmap == null);

                        pendingImage.bitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        pendingImage.thumbnail = null;
                        // A fresh id from DataStore.nextUid is given to the picture each time an
                        // image is picked, whether the picture is new or replaced.
                        pendingImage.imageId = DataStore.nextUid();
                        pendingImage.cacheable = true;
                        pendingImage.loaded = true;
                        if (isNewImage) AppManager.note.pictures.add(pendingImage);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs for every RESULT_OK, whatever the request code, including when no Intent came
            // back.
            refreshAfterSave(true);
        }
    }


    /**
     * Shows a list of Pictures as image tiles. Each tile's tap (pick an image) and long press
     * (delete after confirming) is tied to the enclosing activity's state.
     */
    public class NoteImageAdapter extends RecyclerView.Adapter<NoteImageAdapter.ImageViewHolder>
            implements ItemTouchAdapter {
        private ArrayList<Picture> images;
        private LayoutInflater inflater;

        NoteImageAdapter(Context context) {
            this(context, new ArrayList<Picture>());
        }

        NoteImageAdapter(Context context, ArrayList<Picture> images) {
            // Initialize member variables
            this.inflater = LayoutInflater.from(context);
            this.images = images;
        }

        @Override
        public void onBindViewHolder(NoteImageAdapter.ImageViewHolder holder,
                              int position) {
            // Safety check
            if (position < 0 || position >= images.size()) {
                return;
            }

            final Picture picture = images.get(position);
            holder.image = picture;

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before the picker starts because onActivityResult gets only the
                    // returned Intent and needs to know which Picture to fill.
                    pendingImage = picture;
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 500);
                    // Clearing the listener makes further taps on this tile do nothing until the
                    // tile is bound again, so a quick second tap cannot start another picker.
                    v.setOnClickListener(null);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(EditNoteActivity.this)
                            .setMessage("Are you sure you want to delete this picture?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The picture is looked up in the note's list only when Delete
                                    // is pressed. The blank trailing tile is not in that list, so
                                    // indexOf gives -1 and nothing is removed.
                                    final int index = AppManager.note.pictures.indexOf(picture);
                                    if (index >= 0 && index < AppManager.note.pictures.size()) {
                                        AppManager.note.pictures.remove(index);
                                        refreshAfterSave(true);
                                    }
                                }
                            }).create().show();
                    return true;
                }
            });

            // Setup fields
            holder.icon.setImageBitmap(picture.getBitmap());
        }

        @Override
        public NoteImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_select_image, parent, false);
            return new NoteImageAdapter.ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * Keeps the given list itself rather than a copy, and redraws every tile.
         */
        public void setImages(ArrayList<Picture> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public ImageView icon;
            public Picture image;
            public View itemView;

            ImageViewHolder(View itemView) {
                super(itemView);
                // The listener set here is replaced by the one that onBindViewHolder sets on the
                // same view.
                itemView.setOnClickListener(this);
                this.itemView = itemView;
                icon = itemView.findViewById(R.id.icon_right);
            }

            @Override
            public void onClick(View view) {
            }
        }
    }
}
