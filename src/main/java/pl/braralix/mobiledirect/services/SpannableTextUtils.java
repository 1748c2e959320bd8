/*
 * Static helpers for plain strings and styled Android text. The string helpers change letter case,
 * test regex matches and emptiness, and join values. Each span helper lays one span over the whole
 * text and does nothing when the text or the value is null. createFormatedText relies on this: it
 * runs the colour, size and style helpers in turn, so a caller passes null for any attribute it
 * wants to leave out.
 */
package pl.braralix.mobiledirect.services;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

public class SpannableTextUtils
{
	/**
	 * Title-cases the first character of every whitespace-separated word and keeps the rest as is,
	 * e.g. "hello  wORLD" gives "Hello  WORLD". Null and empty input come back unchanged.
	 */
	public static String capitalizeText(String text)
	{
		if ((text != null) && !text.isEmpty())
		{
			int textLength = text.length();
			StringBuilder output = new StringBuilder(textLength);

			boolean capitalize = true;
			for (int i = 0; i < textLength; i++)
			{
				char ch = text.charAt(i);

				// Any whitespace, including tabs and newlines, re-arms capitalization for the next
				// visible character.
				if (Character.isWhitespace(ch))
				{
					capitalize = true;
					output.append(ch);
				}
				else if (capitalize)
				{
					capitalize = false;
					output.append(Character.toTitleCase(ch));
				}
				else
				{
					output.append(ch);
				}
			}
			text = output.toString();
		}

		return text;
	}

	/**
	 * The pattern is compiled on every call and must match the whole input: "a.c" gives 1 for
	 * "abc" but 0 for "xabc". An invalid regex throws PatternSyntaxException.
	 */
	public static int checkRegexp(String input, String regex)
	{
		Pattern pattern = Pattern.compile(regex);

		return (pattern.matcher(input).matches() ? 1 : 0);
	}

	/**
	 * An Editable that is neither of the two checked classes keeps its spans, since oldSpans then
	 * stays null.
	 */
	public static void clearBackgroundColorSpans(Editable editable)
	{
		BackgroundColorSpan[] oldSpans = null;

		if (editable instanceof SpannableString)
		{
			SpannableString spannableString = (SpannableString)editable;
			oldSpans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
		}
		else if (editable instanceof SpannableStringBuilder)
		{
			SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder)editable;
			oldSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), BackgroundColorSpan.class);
		}

		if (oldSpans != null)
		{
			for (BackgroundColorSpan oldSpan : oldSpans)
			{
				if (oldSpan != null)
				{
					editable.removeSpan(oldSpan);
				}
			}
		}
	}


	public static SpannableString createFormatedText(CharSequence text, Integer color, Float fontSize, Integer styleId)
	{
		SpannableString spannableText = null;

		if (text != null)
		{
			spannableText = new SpannableString(text);

			setupTextColor(spannableText, color);
			setupTextSize(spannableText, fontSize);
			setupTextStyle(spannableText, styleId);
		}

		return spannableText;
	}

	/**
	 * Lowercases only the first character, e.g. "Hello World" becomes "hello World".
	 */
	public static String decapitalizeText(String text)
	{
		if ((text != null) && !text.isEmpty())
		{
			char[] charArray = text.toCharArray();
			charArray[0] = Character.toLowerCase(charArray[0]);
			text = new String(charArray);
		}

		return text;
	}

	/**
	 * True only when the array is non-null and every element is non-null and non-empty, so a call
	 * with no arguments returns true.
	 */
	public static boolean isTextNotEmpty(String... args)
	{
		boolean result = false;

		if (args != null)
		{
			result = true;

			for (String arg : args)
			{
				if ((arg == null) || arg.isEmpty())
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	@NonNull
	public static String joinAsText(@NonNull Object... items)
	{
		return joinAsTextWithSeparator(null, items);
	}

	@NonNull
	public static String joinAsTextWithSeparator(@Nullable String separator, @NonNull Object... items)
	{
		String result = "";
		int k = 0;

		if (items.length == 0)
			result = "";
		else if (items.length == 1)
			result = items[0].toString();
		else
		{
			StringBuilder stringBuilder = new StringBuilder();

			for (Object object : items)
			{
				if ((k > 0) && (separator != null))
					stringBuilder.append(separator);

				if (object == null)
					stringBuilder.append((Object)null);
				else
					stringBuilder.append(object.toString());

				k++;
			}

			result = stringBuilder.toString();
		}

		return result;
	}

	public static void setupBackgroundColor(SpannableString spannableString, Integer colorValue)
	{
		if ((spannableString != null) && (colorValue != null))
		{
			int textLength = spannableString.length();
			spannableString.setSpan(new BackgroundColorSpan(colorValue), 0, textLength, 0);
		}
	}

	public static void setupSuperscript(SpannableString spannableString)
	{
		if (spannableString != null)
		{
			int textLength = spannableString.length();
			spannableString.setSpan(new SuperscriptSpan(), 0, textLength, 0);
		}
	}

	public static void setupTextColor(Spannable spannableString, Integer colorValue)
	{
		if ((spannableString != null) && (colorValue != null))
		{
			int textLength = spannableString.length();
			spannableString.setSpan(new ForegroundColorSpan(colorValue), 0, textLength, 0);
		}
	}

	/**
	 * The float is truncated, so 14.7 becomes 14, and the size is in density-independent pixels
	 * because the span's dip flag is true.
	 */
	public static void setupTextSize(Spannable spannableString, Float textSize)
	{
		if ((spannableString != null) && (textSize != null))
		{
			int textLength = spannableString.length();
			spannableString.setSpan(new AbsoluteSizeSpan(textSize.intValue(), true), 0, textLength, 0);
		}
	}

	/**
	 * Only the style bits of the Typeface from FontManager become a StyleSpan, not the font
	 * family; a null Typeface adds nothing.
	 */
	public static void setupTextStyle(Spannable spannableString, Integer styleId)
	{
		if ((spannableString != null) && (styleId != null))
		{
			int textLength = spannableString.length();
			Typeface font = FontManager.getInstance().getFont(styleId);

			if (font != null)
			{
				spannableString.setSpan(new StyleSpan(font.getStyle()), 0, textLength, 0);
			}
		}
	}
}
