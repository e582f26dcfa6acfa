/*
 * Turns a button style JSON object into fixed display values and uses a default for each missing
 * key. The constructor reads the background, label, border, image and background-image sections in
 * turn. Colors go through FMSUtils.webColor, sizes given in dp are converted to pixels, and image
 * identifiers become TPAsset objects bound to the library. All resulting fields are final and
 * exposed by getters.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;

import org.json.JSONObject;

public class TPKnowledgeUIButtonStyle
{
	/**
	 * An empty JSON object yields only defaults, and since it has no image sections the null
	 * library and asset sizes are never used.
	 */
	public TPKnowledgeUIButtonStyle()
	{
		this(new JSONObject(), null, null);
	}
	
	public boolean hideLabelThumbnail() {
		return labelHideThumbnail;
	}

	/**
	 * When style has an "image" or "background-image" object, assetSizes must be non-null, because
	 * the image's size is looked up there.
	 */
	public TPKnowledgeUIButtonStyle(JSONObject style, TPLibrary library, JSONObject assetSizes)
	{
		FMSApplication context = FMSApplication.getInstance();
		JSONObject labelStyle;
		JSONObject imageStyle;
		JSONObject bgImageStyle;
		JSONObject borderStyle;
		String tmpString;

		// Load button background styling
		backgroundColor = FMSUtils.webColor(style.optString(kBackgroundColor, "#ffffff"));
		// Radius is given in dp, with a default of 6, and is converted to pixels for the current
		// device.
		radius = FMSDevice.dpToPx(context, style.optInt(kRadius, 6));
		dropShadow = style.optBoolean(kDropShadow, false);
		
		// Load button label styling
		labelStyle = style.optJSONObject(kLabel);
		if (labelStyle != null)
		{
			labelColor = FMSUtils.webColor(labelStyle.optString(kLabelColor, "#000000"));
			// Font size is kept as given, with a default of 20, and is not converted from dp here.
			labelFontSize = labelStyle.optInt(kLabelSize, 20);
			labelFontWeight = fontWeightFromString(labelStyle.optString(kLabelFontWeight, "regular"));
            labelHideThumbnail = labelStyle.optBoolean(kHideThumbnail, false);

			// Only "right" and "center" are recognized; a missing key reads as an empty string,
			// and that or any other value falls back to left.
			tmpString = labelStyle.optString(kLabelJustification);
			if (tmpString.equals(kJustifyRight))
			{
				labelJustification = JUSTIFY_RIGHT;
			}
			else if (tmpString.equals(kJustifyCenter))
			{
				labelJustification = JUSTIFY_CENTER;
			}
			else
			{
				labelJustification = JUSTIFY_LEFT;
			}
		}
		else
		{
			labelColor = FMSUtils.webColor("#000000");
			labelFontSize = 20;
			// Same value that fontWeightFromString returns for "regular" or for an unknown weight.
			labelFontWeight = R.style.tp_font_regular;
            labelHideThumbnail = false;
			labelJustification = JUSTIFY_LEFT;
		}
		
		// Load button border styling 
		borderStyle = style.optJSONObject(kBorderStyle);
		if (borderStyle != null)
		{
			borderColor = FMSUtils.webColor(borderStyle.optString(kBorderColor, "#c3c3c3"));
			// -1 marks a missing width. A given width is converted from dp, while the fallback of
			// 1 is used without conversion.
			int width = borderStyle.optInt(kBorderWidth, -1);
			if (width != -1)
			{
				borderWidth = FMSDevice.dpToPx(context, width);
			}
			else
			{
				borderWidth = 1;
			}
		}
		else
		{
			borderColor = FMSUtils.webColor("#c3c3c3");
			borderWidth = 1;
		}
		
		// Load button image styling
		imageStyle = style.optJSONObject(kImageStyle);
		if (imageStyle != null)
		{
			// A missing identifier reads as an empty string and a missing size as 0; the asset is
			// only created here, not downloaded.
			String imgIdentifier = imageStyle.optString(kIdentifier);
			imageAsset = TPAsset.assetWithName("image", "image", imgIdentifier, 
					assetSizes.optLong(imgIdentifier), library);
			
			tmpString = imageStyle.optString(kImageJustification);
			if (tmpString.equals(kJustifyRight))
			{
				imageJustification = JUSTIFY_RIGHT;
			}
			else if (tmpString.equals(kJustifyCenter))
			{
				imageJustification = JUSTIFY_CENTER;
			}
			else
			{
				imageJustification = JUSTIFY_LEFT;
			}
		}
		else
		{
			imageAsset = null;
			imageJustification = JUSTIFY_LEFT;
		}
		
		// Load button background image styling
		bgImageStyle = style.optJSONObject(kBackgroundImageStyle);
		if (bgImageStyle != null)
		{
			String imgIdentifier = bgImageStyle.optString(kIdentifier);
			backgroundImageAsset = TPAsset.assetWithName("backgroundImage", "image", imgIdentifier, 
					assetSizes.optLong(imgIdentifier), library);
		}
		else
		{
			backgroundImageAsset = null;
		}
	}
	
	public boolean hasDropShadow()
	{
		return dropShadow;
	}
	
	// Button image namespace
	public TPAsset getImageAsset()
	{
		return imageAsset;
	}

	public TPAsset getBackgroundImageAsset()
	{
		return backgroundImageAsset;
	}
	
	/**
	 * Maps a weight name to a style resource id. Names match case-sensitively, and any name not
	 * listed, including an empty string, stays regular.
	 */
	private int fontWeightFromString(String fontType)
	{
		int typefaceStyle = R.style.tp_font_regular;
		
		switch (fontType)
		{
		case kFontWeightThin:
			typefaceStyle = R.style.tp_font_thin;
			break;
		case kFontWeightRegular:
			typefaceStyle = R.style.tp_font_regular;
			break;
		case kFontWeightMedium:
			typefaceStyle = R.style.tp_font_medium;
			break;
		case kFontWeightLight:
			typefaceStyle = R.style.tp_font_light;
			break;
		case kFontWeightBold:
			typefaceStyle = R.style.tp_font_bold;
			break;
		case kFontWeightBlack:
			typefaceStyle = R.style.tp_font_black;
			break;
		}
		
		return typefaceStyle;
	}
	
	public int getLabelFontWeight()
	{
		return labelFontWeight;
	}
	
	public int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	public float getRadius()
	{
		return radius;
	}

	public int getLabelColor()
	{
		return labelColor;
	}

	public int getLabelFontSize()
	{
		return labelFontSize;
	}

	public int getLabelJustification() 
	{
		return labelJustification;
	}

	public int getBorderColor()
	{
		return borderColor;
	}

	public int getBorderWidth()
	{
		return borderWidth;
	}

	public int getImageJustification() 
	{
		return imageJustification;
	}
	
	/**
	 * Values returned by getLabelJustification and getImageJustification.
	 */
	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_RIGHT = 1;
	public static final int JUSTIFY_CENTER = 2;
	
	private static final String kBackgroundColor = "background";
	private static final String kRadius = "radius";
	private static final String kLabel = "label";
	/**
	 * Shares the key "color" with kBorderColor, as kLabelJustification shares "justify" with
	 * kImageJustification; each is read from a different sub-object.
	 */
	private static final String kLabelColor = "color";
	private static final String kLabelSize = "size";
	private static final String kLabelFontWeight = "weight";
	private static final String kHideThumbnail = "hide-thumbnail";
	private static final String kLabelJustification = "justify";
	private static final String kBorderStyle = "border";
	private static final String kBorderColor = "color";
	private static final String kBorderWidth = "width";
	private static final String kImageStyle = "image";
	private static final String kBackgroundImageStyle = "background-image";
	private static final String kIdentifier = "identifier";
	private static final String kImageJustification = "justify";
	private static final String kDropShadow = "dropshadow";

	private static final String kJustifyRight = "right";
	private static final String kJustifyCenter = "center";
	
	private static final String kFontWeightRegular = "regular";
	private static final String kFontWeightThin = "thin";
	private static final String kFontWeightLight = "light";
	private static final String kFontWeightMedium = "medium";
	private static final String kFontWeightBold = "bold";
	private static final String kFontWeightBlack = "black";
	
	/**
	 * Style resource id chosen by fontWeightFromString.
	 */
	private final int labelFontWeight;
	private final int backgroundColor;
	/**
	 * Corner radius in pixels, already converted from dp.
	 */
	private final int radius;
	private final int labelColor;
	private final int labelFontSize;
    private final boolean labelHideThumbnail;
	private final int labelJustification;
	private final int borderColor;
	private final int borderWidth;
	private final int imageJustification;
	private final TPAsset imageAsset;
	private final TPAsset backgroundImageAsset;
	private final boolean dropShadow;
}
