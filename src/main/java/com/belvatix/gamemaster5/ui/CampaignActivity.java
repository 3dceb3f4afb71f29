/*
 * Shows the campaign held in AppManager.campaign as a pager of character, adventure and note tabs,
 * with a side drawer of actions and an overlay panel for book entries. Child screens are started
 * for a result and leave their new object in one of AppManager's shared slots. onActivityResult
 * attaches that object to the campaign, clears the slot, saves, and then rebuilds the visible data
 * through refreshUi. Whenever onCreate, onResume or refreshUi finds no campaign, the activity
 * finishes with RESULT_CANCELED. Sharing runs as a background task that writes the campaign as XML
 * to the cache and passes the file to a send chooser.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.util.TabPagerAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class CampaignActivity extends AppCompatActivity
{
	/**
	 * Base type for every pager tab: setupViewPager reads getIconResId for the tab icon, and
	 * refreshUi calls refreshData only on tabs whose view exists; the defaults give no icon and no
	 * refresh.
	 */
	public static class CampaignTabFragment extends Fragment
	{
		public int getIconResId()
		{
			return 0;
		}
		public void refreshData()
		{
		}
	}

	private DrawerLayout drawerLayout;
	private TextView nameView;
	private TextView subheaderView;
	private TextView headerView;
	private View portraitSection;
	private ImageView portraitImage;
	private TabLayout tabLayout;
	private TabPagerAdapter pagerAdapter;
	private ViewPager pager;
	private FrameLayout bookPlaceholder;
	/**
	 * Set in onCreate to the most recently created activity, so other code can reach it
	 * statically.
	 */
	public static CampaignActivity instance;
	/**
	 * Non-null while the book overlay is showing; onBackPressed uses this to choose between
	 * closing the book and leaving the screen.
	 */
	private BookFragment bookFragment;

	/**
	 * Rebuilds the three tabs on each call, but only the first call sets the page limit, the start
	 * page, and the links between tabs and icons.
	 */
	private void setupViewPager()
	{
		if (AppManager.campaign != null && pager != null)
		{
			// Read before the removal below, so it reflects whether an earlier call had already
			// added tabs.
			boolean firstTime = pagerAdapter.getCount() == 0;
			pagerAdapter.removeAllFragments(getSupportFragmentManager()); // Properly clean up fragments

			ArrayList<CampaignTabFragment> tabs = new ArrayList<>();
			tabs.add(new CampaignCharactersFragment());
			tabs.add(new CampaignAdventuresFragment());
			tabs.add(new CampaignNotesFragment());

			for (CampaignTabFragment f : tabs)
			{
				pagerAdapter.addFragment(f, "");
			}
			pager.setAdapter(pagerAdapter);

			// Keep all fragments alive
			if (firstTime)
			{
				// With three tabs, a limit of 3 keeps every page within range of any current page,
				// so none is destroyed while swiping.
				pager.setOffscreenPageLimit(3);
				// Index 1 is the adventures tab, following the order the list was filled in above.
				pager.setCurrentItem(1);
				if (tabLayout != null)
				{
					tabLayout.setupWithViewPager(pager);
					for (int i = 0; i < tabLayout.getTabCount(); i++)
					{
						if (i < tabs.size())
						{
							// The i < tabs.size() guard limits icons to the tabs built in this
							// call, even if the tab layout reports more.
							tabLayout.getTabAt(i).setIcon(tabs.get(i).getIconResId());
						}
					}
				}
			}
		}
	}

	/**
	 * Pushes the campaign's name and portrait into the header views, then asks each live tab and
	 * any open book to rebind; views are null-checked because some may be absent from the layout.
	 */
	public void refreshUi()
	{
		if (AppManager.campaign != null)
		{
			// Header
			if (nameView != null)
				nameView.setText(AppManager.campaign.name);
			if (subheaderView != null)
				subheaderView.setVisibility(View.GONE);
			if (headerView != null)
				headerView.setText(AppManager.campaign.name);
			// The image is replaced only when a bitmap exists, and the section below is hidden
			// otherwise, so a missing portrait never shows an old one.
			if (portraitImage != null && AppManager.campaign.portrait.getBitmap() != null)
			{
				portraitImage.setImageBitmap(AppManager.campaign.portrait.getBitmap());
			}

			if (portraitSection != null)
			{
				portraitSection.setVisibility((AppManager.campaign.portrait.getBitmap() != null) ? View.VISIBLE : View.GONE);
			}

			for (int i = 0; i < pagerAdapter.getCount(); i++)
			{
				CampaignTabFragment f = (CampaignTabFragment) pagerAdapter.getItem(i);
				// Tabs whose views have not been created yet are skipped; they read fresh data
				// when they build their views.
				if (f.getView() != null)
					f.refreshData();
			}

			if (bookFragment != null)
			{
				bookFragment.bindContent();
			}

			// Load the banner ad when ads are enabled
			if (AppManager.isTrialLocked())
			{
				// A new ad request is sent on every refreshUi call while AppManager.isTrialLocked
				// returns true.
				AdView adView = findViewById(R.id.adView);
				if (adView != null)
				{
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
			}
		}
		else
		{
			// With no campaign left to show, the screen closes and reports a cancel to its caller.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * The entry is handed over through the static BookFragment.pendingEntry before the fragment is
	 * created. The fragment is added over the placeholder and to the back stack, and tapping the
	 * placeholder closes it.
	 */
	public void openBook(View sourceView, Object entry)
	{
		try
		{
			BookFragment.pendingEntry = entry;
			bookFragment = new BookFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.popup_show, R.anim.popup_hide);
			transaction.add(R.id.book_placeholder, bookFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			bookPlaceholder.setVisibility(View.VISIBLE);
			bookPlaceholder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					closeBook();
				}
			});
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			bookFragment = null;
		}
	}

	/**
	 * Removes the fragment directly instead of popping the back stack, and does nothing when no
	 * book is open, so onConfigurationChanged can call it unconditionally.
	 */
	public void closeBook()
	{
		if (bookFragment != null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(bookFragment);
			transaction.commit();
			bookPlaceholder.setVisibility(View.GONE);
			bookFragment = null;
		}
	}

	/**
	 * Runs in two passes when a campaign exists: on RESULT_OK the returned object is attached, and
	 * then, whatever the result, the matching shared slot is cleared. Example: code 11000 with
	 * RESULT_OK gives the monster a uid if needed, adds it to playerCharacters, clears the monster
	 * slot, saves and refreshes. The same code with a cancel only clears the slot and saves.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (AppManager.campaign != null)
		{
			if (resultCode == RESULT_OK)
			{
				switch (requestCode)
				{
					case 1001:
					case 1003:
						if (AppManager.adventure != null)
						{
							// The adventure is linked back to its campaign before it is added to
							// the list.
							AppManager.adventure.base = AppManager.campaign;
							AppManager.campaign.adventures.add(AppManager.adventure);
						}
						break;
					case 5000:
					case 5002:
						if (AppManager.encounter != null)
						{
							AppManager.encounter.parent = AppManager.campaign;
							AppManager.campaign.encounters.add(AppManager.encounter);
						}
						break;
					case 11000:
						if (AppManager.monster != null)
						{
							// A uniqueId of 0 counts as unassigned, so a fresh id from
							// DataStore.nextUid is set before the creature joins the campaign.
							if (AppManager.monster.uniqueId == 0)
								AppManager.monster.uniqueId = DataStore.nextUid();
							AppManager.campaign.playerCharacters.add(AppManager.monster);
						}
						break;
					case 11002:
						if (AppManager.monster != null)
						{
							if (AppManager.monster.uniqueId == 0)
								AppManager.monster.uniqueId = DataStore.nextUid();
							AppManager.campaign.npcs.add(AppManager.monster);
						}
						break;
					case 6000:
						if (AppManager.item != null)
						{
							// An item goes into the treasure of whichever encounter is in the
							// shared slot at this point, and into the campaign's own items only
							// when that slot is empty; notes follow the same rule below.
							if (AppManager.encounter != null)
							{
								AppManager.encounter.treasure.add(AppManager.item);
							}
							else
							{
								AppManager.campaign.items.add(AppManager.item);
							}
						}
						break;
					case 8000:
						if (AppManager.note != null)
						{
							if (AppManager.encounter != null)
							{
								AppManager.encounter.notes.add(AppManager.note);
							}
							else
							{
								AppManager.campaign.notes.add(AppManager.note);
							}
						}
						break;
					case 2000:
						{
							// The import runs asynchronously on the URI chosen in the picker and
							// calls refreshUi when it completes. The save and refresh after this
							// switch run at once, without waiting for the import to finish.
							AppManager.getDatabase().importCampaignAsync(this, AppManager.campaign, data.getData(), new Runnable()
							{
								@Override
								public void run()
								{
									refreshUi();
								}
							});
						}
						break;
				}
			}

			// Reset our variables
			switch (requestCode)
			{
				case 1001:
				case 1002:
				case 1003:
					AppManager.setAdventure(null);
					break;
				case 5000:
				case 5001:
				case 5002:
					AppManager.setEncounter(null);
					break;
				case 11000:
				case 11001:
				case 11002:
				case 11003:
					AppManager.setMonster(null);
					break;
				case 6000:
				case 6001:
					AppManager.setItem(null);
					break;
				case 8000:
				case 8001:
					AppManager.setNote(null);
					break;
				case 100:
					AppManager.setInCompendium(false);
					break;
			}

			// Save it
			AppManager.getDatabase().saveCampaign(AppManager.campaign, true);
			refreshUi();
		}
	}

	@Override
	public void onBackPressed()
	{
		// A back press with the book open only closes the book; the activity stays.
		if (bookFragment != null)
		{
			closeBook();
		}
		else
		{
			AppManager.getDatabase().saveCampaign(AppManager.campaign, true); // changes made on this screen (deletes, moves, rest)
			setResult(RESULT_OK);
			finish();
			// The slide-out animation mirrors the slide-in used in onCreate when the SLIDE extra
			// is set.
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Called only when the activity handles the configuration change itself rather than being
		// recreated; any open book is dropped at that point.
		closeBook();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be chosen before super.onCreate and setContentView, or the dark option
		// would not apply to the inflated views.
		boolean dark = AppManager.getOption(AppManager.Option.DARK_MODE);
		setTheme(dark ? R.style.MainTheme_Dark : R.style.MainTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign);

		instance = this;

		if (getIntent().getBooleanExtra("SLIDE", false))
		{
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}

		// Setup
		Toolbar toolbar = findViewById(R.id.toolbar);
		CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsing_toolbar);
		setSupportActionBar(toolbar);
		// The title is cleared here and disabled on the collapsing toolbar, so the campaign name
		// shows only in the name view.
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppManager.applyStatusBarPadding(this, toolbar);

		if (toolbarLayout != null)
		{
			toolbarLayout.setTitleEnabled(false);
		}

		// Views and the pager are bound only when a campaign exists; otherwise the activity
		// finishes right away.
		if (AppManager.campaign != null)
		{
			drawerLayout = findViewById(R.id.drawer_layout);
			nameView = findViewById(R.id.name);
			portraitSection = findViewById(R.id.portrait_section);
			portraitImage = findViewById(R.id.portrait_image);
			tabLayout = findViewById(R.id.tabs);
			pager = findViewById(R.id.pager);
			// The adapter is created here, before setupViewPager, which expects it to be present.
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			bookPlaceholder = findViewById(R.id.book_placeholder);

			AppManager.applyStatusBarPadding(this, nameView);

			// Setup pager
			setupViewPager();

			// Setup events
			final NavigationView navView = findViewById(R.id.nav_view);
			if (navView != null)
			{
				// Setup events
				navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
				{
					@Override
					public boolean onNavigationItemSelected(MenuItem item)
					{
						AlertDialog dlg;
						Intent intent;

						// Handle navigation view item clicks here.
						switch (item.getItemId())
						{
							// Clears the compendium's static entry and marks the compendium as
							// open; request code 100 resets that flag when the compendium returns.
							case R.id.nav_compendium:
							{
								CompendiumActivity.currentEntry = null;
								AppManager.setInCompendium(true);
								intent = new Intent(CampaignActivity.this, CompendiumActivity.class);
								intent.putExtra("PAGE", CompendiumActivity.Page.MAIN);
								CampaignActivity.this.startActivityForResult(intent, 100);
							}
							break;
							case R.id.nav_edit:
							{
								intent = new Intent(CampaignActivity.this, EditCampaignActivity.class);
								// Code 3001 has no case in onActivityResult, so the return from
								// editing only saves and refreshes.
								CampaignActivity.this.startActivityForResult(intent, 3001);
							}
							break;
							case R.id.nav_roll:
							{
								CalculatorDialog.show(navView, "CALCULATOR", CalculatorDialog.Mode.ROLL_PC, null);
							}
							break;
							case R.id.nav_rest:
							{
								dlg = new AlertDialog.Builder(CampaignActivity.this)
										.setTitle("Rest")
										.setMessage("Take a long rest to reset all characters' hit points and spell slots.")
										.setPositiveButton("Long Rest", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												// Resets every creature through the campaign and
												// closes the drawer; the change is saved later, when
												// the user leaves the screen with back.
												AppManager.campaign.resetCreatures();
												drawerLayout.closeDrawer(GravityCompat.END);
											}
										}).create();
								dlg.show();
							}
							break;
							case R.id.nav_rules:
							{
								intent = new Intent(CampaignActivity.this, RulesActivity.class);
								CampaignActivity.this.startActivity(intent);
							}
							break;
							case R.id.nav_import:
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(CampaignActivity.this)
										.setTitle("Import")
										.setMessage("You can import entire adventures, encounters, characters, and notes by importing a Campaign file. View the tutorial for information on how to create a file yourself.")
										.setPositiveButton("Import", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												// Let the OS tell us what to do with it
												Intent intentGet = new Intent(Intent.ACTION_GET_CONTENT);
												// Any MIME type is accepted, and CATEGORY_OPENABLE
												// limits the picker to content that can be opened as
												// a stream; the chosen URI comes back under code
												// 2000.
												intentGet.setType("*/*");
												intentGet.addCategory(Intent.CATEGORY_OPENABLE);
												try
												{
													startActivityForResult(Intent.createChooser(intentGet, "Select a File to Import"), 2000);
												}
												catch (ActivityNotFoundException ex)
												{
													ex.printStackTrace();
													Log.e("IMPORT", ex.toString());
												}
											}
										}).setNeutralButton("View Tutorial", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												Intent intent = new Intent(CampaignActivity.this, WebActivity.class);
												intent.putExtra("PAGE", "tutorial_import_campaign");
												startActivity(intent);
											}
										});
								builder.create().show();
							}
							break;
							case R.id.nav_share:
							{
								dlg = new AlertDialog.Builder(CampaignActivity.this)
										.setTitle("Share")
										.setMessage("Create a campaign file that can be stored or shared with another device. To load the file, create a new campaign, then select the Load option.")
										.setPositiveButton("Create File", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												// The context passed in is used for the error dialog
												// the task may show.
												new ShareCampaignTask(CampaignActivity.this).execute();
											}
										}).create();
								dlg.show();
							}
							break;
							case R.id.nav_settings:
							{
								intent = new Intent(CampaignActivity.this, SettingsActivity.class);
								CampaignActivity.this.startActivity(intent);
							}
							break;
							case R.id.nav_about:
							{
								AboutPopup aboutPopup = new AboutPopup(CampaignActivity.this);
								aboutPopup.show(drawerLayout);
							}
							break;
							case R.id.nav_help:
							{
								AppManager.showHelpDialog(CampaignActivity.this);
							}
							break;
						}

						return true;
					}
				});
				View headerView = navView.getHeaderView(0);
				// Stores the drawer header's text views in fields so refreshUi can set the
				// campaign name there.
				subheaderView = headerView.findViewById(R.id.subheader);
				this.headerView = headerView.findViewById(R.id.header);

				LinearLayout headerLayout = headerView.findViewById(R.id.section_header);
				// The header grows by the status bar padding plus 95 dp; for example, a 24 px
				// status bar at density 2.0 gives 24 + 190 = 214 px. A zero result leaves the
				// layout height unchanged.
				int statusHeight = AppManager.applyStatusBarPadding(this, headerLayout);
				if (statusHeight > 0)
				{
					ViewGroup.LayoutParams params = headerView.getLayoutParams();
					params.height = statusHeight + (int) (95 * getResources().getDisplayMetrics().density);
				}

				bookPlaceholder = findViewById(R.id.book_placeholder);
				// After recreation the fragment manager restores the book fragment into the
				// placeholder, so the field, the placeholder's visibility and the tap-to-close
				// listener are set up again here.
				if (savedInstanceState != null)
				{
					bookFragment = (BookFragment) getSupportFragmentManager().findFragmentById(R.id.book_placeholder);
					if (bookFragment != null)
					{
						bookPlaceholder.setVisibility(View.VISIBLE);
					bookPlaceholder.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							closeBook();
						}
					});
					}
				}
			}
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("CampaignActivity", "onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_menu)
		{
			// The drawer opens from the END edge, the same edge closed after a long rest.
			drawerLayout.openDrawer(GravityCompat.END);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Hands this activity to AppManager on each resume, then refreshes so changes made on
		// other screens appear.
		AppManager.setContext(this);
		if (AppManager.campaign != null)
		{
			refreshUi();
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i("CampaignActivity", "onSaveInstanceState");
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// The toolbar's up arrow takes the same path as back, including the save or the closing of
		// the book.
		onBackPressed();
		return true;
	}

	/* S H A R E    C A M P A I G N    T A S K */
	private class ShareCampaignTask extends AsyncTask<Void, Void, File>
	{
		/**
		 * The progress bar is created in onPreExecute and removed in onPostExecute, both on the UI
		 * thread.
		 */
		private Context context = null;
		private ProgressBar progressBar = null;

		ShareCampaignTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected File doInBackground(Void... params)
		{
			File file = null;

			try
			{
				File path = new File(getCacheDir(), "xml");
				if (!path.exists())
				{
					path.mkdirs();
				}
				file = new File(path, AppManager.campaign.name + ".xml");
				FileWriter fstream = new FileWriter(file.getAbsoluteFile());
				BufferedWriter writer = new BufferedWriter(fstream);
				// The file wraps the campaign's XML and then each picture's encoded XML inside one
				// data element tagged version 5.
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				writer.write("<data version=\"5\">");
				String xml = AppManager.campaign.toXml();
				writer.write(xml);
				List<Picture> pictures = AppManager.campaign.allImages();
				for (Picture p : pictures)
				{
					xml = p.toXmlEncoded(true);
					writer.write(xml);
				}
				writer.write("</data>");
				writer.close();
			}
			catch (OutOfMemoryError err)
			{
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
				// building the encoded pictures can exhaust memory on large campaigns.
				err.printStackTrace();
				showError("Out of memory. Please try again.");
				file = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				showError(ex.getLocalizedMessage());
				file = null;
			}

			return file;
		}

		// Dialogs have to be created on the UI thread
		private void showError(final String message)
		{
			// doInBackground runs off the UI thread, so the error dialog is posted to it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog dlg = new AlertDialog.Builder(context).setTitle("Error").setMessage(message).setPositiveButton("OK", null).create();
					dlg.show();
				}
			});
		}

		@Override
		protected void onPostExecute(File file)
		{
			// Shares the file through a content URI from FileProvider, using the authority string
			// from resources; FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
			if (file != null)
			{
				try
				{
					String authority = getResources().getString(R.string.file_provider);
					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), authority, file);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_SUBJECT, AppManager.campaign.name);
					intent.putExtra(Intent.EXTRA_TEXT, "Transfer the attached campaign into Game Master 5th Edition by pressing the add campaign button and select the transfer option.");
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					intent.setDataAndType(contentUri, "text/*");
					startActivity(Intent.createChooser(intent, "Select location to store backup..."));
					file.deleteOnExit();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Clean-up runs whether or not sharing succeeded: the spinner is removed and touches
			// are accepted again.
			if (progressBar != null)
			{
				ContentFrameLayout parent = findViewById(android.R.id.content);
				parent.removeView(progressBar);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

		@Override
		protected void onPreExecute()
		{
			// Create a progress bar
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			progressBar.setLayoutParams(params);
			progressBar.setIndeterminate(true);
			progressBar.setKeepScreenOn(true);
			ContentFrameLayout parent = findViewById(android.R.id.content);
			parent.addView(progressBar);
			// FLAG_NOT_TOUCHABLE blocks all input to the window while the file is written, until
			// onPostExecute clears it.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
}
