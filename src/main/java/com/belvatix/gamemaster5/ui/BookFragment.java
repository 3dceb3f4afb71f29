/*
 * Shows one entry (a combatant, monster, item, spell or encounter) in a book-style panel and sends
 * edits to the editor activities. onCreateView reads the static pendingEntry once, picks the
 * layout section that matches the entry's type and wraps it in a StatBlockBinder. For encounters
 * it also builds the note and treasure lists with drag-to-reorder, and it caps the panel width on
 * wide screens. bindContent runs on every onResume: it fills the section from the entry and
 * re-attaches the edit, share, roll and add listeners, so the panel is redrawn after an editor
 * returns. Editors get their target through AppManager's static setters, which are always called
 * before the activity starts.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.common.StatBlockBinder;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

public class BookFragment extends androidx.fragment.app.Fragment
{
    /**
     * The object being shown, copied from pendingEntry when the view is created. Its runtime type
     * chooses both the layout section here and the bind call in bindContent, and later changes to
     * pendingEntry do not reach this fragment.
     */
    private Object               entry;
    private View                 rootView;

    private ImageButton          rollButton;
    private ImageButton          shareButton;
    private ImageButton          editButton;

    /**
     * Captured in onCreateView and used afterward by the dialogs and popups that the listeners
     * create.
     */
    Context             context;
    /**
     * Created only when the entry is an Encounter and null otherwise. bindContent reads it only in
     * its Encounter branch.
     */
    ImageTextAdapter    treasureAdapter;
    /**
     * Like the treasure adapter and both headers, this is set only for encounters and is used only
     * inside bindContent's Encounter branch.
     */
    private NoteAdapter notesAdapter;
    private HeaderView  notesHeader;
    private HeaderView  treasureHeader;

    /**
     * Static hand-off slot: a caller stores the entry here before the fragment inflates, and
     * onCreateView reads it once. Nothing here clears it, so a later fragment gets the same value
     * unless the caller replaces it.
     */
    public static       Object         pendingEntry  = null;
    /**
     * Stays null when the entry is null or of a type not matched below. bindContent then returns
     * at once, so no button listener is ever set.
     */
    private             StatBlockBinder contentHolder = null;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // attachToRoot is false because the container adds the view itself. rootView must exist
        // before its layout params are changed further down.
        rootView = inflater.inflate( R.layout.fragment_book, container, false );
        context = getContext();
        entry = pendingEntry;
        if (entry != null )
        {
            // Combatants and monsters share the monster section. bindContent tests Combatant
            // before Monster to pick the richer stat-block binding for combatants.
            if (entry instanceof Combatant || entry instanceof Monster)
            {
                contentHolder = new StatBlockBinder( rootView.findViewById( R.id.content_monster ) );
            }
            else
            if (entry instanceof Item)
            {
                contentHolder = new StatBlockBinder( rootView.findViewById( R.id.content_item ) );
            }
            else
            if (entry instanceof Spell)
            {
                contentHolder = new StatBlockBinder( rootView.findViewById( R.id.content_spell ) );
            }
            else
            if (entry instanceof Encounter)
            {
                // Declared final so that the anonymous note and treasure listeners below can
                // capture it.
                final Encounter encounter = (Encounter) entry;
                ItemTouchCallback touchCallback;

                contentHolder = new StatBlockBinder( rootView.findViewById( R.id.content_encounter ) );

                // The header's right button is given its "add" action in bindContent, not here, so
                // it is re-armed on every resume.
                notesHeader = contentHolder.getRootView().findViewById( R.id.header_notes );
                notesAdapter = new NoteAdapter( getContext(), new NoteAdapter.NoteClickListener()
                {
                    @Override
                    public void onNoteClick( View view, Note entry )
                    {
                        // The note editor gets its note and owning encounter through AppManager's
                        // shared state instead of the intent, so both setters must run before the
                        // activity starts.
                        AppManager.setEncounter( encounter );
                        AppManager.setNote( entry );
                        Intent intent = new Intent( getContext(), EditNoteActivity.class );
                        // Started on the host activity rather than on the fragment, so the result
                        // is delivered to the activity's onActivityResult.
                        getActivity().startActivityForResult( intent, 8001 );
                    }
                });
                RecyclerView noteList = rootView.findViewById( R.id.notes_list );
                noteList.setLayoutManager( new LinearLayoutManager( getContext() ) );
                noteList.setAdapter( notesAdapter );
                noteList.setFocusable( false );
                noteList.addItemDecoration( new RecyclerView.ItemDecoration()
                {
                    @Override
                    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
                    {
                        super.getItemOffsets( outRect, view, parent, state );

                        // Views being removed or animated report position -1 (NO_POSITION) and get
                        // no gap. Bound rows get half the gap: a dimension of 12.6 px rounds to
                        // 13, and integer division gives 6 px.
                        if (parent.getChildAdapterPosition( view ) >= 0)
                            outRect.bottom =
                                Math.round( getResources().getDimension( R.dimen.box_vertical_gap) ) / 2;
                    }
                });
                // The same local variables are reused for the treasure list below, so each
                // ItemTouchHelper is attached to its own list before the variables are
                // overwritten.
                touchCallback = new ItemTouchCallback( notesAdapter );
                ItemTouchHelper touchHelper = new ItemTouchHelper( touchCallback );
                touchHelper.attachToRecyclerView( noteList );

                treasureHeader = contentHolder.getRootView().findViewById( R.id.header_treasure );
                treasureAdapter = new ImageTextAdapter( getContext(), new ImageTextAdapter.ImageTextCallback()
                {
                    @Override
                    public boolean onItemClick( ImageTextAdapter.ImageTextViewHolder holder, Object item )
                    {
                        // Only Item entries open the popup, and taps on anything else are ignored.
                        // The popup is anchored to the tapped row.
                        if (item instanceof Item)
                        {
                            (new BookPopup( context )).showItem( holder.itemView, (Item) item );
                        }

                        return false;
                    }
                    @Override
                    public void onItemBound( ImageTextAdapter.ImageTextViewHolder holder, Object entry )
                    {
                        if (entry instanceof Item)
                        {
                            final Item item = (Item) entry;
                            holder.nameText.setText( item.getDisplayName() );
                            holder.detailText.setText( item.describe() );
                            holder.iconView.setVisibility( View.VISIBLE );
                            // A custom bitmap is shown rounded and untinted. Without one, the item
                            // type's icon is tinted with the secondary colour.
                            if (item.image.getBitmap() != null)
                            {
                                holder.iconView.setImageDrawable(
                                    UiUtils.toRoundedDrawable( getResources(), item.image.getBitmap() ) );
                            }
                            else
                            {
                                holder.iconView.setImageResource( item.type.getIcon() );
                                holder.iconView.setImageTintList(
                                    getResources().getColorStateList( R.color.secondary ) );
                            }
                            // The listener is set on every bind, so a recycled holder always
                            // captures the item it is currently showing.
                            holder.iconView.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( final View view )
                                {
                                    // The numbers given as menu ids here are the values matched in
                                    // onItemSelected below: 0 for Quantity, then 50001, 50002 and
                                    // 50003 for Edit, Copy and Delete.
                                    ArrayList<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
                                    menuItems.add( new ActionMenu.ActionMenuItem(
                                        "Quantity", R.drawable.ic_calculator_white_24dp, 0 ) );
                                    menuItems.add( new ActionMenu.ActionMenuItem(
                                        "Edit", R.drawable.ic_create_white_24dp,
                                        50001 ) );
                                    menuItems.add( new ActionMenu.ActionMenuItem(
                                        "Copy", R.drawable.ic_content_copy_white_24dp,
                                        50002 ) );
                                    menuItems.add( new ActionMenu.ActionMenuItem(
                                        "Delete", R.drawable.ic_delete_forever_white_24dp,
                                        50003 ) );
                                    ActionMenu menu = new ActionMenu( getContext(), menuItems,
                                        new ActionMenu.ActionMenuListener()
                                    {
                                        @Override
                                        public void onItemSelected( ActionMenu.ActionMenuItem menuItem )
                                        {
                                            final int menuItemId = menuItem.id;

                                            if (menuItemId == 0)
                                            {
                                                // Opens the number-input calculator pre-filled with
                                                // the current quantity. No dice result is used, only
                                                // the entered text.
                                                CalculatorDialog.showWithCallback( view,
                                                    "Quantity", CalculatorDialog.Mode.INPUT_NUM,
                                                    item.quantity.toString(), null,
                                                    new CalculatorDialog.ResultListener()
                                                {
                                                    @Override
                                                    public void onResult( DiceFormula.Result result, DiceFormula expr )
                                                    {
                                                        // The current quantity is passed as the fallback
                                                        // argument, and the content is rebound so the row
                                                        // shows the new value.
                                                        item.quantity = UiUtils.parseIntOr(
                                                            expr.getText(), item.quantity );
                                                        bindContent();
                                                    }
                                                });
                                            }
                                            else
                                            if (menuItemId == 50001)
                                            {
                                                // Edits the stored item in place and gets no CREATE
                                                // extra, which is the difference from the copy path
                                                // below.
                                                AppManager.setItem( item );
                                                Intent intent = new Intent( getActivity(), EditItemActivity.class );
                                                getActivity().startActivityForResult( intent, 6001 );
                                            }
                                            else
                                            if (menuItemId == 50002)
                                            {
                                                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() )
                                                    .setMessage( "Would you like to create a copy of this item?" )
                                                    .setPositiveButton( "Copy", new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which )
                                                        {
                                                            // The copy constructor gives the editor a new Item
                                                            // instead of the original, and the CREATE extra
                                                            // together with a different request code marks it as
                                                            // a new entry.
                                                            AppManager.setItem( new Item( item ) );
                                                            Intent intent = new Intent( getActivity(), EditItemActivity.class );
                                                            intent.putExtra( "CREATE", true );
                                                            getActivity().startActivityForResult( intent, 6000 );
                                                        }
                                                    }).setNegativeButton( "Cancel", null);
                                                builder.create().show();
                                            }
                                            else
                                            if (menuItemId == 50003)
                                            {
                                                // Here "Keep" is the positive button with no action,
                                                // and "Delete" is the negative button that does the
                                                // removal.
                                                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() )
                                                    .setMessage( "Are you sure you want to delete this item?" )
                                                    .setPositiveButton( "Keep", null )
                                                    .setNegativeButton( "Delete", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick( DialogInterface dialog, int which )
                                                    {
                                                        // The item is removed from the adapter and from the
                                                        // encounter's treasure list, so the display and the
                                                        // stored encounter stay in step without a full
                                                        // rebind.
                                                        treasureAdapter.removeItem( item );
                                                        encounter.treasure.remove( item );
                                                    }
                                                });
                                                builder.create().show();
                                            }
                                        }
                                    });
                                    menu.show( view );
                                }
                            });
                        }
                    }
                    // Mirrors a drag in the encounter's list. A run of adjacent swaps moves the
                    // element from first to last and shifts everything between by one place.
                    @Override
                    public void onItemMove( int first, int last )
                    {
                        // Example with first 1 and last 3: the code swaps (1,2) and then (2,3).
                        // The dragged item ends at index 3, and the items at indexes 2 and 3 move
                        // down to 1 and 2.
                        if (first < last)
                        {
                            for (int i = first; i < last; i++)
                                Collections.swap( encounter.treasure, i, i + 1 );
                        }
                        else
                        {
                            // Example with first 3 and last 1: the code swaps (3,2) and then
                            // (2,1), which carries the item up to index 1.
                            for (int i = first; i > last; i--)
                                Collections.swap( encounter.treasure, i, i - 1 );
                        }
                    }
                });
                RecyclerView treasureList = contentHolder.getRootView().findViewById( R.id.treasure_list );
                treasureList.setLayoutManager( new LinearLayoutManager( getContext() ) );
                treasureList.setAdapter( treasureAdapter );
                treasureList.setFocusable( false );
                treasureList.addItemDecoration( new RecyclerView.ItemDecoration()
                {
                    @Override
                    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
                    {
                        super.getItemOffsets( outRect, view, parent, state );

                        if (parent.getChildAdapterPosition( view ) >= 0)
                            outRect.bottom =
                                Math.round( getResources().getDimension( R.dimen.box_vertical_gap) ) / 2;
                    }
                });
                touchCallback = new ItemTouchCallback( treasureAdapter );
                touchHelper = new ItemTouchHelper( touchCallback );
                touchHelper.attachToRecyclerView( treasureList );

            }

            // The panel is limited to 480 dp. At density 2.0 that is 960 px, so a 1080 px-wide
            // screen gets width 960, and a narrower one wraps its content.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int maxWidth = (int) (480 * metrics.density);
            if ( metrics.widthPixels > maxWidth)
            {
                rootView.getLayoutParams().width = maxWidth;
            }
            else
            {
                rootView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Sixteen dp of padding on all sides of the bound section: 32 px at density 2.0. It is
            // skipped when no section matched the entry's type.
            if (contentHolder != null && contentHolder.getRootView() != null)
            {
                LinearLayout rootLayout =
                    contentHolder.getRootView().findViewById( R.id.book_layout );
                int padding = (int) (metrics.density * 16f);
                rootLayout.setPadding( padding, padding, padding, padding );
            }

            // Looked up only when an entry exists. Without one, contentHolder is null and
            // bindContent returns before it touches these buttons.
            editButton = rootView.findViewById( R.id.button_edit );
            shareButton = rootView.findViewById( R.id.button_share );
            rollButton = rootView.findViewById( R.id.button_roll );
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding here refreshes the panel after an editor activity returns and re-arms the
        // listeners that clear themselves when clicked.
        bindContent();
    }

    public void bindContent()
    {
        // Returns before any listener is set, so with no entry, or an entry of an unmatched type,
        // the buttons do nothing.
        if (contentHolder == null || contentHolder.getRootView() == null || entry == null)
            return;

        // Combatant must be tested before Monster. The combatant path passes both the combatant
        // and its creature to the BOOK-mode stat block.
        if (entry instanceof Combatant)
        {
            Combatant combatant = (Combatant) entry;
            Monster monster = combatant.creature;

            contentHolder.bindStatBlock( context, combatant, monster,
                    StatBlockBinder.DisplayMode.BOOK,
                    new StatBlockBinder.ContentChangeListener()
            {
                @Override
                public void onContentChanged()
                {
                    AppManager.resetCampaign();
                }
            }, new CompendiumListAdapter.OnItemClickListener()
            {
                // Spells listed in the stat block open in a popup anchored to the tapped view
                // instead of replacing this panel.
                @Override
                public void onItemClick( View view, Spell entry )
                {
                    (new BookPopup( getContext() )).showSpell( view, entry );
                }
            } );
        }
        else
        if (entry instanceof Monster)
        {
            Monster monster = (Monster) entry;

            contentHolder.bindCompendium( context, monster,
                    new StatBlockBinder.ContentChangeListener()
            {
                @Override
                public void onContentChanged()
                {
                    AppManager.resetCampaign();
                }
            }, new CompendiumListAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick( View view, Spell entry )
                {
                    (new BookPopup( getContext() )).showSpell( view, entry );
                }
            } );
        }
        else
        if (entry instanceof Item)
        {
            Item item = (Item) entry;

            contentHolder.bindItem( context, item );
        }
        else
        if (entry instanceof Spell)
        {
            Spell spell = (Spell) entry;

            contentHolder.bindSpell( context, spell );
        }
        else
        if (entry instanceof Encounter)
        {
            final Encounter encounter = (Encounter) entry;
            // Archived notes are left out of the list shown. The encounter's own notes list is not
            // changed.
            ArrayList<Note> noteList = new ArrayList<>();
            for (Note note : encounter.notes)
            {
                if (!note.archived)
                    noteList.add( note );
            }
            notesAdapter.setNotes( noteList );
            // Re-attached on every bind because a click clears it. Each resume therefore restores
            // exactly one working listener.
            notesHeader.rightButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The listener clears itself first, so repeated taps cannot start several
                    // editors. The next bindContent restores it.
                    v.setOnClickListener( null );
                    AppManager.setEncounter( encounter );
                    // A fresh Note goes to the editor with the CREATE extra and a different
                    // request code from editing an existing note.
                    AppManager.setNote( new Note() );
                    Intent intent = new Intent( getContext(), EditNoteActivity.class );
                    intent.putExtra( "CREATE", true );
                    getActivity().startActivityForResult( intent, 8000 );
                }
            } );

            // Treasure is shown straight from the encounter's list, which is also the list that
            // the move and delete handlers change.
            treasureAdapter.setItems( encounter.treasure );
            treasureHeader.rightButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    v.setOnClickListener( null );
                    AppManager.setEncounter( encounter );
                    // Adding treasure starts at category selection, with the encounter stored in
                    // AppManager so the chosen item can be attached to it.
                    Intent intent = new Intent( getContext(), SelectItemCategoryActivity.class );
                    getActivity().startActivityForResult( intent, 6000 );
                }
            } );
        }

        // A new listener is set on every bind so that it uses the entry's current type. Whichever
        // branch runs stores its target in AppManager before the editor starts.
        editButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The listener clears itself on click to block double launches, and it stays
                // cleared until the next bindContent, including when the early return below is
                // taken.
                v.setOnClickListener(null );
                Intent intent = null;
                int requestCode = 0;

                if (entry instanceof Combatant)
                {
                    Combatant combatant = (Combatant) entry;
                    Monster monster = combatant.creature;

                    // A combatant with no creature has nothing to edit, so no activity starts.
                    if (monster == null)
                        return;

                    // nameOnly chooses the character editor instead of the full monster editor.
                    // The same test is repeated for plain monsters below.
                    boolean asCharacter = monster.nameOnly;
                    AppManager.setMonster( combatant.creature );
                    if (asCharacter)
                    {
                        intent = new Intent( getContext(), EditCharacterActivity.class );
                        requestCode = 11001;
                    }
                    else
                    {
                        intent = new Intent( getContext(), EditMonsterActivity.class );
                        requestCode = 11003;
                    }

                }
                else
                if (entry instanceof Item)
                {
                    AppManager.setItem( (Item) entry );
                    intent = new Intent( getContext(), EditItemActivity.class );
                    requestCode = 6001;
                }
                else
                if (entry instanceof Monster)
                {
                    Monster monster = (Monster) entry;
                    boolean asCharacter = monster.nameOnly;
                    AppManager.setMonster( monster );
                    if (asCharacter)
                    {
                        intent = new Intent( getContext(), EditCharacterActivity.class );
                        requestCode = 11001;
                    }
                    else
                    {
                        intent = new Intent( getContext(), EditMonsterActivity.class );
                        requestCode = 11003;
                    }
                }
                else
                if (entry instanceof Spell)
                {
                    AppManager.setSpell( (Spell) entry );
                    intent = new Intent( getContext(), EditSpellActivity.class );
                    requestCode = 10001;
                }
                else
                if (entry instanceof Encounter)
                {
                    AppManager.setEncounter( (Encounter) entry );
                    intent = new Intent( getContext(), EditEncounterActivity.class );
                    requestCode = 5001;
                }

                // Unlike the list editors, this starts from the fragment, so the result comes back
                // through the fragment's onActivityResult. Entry types not matched above leave
                // intent null and start nothing.
                if (intent != null)
                    startActivityForResult( intent, requestCode );
            }
        });

        // The share button is visible only for items. This is what lets the listener below cast
        // the entry to Item without a check.
        shareButton.setVisibility( entry instanceof Item ? View.VISIBLE : View.GONE );
        shareButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View view )
            {
                final Item item = (Item) entry;

                AlertDialog.Builder builder = new AlertDialog.Builder( context )
                    .setTitle( "Share" )
                    .setMessage (
                        "Award this item to your players by sending them its description. " +
                            "Alternatively, you can create a file that can be imported into " +
                                "Fight Club 5th Edition app." )
                    .setPositiveButton( "Email", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // An empty HTML description sends nothing, and the dialog just closes.
                            String html = item.toHtml();

                            if (html.length() > 0)
                            {
                                // The mailto URI has an empty address, so the email app opens with
                                // no recipient. The chooser lets the user pick which app sends it.
                                Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null ) );
                                intent.putExtra( Intent.EXTRA_SUBJECT, item.name );
                                // The item's HTML is converted to styled text for the message
                                // body.
                                intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( html ) );
                                context.startActivity( Intent.createChooser( intent, "Send email..." ) );
                            }
                        }
                    })
                    .setNeutralButton( "Create File", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which )
                        {
                            try
                            {
                                // Wraps the item's own XML in a compendium root element with an
                                // XML declaration, producing a single-item compendium file that
                                // another app can import.
                                StringBuilder xmlDoc = new StringBuilder();

                                xmlDoc.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
                                xmlDoc.append( "<compendium version=\"5\">\n" );
                                xmlDoc.append( item.toXml() );
                                xmlDoc.append(  "\n</compendium>" );

                                // Files go in an "xml" folder under the app cache. The folder is
                                // created on first use, and mkdirs also makes any missing parent
                                // folders.
                                File dir = new File( context.getCacheDir(), "xml" );

                                if (!dir.exists() )
                                    dir.mkdirs();

                                // The item's name is used as the file name, so sharing two items
                                // with the same name overwrites the earlier file.
                                File filepath = new File( dir, item.name + ".xml" );
                                FileWriter writer = new FileWriter( filepath.getAbsoluteFile() );
                                BufferedWriter buffered = new BufferedWriter( writer );
                                buffered.write( xmlDoc.toString() );
                                buffered.close();

                                // The authority string comes from resources and must match a
                                // FileProvider declared in the manifest. If it does not,
                                // getUriForFile throws and the catch below logs the error.
                                Uri attachmentUri = FileProvider.getUriForFile( context,
                                        getResources().getString( R.string.file_provider ),
                                        filepath );
                                Intent intent = new Intent( Intent.ACTION_SEND );
                                // Grants the receiving app temporary read access to the content
                                // URI, which it needs because the file is in this app's private
                                // cache.
                                intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                                intent.putExtra( Intent.EXTRA_SUBJECT, item.name );
                                intent.putExtra( Intent.EXTRA_TEXT, "Import the attached file into " +
                                        "Fight Club 5th Edition by selecting the Import button " +
                                        "in the Compendium." );
                                intent.putExtra( Intent.EXTRA_STREAM, attachmentUri );
                                // setDataAndType sets the URI and a text MIME type together, and
                                // the same URI is also passed as EXTRA_STREAM for apps that read
                                // the attachment from there.
                                intent.setDataAndType( attachmentUri, "text/*" );
                                startActivity( Intent.createChooser( intent, "Send character file to..." ) );
                                // The file is only marked for deletion when the VM exits. It is
                                // still there while the chosen app reads it.
                                filepath.deleteOnExit();
                            }
                            catch (Exception ex)
                            {
                                // Any failure while writing or sharing is logged and the dialog
                                // closes. String.valueOf turns a null exception message into the
                                // text "null" before it is logged.
                                ex.printStackTrace();
                                Log.e( "SAVE EXCEPTION", String.valueOf( ex.getMessage() ) );
                            }
                        }
                    });

                builder.create().show();
            }
        });

        rollButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Opens a general dice calculator in ROLL_PC mode with no result callback. It does
                // not depend on the entry's type.
                CalculatorDialog.show( view, "CALCULATOR", CalculatorDialog.Mode.ROLL_PC, null );
            }
        });
    }
}
