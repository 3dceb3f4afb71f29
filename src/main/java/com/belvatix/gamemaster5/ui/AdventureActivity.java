/*
 * Shows whichever adventure AppManager.adventure holds, and finishes with RESULT_CANCELED in
 * onCreate, onResume or refreshUi whenever none is set. The static instance lets tab fragments
 * call openBook(). That stacks a BookFragment over a placeholder on the back stack, and back, a
 * tap on the placeholder or a configuration change closes it. Screens started for a result pass
 * their object back in an AppManager field. onActivityResult files it by request code, clears that
 * field whatever the result, saves the owning campaign (adventure.base) and redraws.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.util.TabPagerAdapter;

import java.util.ArrayList;

/**
 * The adventure screen (AppManager.adventure), the counterpart of CampaignActivity: a header with the
 * adventure's name and picture, tabs for its characters, encounters and notes, and the book overlay.
 * Results of the screens its tabs open are written into the adventure, and the campaign is saved.
 */
public class AdventureActivity extends AppCompatActivity
{
	/**
	 * Each tab supplies its icon and a refresh() that refreshUi() calls whenever the tab's view
	 * exists.
	 */
	public static abstract class AdventureTabFragment extends Fragment
	{
		public abstract int getTabIconResId();
		public abstract void refresh();
	}

	private TextView nameView;
	private View portraitSection;
	private ImageView portraitImage;
	private TabLayout tabLayout;
	private TabPagerAdapter pagerAdapter;
	private ViewPager pager;
	private FrameLayout bookPlaceholder;
	/**
	 * Set in onCreate and not cleared here; fragments reach this activity through it.
	 */
	public static AdventureActivity instance;
	private BookFragment bookFragment;

	private void setupViewPager()
	{
		// Runs once from onCreate, after the adapter is created; without an adventure no tabs are
		// added.
		if (AppManager.adventure != null && pager != null)
		{
			ArrayList<AdventureTabFragment> tabs = new ArrayList<>();
			tabs.add(new AdventureCharactersFragment());
			tabs.add(new AdventureEncountersFragment());
			tabs.add(new AdventureNotesFragment());

			for (AdventureTabFragment f : tabs)
			{
				pagerAdapter.addFragment(f, "");
			}
			pager.setAdapter(pagerAdapter);

			// Keep all fragments alive
			pager.setOffscreenPageLimit(3);
			// Opens on the encounters tab, index 1 in the order added above.
			pager.setCurrentItem(1);
			if (tabLayout != null)
			{
				tabLayout.setupWithViewPager(pager);
				// setupWithViewPager creates the tabs from the adapter with the empty titles;
				// icons are then set by index, bounded by both counts.
				for (int i = 0; i < tabLayout.getTabCount() && i < tabs.size(); i++)
				{
					tabLayout.getTabAt(i).setIcon(tabs.get(i).getTabIconResId());
				}
			}
		}
	}

	public void refreshUi()
	{
		if (AppManager.adventure != null)
		{
			// Header
			if (nameView != null)
				nameView.setText(AppManager.adventure.name);
			// The image is only replaced when the header has a bitmap; without one the section is
			// hidden below.
			if (portraitImage != null && AppManager.adventure.header.getBitmap() != null)
			{
				portraitImage.setImageBitmap(AppManager.adventure.header.getBitmap());
			}
			if (portraitSection != null)
			{
				portraitSection.setVisibility((AppManager.adventure.header.getBitmap() != null) ? View.VISIBLE : View.GONE);
			}

			for (int i = 0; i < pagerAdapter.getCount(); i++)
			{
				AdventureTabFragment f = (AdventureTabFragment) pagerAdapter.getItem(i);
				// Fragments whose view is not created yet are skipped, since they have no views to
				// fill.
				if (f.getView() != null)
					f.refresh();
			}

			if (bookFragment != null)
			{
				// An open book is rebound so that it reflects edited data.
				bookFragment.bindContent();
			}
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void openBook(View sourceView, Object entry)
	{
		try
		{
			// The entry is stored in the static field before the fragment is created and
			// committed.
			BookFragment.pendingEntry = entry;
			bookFragment = new BookFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.popup_show, R.anim.popup_hide);
			transaction.add(R.id.book_placeholder, bookFragment);
			// On the back stack, so system back navigation can pop it as well as closeBook().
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
			// commit() throws IllegalStateException once the activity's state is saved; the book
			// then stays closed and the placeholder is not shown.
			e.printStackTrace();
			bookFragment = null;
		}
	}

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (AppManager.adventure != null)
		{
			// Only a RESULT_OK result is applied, and only these codes add new objects. Other
			// codes (5001, 11001, 11003, 6001, 8001) are only cleared below.
			if (resultCode == RESULT_OK)
			{
				switch (requestCode)
				{
					case 5000:
					case 5002:
						if (AppManager.encounter != null)
						{
							// The returned encounter is attached to this adventure before it is
							// added.
							AppManager.encounter.parent = AppManager.adventure;
							AppManager.adventure.encounters.add(AppManager.encounter);
						}
						break;
					case 11000:
						// Player characters belong to the campaign
						if (AppManager.monster != null)
						{
							// A monster with no id gets a fresh one from DataStore; an existing id
							// is kept.
							if (AppManager.monster.uniqueId == 0)
								AppManager.monster.uniqueId = DataStore.nextUid();
							AppManager.adventure.base.playerCharacters.add(AppManager.monster);
						}
						break;
					case 11002:
						if (AppManager.monster != null)
						{
							if (AppManager.monster.uniqueId == 0)
								AppManager.monster.uniqueId = DataStore.nextUid();
							AppManager.adventure.npcs.add(AppManager.monster);
						}
						break;
					case 6000:
						if (AppManager.item != null)
						{
							// Treasure goes into the encounter held in AppManager.encounter if one
							// is set (codes 6000 and 8000 do not clear it), otherwise into the
							// adventure's own items. Notes below follow the same rule.
							if (AppManager.encounter != null)
							{
								AppManager.encounter.treasure.add(AppManager.item);
							}
							else
							{
								AppManager.adventure.items.add(AppManager.item);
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
								AppManager.adventure.notes.add(AppManager.note);
							}
						}
						break;
				}
			}

			// Reset our variables
			switch (requestCode)
			{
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
			}

			// Save it
			AppManager.getDatabase().saveCampaign(AppManager.adventure.base, true);
			refreshUi();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open book first; only with no book does it leave, returning RESULT_OK
		// with a slide-out animation.
		if (bookFragment != null)
		{
			closeBook();
		}
		else
		{
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// An open book is closed on any configuration change this activity handles itself.
		closeBook();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		boolean dark = AppManager.getOption(AppManager.Option.DARK_MODE);
		// The theme must be set before super.onCreate() and setContentView() so that the inflated
		// views use it.
		setTheme(dark ? R.style.MainTheme_Dark : R.style.MainTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adventure);

		// Set before the adventure check, so it points here even when the activity finishes at
		// once.
		instance = this;

		if (getIntent().getBooleanExtra("SLIDE", false))
		{
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}

		// Setup
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppManager.applyStatusBarPadding(this, toolbar);

		if (AppManager.adventure != null)
		{
			nameView = findViewById(R.id.name);
			portraitSection = findViewById(R.id.portrait_section);
			portraitImage = findViewById(R.id.portrait_image);
			tabLayout = findViewById(R.id.tabs);
			pager = findViewById(R.id.pager);
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			bookPlaceholder = findViewById(R.id.book_placeholder);

			// Setup pager
			setupViewPager();

			// After recreation the fragment manager has already restored the book fragment; only
			// the reference, the placeholder's visibility and its tap handler need restoring.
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
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AppManager.setContext(this);
		if (AppManager.adventure != null)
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
	public boolean onSupportNavigateUp()
	{
		// The toolbar's up arrow behaves exactly like back, book closing included.
		onBackPressed();
		return true;
	}
}
