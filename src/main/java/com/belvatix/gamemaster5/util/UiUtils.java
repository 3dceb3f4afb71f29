package com.belvatix.gamemaster5.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.belvatix.gamemaster5.AppManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

@SuppressWarnings("WeakerAccess")
public class UiUtils {

    public static Random random = new Random();

	public static void flipAndAnimateHeight(boolean expand, final View front, final View back, final Runnable onEnd) {
		front.setRotationX(expand ? 180f : 0);
		front.animate().rotationXBy(expand ? 180f : -180f)
		               .setDuration(180)
		               .setInterpolator(new LinearInterpolator())
		               .setListener(new Animator.AnimatorListener() {
			               @Override
			               public void onAnimationStart(Animator animation) {
			               }

			               @Override
			               public void onAnimationEnd(Animator animation) {
				               if (onEnd != null)
					               onEnd.run();
			               }

			               @Override
			               public void onAnimationCancel(Animator animation) {
			               }

			               @Override
			               public void onAnimationRepeat(Animator animation) {
			               }
		               })
		               .start();
		back.measure(View.MeasureSpec.makeMeasureSpec(back.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
		             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int backHeight = back.getMeasuredHeight();
		ValueAnimator heightAnimator = expand ? ValueAnimator.ofInt(0, backHeight) : ValueAnimator.ofInt(backHeight, 0);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				UiUtils.setViewHeight(back, (int)animation.getAnimatedValue());
			}
		});
		heightAnimator.setDuration(180);
		heightAnimator.start();
	}

    public static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    public static Float parseFloatOr(String src, float def) {
        Float v = def;
        try {
            if (src.length() > 0) {
                v = Float.valueOf(src);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return v;
    }

    public static Integer parseInt(String src) {
        return parseIntOr(src, 0);
    }

    public static Integer parseIntOr(String src, int def) {
        Integer v = def;
        try {
            if (src.length() > 0) {
                v = Integer.valueOf(src);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return v;
    }

    public static Drawable toRoundedDrawable(Resources res, Bitmap bitmap) {

        Drawable ret = null;
        if (bitmap != null) {
            try {
                int dim = Math.min(bitmap.getWidth(), bitmap.getHeight());

                // Create a square canvas filled with white
                Bitmap circBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(circBitmap);
                canvas.drawColor(0xffffffff);

                // copy bitmap to the center of the square bitmap.
                canvas.drawBitmap(bitmap, (dim - bitmap.getWidth()) / 2, (dim - bitmap.getHeight()) / 2, null);

                // Create the rounded drawable and configure it
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, circBitmap);
                roundedBitmapDrawable.setCircular(true);
                ret = roundedBitmapDrawable;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    public static SpannableStringBuilder formatLabel(String label, String text) {
        return formatLabelWithMargin(label, text, true);
    }

    public static SpannableStringBuilder formatLabelWithMargin(String label, String text, Boolean indentSecondLine) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(label + ": " + text);
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (indentSecondLine) {
            DisplayMetrics dm = AppManager.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            ssb.setSpan(new LeadingMarginSpan.Standard(0, (int)(dm.density * 16)), 0, ssb.length(), 0);
        }
        return ssb;
    }

    public static SpannableStringBuilder formatSpacedLabel(String label, String text) {
        return formatSpacedLabelWithMargin(label, text, true);
    }

    public static SpannableStringBuilder formatSpacedLabelWithMargin(String label, String text, Boolean indentSecondLine) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(label.isEmpty() ? text : label + " " + text);
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (indentSecondLine) {
            DisplayMetrics dm = AppManager.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            ssb.setSpan(new LeadingMarginSpan.Standard(0, (int)(dm.density * 16)), 0, ssb.length(), 0);
        }
        return ssb;
    }

    public static String formatTime(int rounds) {
	    if (rounds >= 0) {
            Integer seconds = rounds * 6;
            Integer m = (int) Math.floor(seconds / 60);
            if (m > 0)
                return m.toString() + "m " + Integer.toString(seconds % 60) + "s";
            else
                return seconds.toString() + "s";
        }
        return"0s";
    }

    public static String ordinal(int i) {
        switch (i) {
            case 1:
                return "1st";
            case 2:
                return "2nd";
            case 3:
                return "3rd";
            default:
                return i + "th";
        }
    }

	public static int nextRandomInt() {
        return random.nextInt();
	}

    public static int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    public static String capitalize(String text) {
        if (text.length() > 0)
            return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        else
            return text;
    }

	public static void setViewHeight(View view, int height) {
	    ViewGroup.LayoutParams params = view.getLayoutParams();
	    params.height = height;
	    view.setLayoutParams(params);
    }

    public static void setupSpinner(Context context, Spinner spinner, String[] items)
    {
        setupSpinnerWithSelection(context, spinner, items, 0);

    }
    public static ArrayAdapter<String> setupSpinnerWithSelection(Context context, Spinner spinner, String[] items, int selected)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,	android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if(spinner != null)
        {
            spinner.setAdapter(adapter);
            // Make sure we are within bounds
            if (selected >= 0 && selected < items.length) {
                spinner.setSelection(selected);
            }
        }
        return adapter;
    }

    public static String formatSigned(int val) {
        return (val < 0) ? Integer.toString(val) : "+" + Integer.toString(val);
    }

    public static <T> ArrayList<T> sortedCopy(Collection<T> list, Comparator<? super T> comparator) {
        if (list != null) {
            try {
                ArrayList<T> copy = new ArrayList<>(list);
                Collections.sort(copy, comparator);
                return copy;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char x : text.toCharArray()) {
            switch (x) {
                case '\0':
                    // dropped
                    break;
                case '\u000B':
                    escaped.append(" ");
                    break;
                case '<':
                    escaped.append("&#60;");
                    break;
                case '>':
                    escaped.append("&#62;");
                    break;
                case '"':
                    escaped.append("&#34;");
                    break;
                case '&':
                    escaped.append("&#38;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(x);
                    break;
            }
        }
        return escaped.toString();
    }
}
