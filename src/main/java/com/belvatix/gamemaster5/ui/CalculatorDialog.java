/*
 * A dice and formula calculator shown as a centered popup. Each key button found in the layout for
 * the current mode is wired to onKeyPressed. Key presses append tokens to a DiceFormula, roll it
 * with an animation, pass it to a listener, or apply the result to a target monster's hit points.
 * The formula text is the state all the handlers share, and updateInput redraws it after each
 * change. The static show helpers build the dialog and call showAt.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.PopupPresenter;
import com.belvatix.gamemaster5.common.RateDialogHelper;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.DiceFormula;

public class CalculatorDialog extends PopupPresenter {
    /**
     * Any of these may be null, because each mode inflates a different layout and not every layout
     * has every view.
     */
    private TextView inputView, resultView, detailsView;

    private CalculatorDialog.Mode mode = CalculatorDialog.Mode.ROLL_PC;
    private DiceFormula calculator = new DiceFormula();
    private ResultListener listener = null;
    private Monster target = null;
    /**
     * Holds the time the roll animation has used so far. startRoll resets it to zero and each
     * animation step adds 0.05.
     */
    private Float rollDelay = 0.0f;

    CalculatorDialog(Context context, String title, CalculatorDialog.Mode mode, String current, Monster newTarget, ResultListener listener) {
        this.context = context;
        this.mode = mode;

        contentView = LayoutInflater.from(context).inflate(mode.getLayoutId(), null);
        target = newTarget;
        // Starts from the caller's formula so it can be edited, for example an existing HP or
        // formula value.
        calculator.setText(current);
        this.listener = listener;
        // Gather fields for later use.
        inputView = contentView.findViewById(R.id.input);
        resultView = contentView.findViewById(R.id.result);
        detailsView = contentView.findViewById(R.id.result_details);
        if (inputView != null)
            inputView.setText("");
        if (resultView != null)
            resultView.setText("");
        if (detailsView != null)
            detailsView.setText("");

        // One Key set serves all four layouts: keys with no view in the current layout are
        // skipped. The Key is stored as the view's tag so that shared listener code can read it
        // back.
        for (CalculatorDialog.Key key : CalculatorDialog.Key.values()) {
            View keyView = contentView.findViewById(key.getViewId());
            if (keyView != null) {
                if (keyView instanceof Button) {
                    Button keyButton = (Button) keyView;
                    keyButton.setTag(key);
                    keyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onKeyPressed((CalculatorDialog.Key) v.getTag());
                        }
                    });
                    keyButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return onKeyLongPressed((CalculatorDialog.Key) v.getTag());
                        }
                    });
                } else if (keyView instanceof ImageButton) {
                    ImageButton keyButton = (ImageButton) keyView;
                    keyButton.setTag(key);
                    keyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onKeyPressed((CalculatorDialog.Key) v.getTag());
                        }
                    });
                    keyButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return onKeyLongPressed((CalculatorDialog.Key) v.getTag());
                        }
                    });
                }
            }
        }
        updateInput();
    }

    /**
     * Rolls the formula again on every call and shows the new value. If dice were rolled and less
     * than 0.3 of delay has built up, it calls itself again 50 ms later, so the display flickers
     * through about six rolls. A formula with no dice shows its result and breakdown at once.
     */
    private void animateRoll() {
        DiceFormula.Result roll = DiceFormula.evaluateRoll(new DiceFormula.Request(calculator.getText(), target));
        if (resultView != null)
            resultView.setText(roll.rollValue.toString());
        if (detailsView != null)
            detailsView.setText("");
        if (!roll.rolled || rollDelay >= 0.3f) {
            if (detailsView != null)
                detailsView.setText(roll.display + " = ");
        } else {
            // Animate a roll
            rollDelay += 0.05f;
            // A Handler made with no arguments posts to the looper of the calling thread, which
            // here is the UI thread that handled the click.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    animateRoll();
                }
            }, 50);
        }
    }

    private void onKeyPressed(CalculatorDialog.Key key) {
        if (key == CalculatorDialog.Key.ROLL) {
            startRoll();
        } else if (key == CalculatorDialog.Key.EQUALS) {
            // Evaluates the formula once. Only input modes report the result, but every mode
            // closes the popup.
            DiceFormula.Result roll = DiceFormula.evaluateRoll(new DiceFormula.Request(calculator.getText(), target));
            if (mode.isInputMode() && listener != null)
                listener.onResult(roll, calculator);
            popupWindow.dismiss();
        } else if (key == CalculatorDialog.Key.HEAL || key == Key.TEMP_HP || key == Key.DAMAGE) {
            // An empty formula makes the HP keys do nothing, so a stray tap does not close the
            // dialog.
            if (calculator.getText().isEmpty())
                return;
            DiceFormula.Result roll = DiceFormula.evaluateRoll(new DiceFormula.Request(calculator.getText(), target));
            if (target != null) {
                int oldHP = target.hpCurrent;
                // Uses the absolute value so that a negative result can never turn healing into
                // damage or the other way round.
                int amountAbs = Math.abs(roll.rollValue);
                // Healing starts from zero when current HP is negative. For example, with HP at
                // -3, healing 5 gives 5.
                if (key == CalculatorDialog.Key.HEAL)
                    target.hpCurrent = amountAbs + Math.max(target.hpCurrent, 0);
                else if (key == Key.TEMP_HP)
                    target.hpTemp += amountAbs;
                else if (key == Key.DAMAGE) {
                    // Damage comes off temporary HP first, and only the excess reaches current HP.
                    // For example, with temp 4 and damage 10, temp becomes -6, current drops by 6,
                    // and then temp is reset to 0 below.
                    target.hpTemp -= amountAbs;
                    if (target.hpTemp < 0) {
                        target.hpCurrent = target.hpCurrent + target.hpTemp;
                    }
                }

                // Healing and the other adjustments may go over the maximum, so current HP is
                // capped here.
                if (target.hpCurrent > target.hpMax) {
                    target.hpCurrent = target.hpMax;
                }

                if (target.hpTemp < 0) {
                    target.hpTemp = 0;
                }

                // Counts each HP change made to a target under the key "rate_hp".
                RateDialogHelper.incrementCounter("rate_hp");
            }
            // The listener is called whether or not there is a target, so a caller can use the
            // rolled amount on its own.
            if (listener != null)
                listener.onResult(roll, calculator);
            popupWindow.dismiss();
        } else if (key == Key.DEL) {
            // Removes the end of the formula through the formula object, then redraws the input.
            calculator.trimTrailing();
            updateInput();
        } else {
            String val;
            // Maps each key to the token it appends. Dice keys append a single die such as "1d20",
            // DX appends "1n", and STR through CHA append "%1" through "%6" in that order. The
            // default case is reached only by a key with no token here that was also not handled
            // above.
            switch (key) {
                case NUM_0:
                    val = "0";
                    break;
                case NUM_1:
                    val = "1";
                    break;
                case NUM_2:
                    val = "2";
                    break;
                case NUM_3:
                    val = "3";
                    break;
                case NUM_4:
                    val = "4";
                    break;
                case NUM_5:
                    val = "5";
                    break;
                case NUM_6:
                    val = "6";
                    break;
                case NUM_7:
                    val = "7";
                    break;
                case NUM_8:
                    val = "8";
                    break;
                case NUM_9:
                    val = "9";
                    break;
                case D2:
                    val = "1d2";
                    break;
                case D4:
                    val = "1d4";
                    break;
                case D6:
                    val = "1d6";
                    break;
                case D8:
                    val = "1d8";
                    break;
                case D10:
                    val = "1d10";
                    break;
                case D12:
                    val = "1d12";
                    break;
                case D20:
                    val = "1d20";
                    break;
                case D100:
                    val = "1d100";
                    break;
                case DX:
                    val = "1n";
                    break;
                case STR:
                    val = "%1";
                    break;
                case DEX:
                    val = "%2";
                    break;
                case CON:
                    val = "%3";
                    break;
                case INT:
                    val = "%4";
                    break;
                case WIS:
                    val = "%5";
                    break;
                case CHA:
                    val = "%6";
                    break;
                case P_OPEN:
                    val = "(";
                    break;
                case P_CLOSE:
                    val = ")";
                    break;
                case OP_ADD:
                    val = "+";
                    break;
                case OP_MINUS:
                    val = "-";
                    break;
                case OP_MULT:
                    val = "*";
                    break;
                case OP_DIVIDE:
                    val = "/";
                    break;
                default:
                    throw new AssertionError();
            }
            if (val.isEmpty()) {
                return;
            }
            calculator.append(val);
            updateInput();
        }
    }

    /**
     * A long press on DEL clears the whole formula. For other keys it returns false, so the long
     * press is not consumed.
     */
    private boolean onKeyLongPressed(CalculatorDialog.Key key) {
        if (key == CalculatorDialog.Key.DEL) {
            calculator.setText("");
            updateInput();
            return true;
        } else {
            return false;
        }
    }

    private void startRoll() {
        rollDelay = 0.0f;
        // The roll sound plays only when containsVariable reports a match in the formula text.
        if (DiceFormula.containsVariable(calculator.getText()))
            AppManager.playRollSound();
        animateRoll();
    }

    public static void show(View anchor, String title, CalculatorDialog.Mode mode, Monster target) {
        showWithCallback(anchor, title, mode, "", target, null);
    }

    public static void showWithCallback(View anchor, String title, CalculatorDialog.Mode mode, String current, Monster target, ResultListener listener) {
        CalculatorDialog dlg = new CalculatorDialog(anchor.getContext(), title, mode, current, target, listener);
        dlg.showAt(anchor);
    }

    /**
     * An empty formula is shown as "0" instead of a blank field.
     */
    private void updateInput() {
        if (inputView != null) {
            String val = calculator.toDisplay(target);
            if (val.isEmpty())
                val = "0";
            inputView.setText(val);
        }
    }

    public interface ResultListener {
        void onResult(DiceFormula.Result result, DiceFormula formula);
    }

    /**
     * In portrait the width is 340 dp, capped by the screen width minus 16 dp on each side. With
     * density 3 and a 1080 px screen that gives min(1020, 1080 - 96) = 984 px. In landscape the
     * popup wraps its content.
     */
    public void showAt(View anchor) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int padding = (int) (16 * displayMetrics.density);
        int min = 340;  // Portrait mode is narrow.  Landscape mode should use the space provided.
        int width = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                (int) Math.min(min * displayMetrics.density, displayMetrics.widthPixels - 2 * padding) :
                ViewGroup.LayoutParams.WRAP_CONTENT;
        showCentered(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public enum Mode {
        ROLL_PC, INPUT_NUM, INPUT_FORMULA, INPUT_HP;

        /**
         * The default branch cannot be reached with the four current modes. It falls back to the
         * roll layout.
         */
        public int getLayoutId() {
            switch (this) {
                case ROLL_PC:
                    return R.layout.fragment_calculator_roll;
                case INPUT_NUM:
                    return R.layout.fragment_calculator_input_num;
                case INPUT_FORMULA:
                    return R.layout.fragment_calculator_input_formula;
                case INPUT_HP:
                    return R.layout.fragment_calculator_input_hp;
                default:
                    return R.layout.fragment_calculator_roll;
            }
        }

        /**
         * ROLL_PC is the only mode that does not report a result to the listener on EQUALS.
         */
        public Boolean isInputMode() {
            return this != ROLL_PC;
        }
    }

    public enum Key {
        NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9, D2, D4, D6, D8, D10, D12, D20, D100, DX, STR, DEX, CON, INT, WIS, CHA, P_OPEN, P_CLOSE, OP_ADD, OP_MINUS, OP_MULT, OP_DIVIDE, ROLL, EQUALS, DEL, HEAL, TEMP_HP, DAMAGE;

        /**
         * Indexed by ordinal, so the entries must follow the Key declaration order exactly, with
         * one id for each of the 37 keys. A key added without an id here would make getViewId
         * throw.
         */
        private static final int[] VIEW_IDS = new int[]{
                R.id.n0,
                R.id.n1,
                R.id.n2,
                R.id.n3,
                R.id.n4,
                R.id.n5,
                R.id.n6,
                R.id.n7,
                R.id.n8,
                R.id.n9,
                R.id.d2,
                R.id.d4,
                R.id.d6,
                R.id.d8,
                R.id.d10,
                R.id.d12,
                R.id.d20,
                R.id.d100,
                R.id.dx,
                R.id.ability_str,
                R.id.ability_dex,
                R.id.ability_con,
                R.id.ability_int,
                R.id.ability_wis,
                R.id.ability_cha,
                R.id.p_open,
                R.id.p_close,
                R.id.op_add,
                R.id.op_minus,
                R.id.op_mult,
                R.id.op_divide,
                R.id.roll,
                R.id.equals,
                R.id.del,
                R.id.heal,
                R.id.temp_hp,
                R.id.damage,
        };

        public int getViewId() {
            return VIEW_IDS[ordinal()];
        }
    }
}
