/*
 * Lets the user pick a condition from a grid of buttons, read its definition and add it with an
 * optional numeric value. The constructor inflates the layout and caches its views, and show()
 * binds every button, resets the popup to the grid page and anchors it below a view. Tapping a
 * condition stores its type in the shared Condition and cross-fades to the definition page. There,
 * the back button fades back to the grid and the add button reports the Condition to the listener.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.common.IconTextView;
import com.belvatix.gamemaster5.common.PopupPresenter;
import com.belvatix.gamemaster5.model.Condition;
import com.belvatix.gamemaster5.model.Condition.ConditionType;
import com.belvatix.gamemaster5.util.UiUtils;

public class ConditionPopup extends PopupPresenter {
	/**
	 * Replaced on every show() call, so only the most recent caller is notified.
	 */
	private ConditionListener listener = null;

	/**
	 * Created once in the constructor, so each show() on the same popup fills in and hands out
	 * this same instance.
	 */
	private Condition conditionData;
	private View conditionsView;
	private View definitionView;
    private EditBoxText inputValue;
	private TextView definitionTitle;
	private TextView definitionBody;
	private Button addButton;
	private Button backButton;

	public interface ConditionListener {
		public void onConditionAdded(final Condition condition);
	}

	ConditionPopup(final Context context) {
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_conditions, null);

		conditionData = new Condition();

		conditionsView = contentView.findViewById(R.id.conditions);
		definitionView = contentView.findViewById(R.id.definition);
        inputValue = contentView.findViewById(R.id.input_value);
		definitionTitle = contentView.findViewById(R.id.definition_title);
		definitionBody = contentView.findViewById(R.id.definition_body);
		addButton = contentView.findViewById(R.id.button_add);
		backButton = contentView.findViewById(R.id.button_back);
	}

	/**
	 * Buttons whose id is not found in the inflated layout are skipped, so the layout can leave
	 * out any condition.
	 */
	protected void bindConditionButton(int button_id, final ConditionType type) {
		IconTextView button = contentView.findViewById(button_id);
		if (button != null) {
			button.icon.setImageResource(type.getIconResource());
			button.icon.setVisibility(View.VISIBLE);
			button.text.setText(type.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The type is stored before the page switch because showDefinition() reads its
					// name, description and tick flag from it.
					conditionData.type = type;
					showDefinition();
				}
			});
		}
	}

	public void show(final View anchor, final ConditionListener newListener) {
		listener = newListener;

        // Bind the buttons
		bindConditionButton(R.id.condition_marked, ConditionType.MARKED);
		bindConditionButton(R.id.condition_damage, ConditionType.DAMAGE);
		bindConditionButton(R.id.condition_regen, ConditionType.REGEN);
		bindConditionButton(R.id.condition_boost, ConditionType.BOOST);
		bindConditionButton(R.id.condition_penalty, ConditionType.PENALTY);
		bindConditionButton(R.id.condition_blinded, ConditionType.BLINDED);
		bindConditionButton(R.id.condition_charmed, ConditionType.CHARMED);
		bindConditionButton(R.id.condition_concentrating, ConditionType.CONCENTRATION);
		bindConditionButton(R.id.condition_deafened, ConditionType.DEAFENED);
		bindConditionButton(R.id.condition_frightened, ConditionType.FRIGHTENED);
		bindConditionButton(R.id.condition_grappled, ConditionType.GRAPPLED);
		bindConditionButton(R.id.condition_incapacitated, ConditionType.INCAPACITATED);
		bindConditionButton(R.id.condition_invisible, ConditionType.INVISIBLE);
		bindConditionButton(R.id.condition_paralyzed, ConditionType.PARALYZED);
		bindConditionButton(R.id.condition_petrified, ConditionType.PETRIFIED);
		bindConditionButton(R.id.condition_poisoned, ConditionType.POISONED);
		bindConditionButton(R.id.condition_prone, ConditionType.PRONE);
		bindConditionButton(R.id.condition_restrained, ConditionType.RESTRAINED);
		bindConditionButton(R.id.condition_stunned, ConditionType.STUNNED);
		bindConditionButton(R.id.condition_surprised, ConditionType.SURPRISED);
		bindConditionButton(R.id.condition_unconscious, ConditionType.UNCONSCIOUS);

		// Always opens on the grid page. The faded-out page's end actions leave its alpha at 1, so
		// setting visibility alone is enough here.
		conditionsView.setVisibility(View.VISIBLE);
		definitionView.setVisibility(View.INVISIBLE);
		// Both buttons start fully transparent and only fade in on the definition page.
		backButton.setAlpha(0);
		backButton.setClickable(false);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConditions();
			}
		});
		addButton.setAlpha(0);
		addButton.setClickable(false);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The value is read from the input even when the input is hidden for non-tick
                // types.
                conditionData.value = UiUtils.parseInt(inputValue.editText.getText().toString());
				if (listener != null) listener.onConditionAdded(conditionData);
				// The popup closes right after the listener returns, so the listener gets no
				// chance to keep it open.
				popupWindow.dismiss();
			}
		});

		// The width is a fixed dp value scaled by density, capped to fit the screen with a 16dp
		// margin on each side. For example, at density 2 and 720px wide: margin 32, min(336*2=672,
		// 720-64=656) = 656px.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int defaultWidth = 336;
        if (AppManager.isLandscape()) defaultWidth = 480;
		int margin = (int) (16 * metrics.density);
		int minDimension = (int) Math.min(defaultWidth * metrics.density, metrics.widthPixels - margin * 2);
		showAnchored(anchor, minDimension, ViewGroup.LayoutParams.WRAP_CONTENT, margin, PopupPlacement.BELOW);
	}

	/**
	 * Reverses showDefinition() with a 150ms linear cross-fade: definition out, grid in, back and
	 * add buttons faded out.
	 */
	protected void showConditions() {
		definitionView.setAlpha(1);
		definitionView.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(0)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// Setting INVISIBLE first and then restoring alpha 1 keeps the view ready
						// to be shown again without another fade.
						definitionView.setVisibility(View.INVISIBLE);
						definitionView.setAlpha(1);
					}
				})
				.start();
		// The view is made visible at alpha 0 before animating, or the fade-in would not be seen.
		conditionsView.setVisibility(View.VISIBLE);
		conditionsView.setAlpha(0);
		conditionsView.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(1)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						conditionsView.setVisibility(View.VISIBLE);
						conditionsView.setAlpha(1);
					}
				})
				.start();


		// Made unclickable before fading so the transparent buttons stop reacting to taps.
		backButton.setClickable(false);
		backButton.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(0)
				.start();
		addButton.setClickable(false);
		addButton.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(0)
				.start();
	}

	protected void showDefinition() {
        // Only tick-type conditions take a value; GONE also removes the input's space from the
        // layout.
        inputValue.setVisibility(conditionData.type.isTickType() ? View.VISIBLE : View.GONE);

        definitionTitle.setText(conditionData.type.getName());
		definitionBody.setText(conditionData.type.getDescription());

        conditionsView.setAlpha(1);
        conditionsView.animate()
                .setDuration(150)
                .setInterpolator(new LinearInterpolator())
                .alpha(0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        conditionsView.setVisibility(View.INVISIBLE);
                        conditionsView.setAlpha(1);
                    }
                })
                .start();
		definitionView.setVisibility(View.VISIBLE);
		definitionView.setAlpha(0);
		definitionView.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(1)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						definitionView.setVisibility(View.VISIBLE);
						definitionView.setAlpha(1);
					}
				})
				.start();


		// Made clickable immediately so taps work while the buttons are still fading in.
		backButton.setClickable(true);
		backButton.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(1)
				.start();
		addButton.setClickable(true);
		addButton.animate()
				.setDuration(150)
				.setInterpolator(new LinearInterpolator())
				.alpha(1)
				.start();
	}
}
