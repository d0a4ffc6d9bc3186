/*
 * Turns a JSONArray of page or feed items into views, in one of two ways: per item as an
 * ArrayAdapter for lists, grids and galleries, or eagerly by building whole layouts, namely a
 * horizontally paged phone grid and two tablet tile layouts. Layout options are read first, in a
 * constructor or in prepareLayout. On the phone paths, setItemView then computes each item's
 * sizes, gravities, colors and layout params into shared fields that the caller applies straight
 * away, so an item that sets no value keeps the previous item's. Images load through Volley, with
 * server-relative paths prefixed by the application's server. The eager builders report FAILED or
 * SUCCESS through OnJobCompleteListener.
 */
package com.fenrivio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are read from the JSONArray field by the overridden getCount and getView; the superclass's
 * own list is never filled by this class.
 */
public class AppsBuilderAdapter extends ArrayAdapter {
	private boolean imageDefaultEnabled;
	private boolean contactImage;
	private static final int SCROLL_HORIZONTAL_MARGIN = 20;
	/**
	 * Items to show, one JSONObject each; a null array makes getCount return 0.
	 */
	private JSONArray items;
	private Activity activity;
	/**
	 * Resource id of the layout inflated for each cell; compared with gallery_item and
	 * feed_list_item_no_margin to pick special handling.
	 */
	private int layout;
	private DisplayMetrics displayMetrics;
	/**
	 * Gates all image binding: when false, setBitmapImage hides the view instead of loading
	 * anything.
	 */
	private boolean showImage;
	private boolean isListView;
	/**
	 * Selects the feed JSON keys in prepareLayout and the fallback feed icon in setBitmapImage.
	 */
	private boolean isFeeds;
	/**
	 * Page-level layout options; setItemView replaces null with an empty object, so later lookups
	 * fall back to their defaults.
	 */
	private JSONObject layoutOption;
	/**
	 * nRows 0 means as many rows as fit. The margins are pixels parsed from the cell_margin array,
	 * in top, right, bottom, left order.
	 */
	private int nRows, nColumn, rowHeight, cellMarginTop, cellMarginBottom,
			cellMarginLeft, cellMarginRight;
	/**
	 * Written by setItemView for the current item and applied by getView or setGridLayout right
	 * after that call.
	 */
	private RelativeLayout.LayoutParams textParams, itemsContainerParams,
			itemParams, imgParams;
	/**
	 * Gravities chosen by setItemView for the cell area and the text container.
	 */
	private int textParamsGravity, itemParamsGravity;
	/**
	 * CENTER_INSIDE until setItemView picks a scale type from the image style.
	 */
	private ImageView.ScaleType imageScale = ImageView.ScaleType.CENTER_INSIDE;
	/**
	 * Gallery image size is only used for gallery_item. A textBgColor of 0 leaves the text
	 * container's children untouched.
	 */
	private int galleryImgHeight, galleryImgWidth, textBgColor;
	/**
	 * JSON key names read from string resources; the Old keys are the fallbacks read when an item
	 * lacks the current key.
	 */
	private String descJSkeyOld, titleJSkeyOld, descJSkey, titleJSkey, imageJSkey, imagesizekey;
	private String descJSstyle, titleJSstyle;
	/**
	 * A color of 0 means none has been chosen yet, and the layout's own text color stays.
	 */
	private int titleColor, descColor, textGravity;
	private RelativeLayout itemsContainer;
	/**
	 * Page alignment and scroll strings; setViewLayoutParams compares them case-insensitively.
	 */
	private String sLayoutScroll, sLayoutHalign, sLayoutValign;
	/**
	 * Percentage of screen width from the options, default 100; setGridLayout converts it in place
	 * to pixels.
	 */
	private int layoutWidth;
	/**
	 * Default cell options for items without their own "cell" object.
	 */
	private JSONObject cellOptions;
	/**
	 * Passed to every Utilities.setFont call.
	 */
	private boolean forceBlackFont;
	private boolean isTablet;
	/**
	 * Set by setItemView for each item and painted onto the layoutitem area.
	 */
	private Drawable cellBackground;
	private boolean imgSetAdjustViewBounds;
	private boolean imgresizable;
	private int imgdefaultsize;
    /**
     * Passed to the tablet color helpers for backgrounds and title colors.
     */
    private boolean isHome = false;

	/**
	 * Resets column, row, alignment and JSON-key settings from the style name and layoutOption.
	 * Two constructors and setGridLayout call it, so whatever it writes replaces earlier values,
	 * including a layoutWidth that setGridLayout had converted to pixels.
	 */
	private void prepareLayout(String style) {
		// A null style leaves nColumn at 0, which getView later treats as one column.
		nColumn = 0;

        if (style != null) {
        // Only the last character counts: "grid3" gives 3 columns, "grid5" gives 5, and anything
        // not ending in 1, 3, 4 or 5, such as "grid2" or "grid", gives 2.
        if (style.endsWith("1")) {
			nColumn = 1;
		} else if (style.endsWith("3")) {
			nColumn = 3;
		} else if (style.endsWith("4")) {
			nColumn = 4;
		} else if (style.endsWith("5")) {
			nColumn = 5;
		} else {
			nColumn = 2;
		}
        }

		// With options present, each missing key falls back on its own, for example layoutwidth to
		// 100 and layoutrows to 0. Without options, every value comes from string resource
		// defaults.
		if (layoutOption != null) {
			layoutWidth = layoutOption.optInt(
					activity.getString(R.string.layoutwidth), 100);
			sLayoutHalign = layoutOption.optString(
					activity.getString(R.string.layouthalign),
					activity.getString(R.string.valex_center));
			nRows = layoutOption.optInt(activity.getString(R.string.layoutrows),
					0);
			sLayoutValign = layoutOption.optString(
					activity.getString(R.string.layoutvalign),
					activity.getString(R.string.valex_middle));
			sLayoutScroll = layoutOption.optString(
					activity.getString(R.string.layoutmoving),
					activity.getString(R.string.valex_vertical));
		} else {
			layoutWidth = 100;
			sLayoutHalign = activity.getString(R.string.valex_fillx);
			nRows = 0;
			sLayoutValign = activity.getString(R.string.valex_fill);
			sLayoutScroll = activity.getString(R.string.valex_none);
		}

        // Rows are 133 dip on tablets and 80 dip in phone lists; phone grids take the rowheight
        // option in dips, default 80.
        if (Utilities.isTablet(activity)) {
            rowHeight = Utilities.getPixelsFromDips(activity, 133);
        } else {
            if (isListView) {
                rowHeight = Utilities.getPixelsFromDips(activity, 80);
            } else {
            rowHeight = Utilities.getPixelsFromDips(activity, layoutOption == null ? 80 : layoutOption
                    .optInt(activity.getString(R.string.rowheight), 80));
        }
        }

		// Feed items use one key per field, so the fallback keys equal the current ones. Other
		// items get an older key for title and description to fall back on. imagesizekey is only
		// set for feeds.
		if (isFeeds) {
			titleJSkeyOld = titleJSkey = activity
					.getString(R.string.jskey_feed_title_key1);
			titleJSstyle = activity.getString(R.string.jskey_feed_title_style1);
			descJSkeyOld = descJSkey = activity
					.getString(R.string.jskey_feed_description_key1);
			descJSstyle = activity
					.getString(R.string.jskey_feed_description_style1);
			imageJSkey = activity.getString(R.string.jskey_feed_image_key1);
			imagesizekey = activity.getString(R.string.jskey_feed_image_size1);
		} else {
			titleJSkey = activity.getString(R.string.jskey_title_key1);
			titleJSkeyOld = activity.getString(R.string.jskey_title_key);
			titleJSstyle = activity.getString(R.string.jskey_title_style1);
			descJSkey = activity.getString(R.string.jskey_description_key1);
			descJSkeyOld = activity.getString(R.string.jskey_description_key);
			descJSstyle = activity.getString(R.string.jskey_description_style1);
			imageJSkey = activity.getString(R.string.jskey_image_key1);
		}



		// Calling prepareLayout again, as setGridLayout does, turns images back on even after
		// setOptions or setJSImageKey hid them.
		showImage = true;
	}

	/**
	 * Minimal constructor: no items, layout options or display metrics are set, so getCount stays
	 * 0 until setItems supplies an array.
	 */
	public AppsBuilderAdapter(Activity activity, int layout) {
		super(activity, layout);
		this.activity = activity;
        isListView = false;
        isTablet = Utilities.isTablet(this.activity);
    }

	/**
	 * Also sizes the hosting view. It reads the style, sets the GridView column count when the
	 * view is one, and gives the view RelativeLayout params. Their width is layoutWidth percent of
	 * the screen, and their height depends on nRows.
	 */
	public AppsBuilderAdapter(Activity activity, int layout, JSONArray items,
			JSONObject layoutOptions, boolean isFeeds, View view, String style) {
		super(activity, layout);
		this.activity = activity;
		this.layout = layout;
		this.items = items;
		this.layoutOption = layoutOptions;
		this.isFeeds = isFeeds;
		prepareLayout(style);
		if (view instanceof GridView) {
			((GridView) view).setNumColumns(nColumn);
			view.setVerticalScrollBarEnabled(false);
		}
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// Example: a 1080 px wide screen with layoutwidth 80 gives 1080 * 80 / 100 = 864 px.
		int viewWidth = displayMetrics.widthPixels * layoutWidth / 100;
		int viewHeight;
		if (nRows < 1) {
			// no fixed row count: as many rows as fit on the screen
			nRows = displayMetrics.heightPixels / rowHeight;
			viewHeight = LayoutParams.WRAP_CONTENT;
		} else {
			// Only top (index 0) and bottom (index 2) are read here. An entry that is not an
			// Integer, such as 4.5, throws ClassCastException, and a missing one throws
			// JSONException; either way both margins become 0.
			JSONArray marginArray = layoutOption.optJSONArray("cell_margin");
			if (marginArray != null) {
				try {
					cellMarginTop = Utilities.getPixelsFromDips(activity,
							(Integer) marginArray.get(0));
					cellMarginBottom = Utilities.getPixelsFromDips(activity,
							(Integer) marginArray.get(2));
				} catch (Exception e) {
					cellMarginTop = 0;
					cellMarginBottom = 0;
				}
			}
			// Height covers every row plus its top margin: 3 rows of 240 px with a 30 px top
			// margin give 3 * 270 = 810 px.
			viewHeight = nRows * (rowHeight + cellMarginTop);
		}
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
				viewWidth, viewHeight);
		// Alignment rules from the layout options are added before the params are attached to the
		// view.
		setViewLayoutParams(viewParams);
		view.setLayoutParams(viewParams);
	}

	/**
	 * List constructor with constant 80 dip rows and no items or style; nColumn stays 0 until
	 * getView turns it into one column.
	 */
	public AppsBuilderAdapter(Activity activity, int layout, boolean isListView) {
		super(activity, layout);
		this.activity = activity;
		this.layout = layout;
		this.isListView = isListView;
		this.showImage = true;
        this.isTablet = Utilities.isTablet(this.activity);
        this.rowHeight = Utilities.getPixelsFromDips(this.activity, 80);
        displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
	}

	/**
	 * Takes no style, so nColumn starts at 0 and getView later makes it one column. For
	 * gallery_item it sets the image size; for other layouts it reads the top and bottom cell
	 * margins.
	 */
	public AppsBuilderAdapter(Activity activity, int layout, JSONArray items,
			JSONObject layoutOptions, boolean isFeeds, boolean isListView,
			boolean isHome) {
		super(activity, layout);
		this.activity = activity;
		this.layout = layout;
		this.items = items;
		this.layoutOption = layoutOptions;
		this.isFeeds = isFeeds;
		this.isListView = isListView;
        this.isTablet = Utilities.isTablet(this.activity);
        this.isHome = isHome;
        displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
		prepareLayout(null);

		// Tablet gallery images are 248 by 196 dip, wide in landscape and tall in portrait. On
		// phones they are square at a quarter of the screen width, e.g. 1080 / 4 = 270 px.
		if (this.layout == R.layout.gallery_item) {
			if (Utilities.isTablet(this.activity)) {
                int ori = Utilities.getScreenOrientation(this.activity);
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    this.galleryImgHeight = Utilities.getPixelsFromDips(this.activity, 196);
                    this.galleryImgWidth = Utilities.getPixelsFromDips(this.activity, 248);
                } else {
                    this.galleryImgHeight = Utilities.getPixelsFromDips(this.activity, 248);
                    this.galleryImgWidth = Utilities.getPixelsFromDips(this.activity, 196);
                }
            } else
				this.galleryImgWidth = this.galleryImgHeight = displayMetrics.widthPixels / 4;
		} else if (layoutOption != null) {
			// As in the other constructor, a missing or non-Integer entry resets both margins to
			// 0.
			JSONArray marginArray = layoutOption.optJSONArray("cell_margin");
			if (marginArray != null) {
				try {
					cellMarginTop = Utilities.getPixelsFromDips(activity,
							(Integer) marginArray.get(0));
					cellMarginBottom = Utilities.getPixelsFromDips(activity,
							(Integer) marginArray.get(2));
				} catch (Exception e) {
					cellMarginTop = 0;
					cellMarginBottom = 0;
				}
			}
		}
	}

	/**
	 * Only hideimg is read: true hides images, and anything else shows them, including a missing
	 * key. A null options object leaves showImage as it was.
	 */
	public void setOptions(JSONObject options) {
		if (options != null)
			showImage = !options.optBoolean("hideimg", false) ? true : false;
	}

	@Override
	public int getCount() {
		// Counts the JSONArray, not the superclass's list, so a null array reads as an empty
		// adapter.
		return items != null ? items.length() : 0;
	}

	/**
	 * Binds one item. With no view to recycle, it inflates the layout and caches the child views
	 * in a ViewHolder. It then calls setItemView to compute this item's params and colors and
	 * applies them along with the image, title, description and distance. A JSONException from
	 * getString is logged, and the partly bound view is still returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		int columnNr = 0;
		int itemHeight = 0;

		// Recycled views reuse the holder stored in their tag, so view lookups and font setup run
		// only when a view is inflated.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			v = vi.inflate(layout, parent, false);
			// Gallery cells only have an image, sized from the dimensions computed in the
			// constructor.
			if (this.layout == R.layout.gallery_item) {
				holder.image = (NetworkImageView) v.findViewById(R.id.image);
				ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
				lp.height = galleryImgHeight;
				lp.width = galleryImgWidth;
				holder.image.setLayoutParams(lp);
			} else {
				holder.image = (NetworkImageView) v.findViewById(R.id.image);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.description = (TextView) v.findViewById(R.id.desc);
				// The distance row is optional in the layout; its parts stay null when absent, and
				// binding later checks layoutDistance before using them.
				if (v.findViewById(R.id.layoutDistance) != null) {
					holder.layoutDistance = (LinearLayout) v
							.findViewById(R.id.layoutDistance);
					if (v.findViewById(R.id.imgDistance) != null)
						holder.imageDistance = (ImageView) v
								.findViewById(R.id.imgDistance);
					if (v.findViewById(R.id.distance) != null)
						holder.distance = (TextView) v
								.findViewById(R.id.distance);
				}

				// A missing style nulls the holder's reference, so the title, description or
				// distance is skipped for this view and for every reuse of it.
				if (holder.title != null && titleJSstyle != null)
					Utilities.setFont(activity, null, holder.title,
							titleJSstyle, false, forceBlackFont);
				else
					holder.title = null;
				if (holder.description != null && descJSstyle != null)
					Utilities.setFont(activity, null, holder.description,
							descJSstyle, false, forceBlackFont);
				else
					holder.description = null;
				if (holder.distance != null && descJSstyle != null) {
					Utilities.setFont(activity, null, holder.distance,
							descJSstyle, false, forceBlackFont);
				} else
					holder.distance = null;
			}

			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject vObj = null;
		try {
			vObj = items.optJSONObject(position);
			// Gallery items only load their image and return early, skipping setItemView.
			if (layout == R.layout.gallery_item) {
				this.setBitmapImage(vObj.optString(imageJSkey, ""),
						holder.image);

				return v;
			} else {
				// the item's own cell options, else the page's
				JSONObject itemCellOptions = cellOptions;
				// Phones only: an item's cell object replaces the page cell options unless it is
				// the empty object "{}". Tablets always use the page options here.
				if (!isTablet && items.optJSONObject(position).optJSONObject("cell") != null) {
					if (!items.optJSONObject(position).optJSONObject("cell")
							.toString().equalsIgnoreCase("{}"))
					itemCellOptions = items.optJSONObject(position).optJSONObject(
							"cell");
				}

				JSONObject itemLayoutOption = vObj
						.optJSONObject("layoutoption");
				JSONObject pageoption = vObj.optJSONObject("pageoption");
				// An item whose pageoption has disabled true gets clickable and focusable set; all
				// others get both cleared. In an AdapterView a clickable child handles its own
				// touches, so the list's item click does not fire for that item.
				if ((pageoption == null) || !pageoption.has("disabled")) {
					v.setClickable(false);
					v.setFocusable(false);
				} else {
					Boolean isDisabled;
					try {
						isDisabled = pageoption.optBoolean("disabled", false);
					} catch (Exception e) {
						isDisabled = false;
					}
					if (isDisabled) {
						v.setClickable(true);
						v.setFocusable(true);
					} else {
						v.setClickable(false);
						v.setFocusable(false);
					}
				}

                // List rows wrap their content; grid cells take the constant rowHeight.
                itemHeight = isListView ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : this.rowHeight;
                int itemWidth = 0;

                // An nColumn of 0 is turned into 1 for the rest of the adapter's life, which gives
                // full-width cells.
                if (nColumn > 0) {
                    itemWidth = displayMetrics.widthPixels / nColumn;
                } else {
                    nColumn = 1;
                    itemWidth = displayMetrics.widthPixels;
                }

                columnNr = position % nColumn;
                int lineNr = position / nColumn;

                // Must run before the params below are used, because it replaces itemParams,
                // imgParams, textParams and the colors for this item.
                setItemView(v, itemCellOptions, columnNr, lineNr, itemWidth,
                        itemHeight);

                // The 5 dip margins go onto the image params just built, while grid cells get the
                // configured cell margins on the whole item instead.
                if (isListView) {
                    imgParams.setMargins(
                            Utilities.getPixelsFromDips(activity, 5),
                            Utilities.getPixelsFromDips(activity, 5),
                            Utilities.getPixelsFromDips(activity, 5),
                            Utilities.getPixelsFromDips(activity, 5));
				} else {
					itemParams.setMargins(cellMarginLeft, cellMarginTop,
							cellMarginRight, cellMarginBottom);
				}

				// layoutitem takes the cell size, vertical gravity and background. With no
				// background it is cleared to transparent, so a recycled view does not keep the
				// previous item's background.
				if (v.findViewById(R.id.layoutitem) != null) {
					v.findViewById(R.id.layoutitem).setLayoutParams(itemParams);
					((RelativeLayout) v.findViewById(R.id.layoutitem))
							.setGravity(itemParamsGravity);
					if (cellBackground != null) {
						// setBackground was added in API 16; older versions use
						// setBackgroundDrawable.
						if (Utilities.hasJellyBean())
							v.findViewById(R.id.layoutitem)
									.setBackground(cellBackground);
						else
							((RelativeLayout) v.findViewById(R.id.layoutitem))
									.setBackgroundDrawable(cellBackground);
					} else {
						((RelativeLayout) v.findViewById(R.id.layoutitem))
								.setBackgroundColor(Color.TRANSPARENT);
					}
				}

				if (v.findViewById(R.id.layoutitemcont) != null) {
				}

				// Image
				if (holder.image != null && showImage) {
					if (imgParams != null && holder.image != null) {
						holder.image.setLayoutParams(imgParams);
						holder.image.setScaleType(imageScale);
					}

					// contactImage builds the path from the item's type: type "shop" loads
					// /images/default/category/shop.png from the server. A missing type throws
					// JSONException and ends binding for this view.
					if (contactImage) {
						setBitmapImage(
								"/images/default/category/"
										+ vObj.getString("type") + ".png",
								holder.image);
					} else {
						// List rows with no image URL hide the image. Grids still call
						// setBitmapImage with the empty string, which for feeds falls back to the
						// feed icon.
						if (isListView
								&& TextUtils.isEmpty(vObj.optString(imageJSkey,
										""))) {
							holder.image.setVisibility(View.GONE);
						} else {
                            String urlImage = vObj.optString(imageJSkey, "");
							setBitmapImage(urlImage, holder.image);
						}
					}
				} else if (holder.image != null) {
					// With images turned off, the view is hidden without loading.
					holder.image.setVisibility(View.GONE);
				}

				// TextView container
				RelativeLayout textContainer = ((RelativeLayout) v
						.findViewById(R.id.desctitlecontainer));
				if (textContainer != null) {
					// This padding is only set for lists; grid items keep whatever the layout or
					// an earlier bind gave them.
					if (isListView) {
						textContainer.setPadding(
								Utilities.getPixelsFromDips(activity, 4),
								Utilities.getPixelsFromDips(activity, 4),
								Utilities.getPixelsFromDips(activity, 4),
								Utilities.getPixelsFromDips(activity, 4));
					}

					if (textParams != null) {
						textContainer.setLayoutParams(textParams);
						textContainer.setGravity(textParamsGravity);
					}
					// A non-zero textBgColor is painted on each child of the text container rather
					// than on the container itself. The default 0xFFFFFF from setItemView has zero
					// alpha, so it paints them transparent.
					if (textBgColor != 0) {
						for (int i = 0; i < textContainer.getChildCount(); i++)
							textContainer.getChildAt(i)
									.setBackgroundColor(textBgColor);
					}
				}

				// Title
				if (holder.title != null) {
					// The title comes from the current key, else from the old key. It is shown
					// when non-empty unless layoutoption.hideTitle is true.
					holder.title.setGravity(textGravity);
					String titleString = "";
					if (vObj.has(titleJSkey)) {
						titleString = vObj.getString(titleJSkey);
					} else if (vObj.has(titleJSkeyOld)) {
						titleString = vObj.getString(titleJSkeyOld);
					}

					if (!TextUtils.isEmpty(titleString)
							&& (itemLayoutOption == null
									|| !itemLayoutOption.has("hideTitle") || !itemLayoutOption
									.optBoolean("hideTitle", false))) {
						holder.title.setVisibility(View.VISIBLE);
						holder.title.setText(titleString);
					} else
						holder.title.setVisibility(View.GONE);
					// A 0 titleColor leaves the layout's own color; otherwise the last color
					// setItemView chose is applied.
					if (titleColor != 0)
						holder.title.setTextColor(titleColor);

				}

				// Description
				if (holder.description != null) {
					holder.description.setGravity(textGravity);
					String descString = "";
					if (vObj.has(descJSkey)) {
						descString = vObj.getString(descJSkey);
					} else if (vObj.has(descJSkeyOld)) {
						descString = vObj.getString(descJSkeyOld);

					}
					// The description stays visible when it is empty but the item has a distance,
					// so the distance row can still show. hideDescription true hides it
					// regardless.
					if ((TextUtils.isEmpty(descString) && TextUtils.isEmpty(vObj
							.optString("distance", "")))
							|| (itemLayoutOption != null
									&& itemLayoutOption.has("hideDescription") && itemLayoutOption
										.optBoolean("hideDescription", false))) {
						holder.description.setVisibility(View.GONE);
					} else {
						holder.description.setVisibility(View.VISIBLE);
						holder.description.setText(descString);
						// The location icon is tinted with descColor and made as tall as the dip
						// value getFontSize returns for the description style. The distance text
						// comes from getDistanceString.
						if (vObj.has("distance") && holder.layoutDistance != null) {
							Drawable distanceIcon = activity.getResources()
									.getDrawable(R.drawable.ic_location);
							distanceIcon.setColorFilter(descColor,
									PorterDuff.Mode.SRC_ATOP);
							holder.imageDistance
									.setImageDrawable(distanceIcon);
							holder.imageDistance.getLayoutParams().height = Utilities
									.getPixelsFromDips(
											activity,
											Utilities.getFontSize(
													activity, descJSstyle));
							holder.distance.setText(Utilities
									.getDistanceString(vObj
											.optDouble("distance")));
							holder.layoutDistance.setVisibility(View.VISIBLE);
						}
					}
					// The description color also goes to the distance text when that view exists.
					if (descColor != 0) {
						holder.description.setTextColor(descColor);
						if (holder.distance != null)
							holder.distance.setTextColor(descColor);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Fonts are applied only when getView inflates a new view, so this must be set before views
	 * are created to affect all of them.
	 */
	public void setBlackFont(boolean black) {
		this.forceBlackFont = black;
	}

	/**
	 * Builds a tablet feed mosaic into the view's ScrollView. A GridLayout with 3 columns in
	 * portrait or 4 in landscape is filled block by block, each block placing a few items as 1x1
	 * and 2x2 tiles. The listener gets FAILED for an empty feed, or SUCCESS once all items are
	 * placed. With no activity set on the adapter, nothing runs and no callback is made.
	 */
	public void setFeedGridTabletLayout(final Activity activity, View view,
			String style, Object clickListener,
			OnJobCompleteListener onJobCompleteListener) {
		int index = 0;
		// selects the tile pattern of each block of items
		int feedBlock = -1;
		if (this.activity != null) {
			((RelativeLayout) view.findViewById(R.id.layoutscrollcont))
					.setPadding(15, 15, 15, 15);
			// Metrics are re-read here so the cell width follows the current screen size and
			// orientation.
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);

			int nColumn = 0;
			int landscape = activity.getResources().getConfiguration().orientation;

			if (landscape == Configuration.ORIENTATION_PORTRAIT)
				nColumn = 3;
			else
				nColumn = 4;
			int cellWidth = 0;
			// The 30 px match the 15 px padding on each side of layoutscrollcont. E.g. 800 px in
			// portrait gives (800 - 30) / 3 = 256 px cells, and 2x2 tiles of 512 px.
			cellWidth = (displayMetrics.widthPixels - 30) / nColumn;

			ScrollView scroll = (ScrollView) view
					.findViewById(R.id.layoutcontainer);
			scroll.removeAllViews();

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scroll.setLayoutParams(layoutParams);

			// Children go left to right and wrap after nColumn columns; a tile's row and column
			// spans let a 2x2 tile occupy two rows.
			GridLayout mainLayoutItems = new GridLayout(this.activity);
			mainLayoutItems.setOrientation(GridLayout.HORIZONTAL);
			mainLayoutItems.setColumnCount(nColumn);
			mainLayoutItems.setRowCount(2);
			scroll.addView(mainLayoutItems);

			if (this.items.length() <= 0) {
				onJobCompleteListener
						.callback(AppsBuilderApplication.ABResult.FAILED);
			} else {
				// Each pass lays out one block and returns the next unused index. feedBlock starts
				// at -1, and Java's % keeps the sign, so -1 % 5 and -1 % 6 match no pattern and
				// the first pass adds nothing. Real blocks then cycle through patterns 0, 1, 2 and
				// so on.
				while (index < this.items.length()) {
					if (nColumn == 4)
						index = addLandscapeFeedView(activity, mainLayoutItems,
								feedBlock, index, cellWidth, clickListener);
					else
						index = addPortraitFeedView(activity, mainLayoutItems,
								feedBlock, index, cellWidth, clickListener);
					feedBlock++;
				}
				onJobCompleteListener
						.callback(AppsBuilderApplication.ABResult.SUCCESS);
			}
		}

	}

	/**
	 * Builds a tablet grid of non-feed items as a TableLayout, one row per LinearLayout of nFields
	 * equally sized cells, and swaps it into the view's ScrollView. The style decides how many
	 * cells each row has and which of them get an item. Empty cells stay as invisible
	 * placeholders, so filled ones keep their positions.
	 */
	private void setGridTabletLayout(final Activity activity, final View view,
			String style, Object clickListener,
			OnJobCompleteListener onJobCompleteListener, boolean isHome) {
		if (this.activity != null) {
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);

			TableLayout table = new TableLayout(activity);

			table.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			table.setStretchAllColumns(true);

			LayoutInflater inflater = activity.getLayoutInflater();
			int nFields = 3;
			int cellWidth;
			int cellHeight;
			int landscape = activity.getResources().getConfiguration().orientation;

			int gravity = Gravity.LEFT;

			// Cells are square at a third of the screen width in portrait or a quarter in
			// landscape, e.g. 1200 px in landscape gives 300 px cells. All three branches compute
			// the same size.
			if (style.equalsIgnoreCase("creative_alt")) {
				if (landscape == Configuration.ORIENTATION_PORTRAIT) {
					nFields = 3;
					cellHeight = displayMetrics.widthPixels / 3; // 3
					// columns
				} else {
					nFields = 4;
					cellHeight = displayMetrics.widthPixels / 4; // 4
																	// columns
				}
				cellWidth = cellHeight;

			} else if (style.equalsIgnoreCase("creative_rect")) {
				if (landscape == Configuration.ORIENTATION_PORTRAIT) {
					nFields = 3;
				} else {
					nFields = 4;
				}
				cellWidth = cellHeight = displayMetrics.widthPixels / nFields;
			} else {
				if (landscape == Configuration.ORIENTATION_PORTRAIT) {
					nFields = 3;
				} else {
					nFields = 4;
				}
				cellWidth = cellHeight = displayMetrics.widthPixels / nFields;
			}

			// row counter; creative2 starts on an odd row
			int row = 0;

			// The style then overrides the cells per row: creative_rect uses one, list_sx and
			// list_dx use two aligned left or right, and other styles keep 3 or 4.
			if (style.equalsIgnoreCase("standard")) {
				gravity = Gravity.LEFT;
			} else if (style.equalsIgnoreCase("creative_rect")) {
				nFields = 1;
				gravity = Gravity.LEFT;
			} else if (style.equalsIgnoreCase("list_sx")) {
				gravity = Gravity.LEFT;
				nFields = 2;
			} else if (style.equalsIgnoreCase("list_dx")) {
				gravity = Gravity.RIGHT;
				nFields = 2;
			} else if (style.equalsIgnoreCase("creative2")) {
				gravity = Gravity.LEFT;
				row = 1;
			}

			if (items.length() <= 0) {
				onJobCompleteListener
						.callback(AppsBuilderApplication.ABResult.FAILED);
			} else {
				int index = 0;
				// One table row per pass. index only advances when a cell is filled, so the loop
				// keeps adding rows until every item has found a cell.
				while (index < items.length()) {
					TableRow row1 = new TableRow(activity);
					row1.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));

					LinearLayout layout = new LinearLayout(
							this.activity);
					layout.setGravity(gravity);

					// Every cell is inflated and added as INVISIBLE first. A cell skipped by the
					// style's pattern, or by running out of items, stays as a blank placeholder.
					for (int cell = 0; cell < nFields; cell++) {
						View listItem = inflater.inflate(this.layout, layout,
								false);
						listItem.setLayoutParams(new LayoutParams(cellWidth,
								cellHeight));
						listItem.setVisibility(View.INVISIBLE);
						layout.addView(listItem);
						if (index >= items.length())
							continue;

						// creative_alt: row 0 fills only cell 1. Later rows fill the cells whose
						// parity differs from the row's, so row 1 fills cells 0 and 2, and row 2
						// fills cells 1 and 3.
						if (style.equalsIgnoreCase("creative_alt")) {
							if (row == 0 && cell != 1)
								continue;
							if ((row % 2 != 0 && cell % 2 != 0)
									|| (row % 2 == 0 && cell % 2 == 0))
								continue;

						} else if (style.equalsIgnoreCase("creative1")
								|| style.equalsIgnoreCase("creative2")) {
							// creative1 and creative2 fill cells up to the row number, a staircase
							// where row 0 gets one item, row 1 two, and so on up to nFields.
							// creative2 starts at row 1, so its first row already holds two.
							if (row < cell)
								continue;
						} else if (style.equalsIgnoreCase("creative_rect")) {
							// creative_rect alternates the single cell's side by item index: even
							// items go left in portrait and right in landscape.
							if (landscape == Configuration.ORIENTATION_PORTRAIT) {
								if ((index % 2 == 0))
									layout.setGravity(Gravity.LEFT);
								else
									layout.setGravity(Gravity.RIGHT);
							} else {
								if ((index % 2 == 0))
									layout.setGravity(Gravity.RIGHT);
								else
									layout.setGravity(Gravity.LEFT);
							}
						}

						JSONObject vObj = items.optJSONObject(index);
						JSONObject cellFeedOption = vObj
								.optJSONObject("cell");
						// Background and title color come from the item's cell object through the
						// tablet color helpers.
						Drawable bg = Utilities.getTabletCellBackground(
								activity, isHome, cellFeedOption);
						int textColor = Utilities.getTabletTitleColor(
								activity, isHome, cellFeedOption);

						View background = listItem
								.findViewById(R.id.layoutitem);
						NetworkImageView image = (NetworkImageView) listItem
								.findViewById(R.id.image);
						TextView title = (TextView) listItem
								.findViewById(R.id.title);
						if (Utilities.hasJellyBean())
							background.setBackground(bg);
						else
							background.setBackgroundDrawable(bg);

						Utilities.setFont(this.activity, null, title,
								this.activity
										.getString(R.string.jskey_title_style1),
								false, forceBlackFont);
						// The title is read from "name", else from "nome".
						title.setText(vObj.has("name") ? vObj.optString("name")
								: vObj.optString("nome"));
						title.setTextColor(textColor);

						String imgTemp = vObj.optString(imageJSkey, "");
						// Without an image the title fills the whole cell and is centered.
						if (TextUtils.isEmpty(imgTemp)) {
							RelativeLayout.LayoutParams tempParam = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							title.setLayoutParams(tempParam);
							title.setGravity(Gravity.CENTER);
						} else {
							setBitmapImage(imgTemp, image);
						}
						// clickListener must implement both OnTouchListener and OnClickListener,
						// or these casts throw ClassCastException. The index stored as tag lets
						// the listener find the item.
						listItem.setOnTouchListener((OnTouchListener) clickListener);
						listItem.setClickable(true);
						listItem.setOnClickListener((OnClickListener) clickListener);
						listItem.setTag(index);
						listItem.setVisibility(View.VISIBLE);
						index++;
					}
					row1.addView(layout);
					table.addView(row1);
					row++;
				}

				((ScrollView) view.findViewById(R.id.layoutcontainer))
						.removeAllViews();
				((ScrollView) view.findViewById(R.id.layoutcontainer))
						.setLayoutParams(new RelativeLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));
				((ScrollView) view.findViewById(R.id.layoutcontainer))
						.addView(table);
				// Reported only after the finished table has replaced the ScrollView's old
				// content.
				onJobCompleteListener
						.callback(AppsBuilderApplication.ABResult.SUCCESS);

			}
		}
	}

	/**
	 * Recycled views keep the ViewHolder of the layout they were inflated from; views created
	 * before a change are not re-inflated.
	 */
	public void setLayout(int layout) {
		this.layout = layout;
	}

	/**
	 * Chooses how to show a bitmap by comparing its width with the view's width. If the bitmap is
	 * wider than the view, or above half of it, it is set as is; above 75 percent the image view
	 * is also stretched to its parent. At or below half, the bitmap is not shown and the view gets
	 * a tinted feed background instead. For a 400 px view: 500 px and 250 px bitmaps are set
	 * directly, 350 px also stretches, and 150 px gets the background. A view not yet laid out has
	 * width 0, so any bitmap takes the first branch.
	 */
	final void setImageView(Activity activity, View view,
			ImageView imageViewOriginal, Bitmap imageBitmap) {

		// if image bmp is wider than the view, applies the image
		if (imageBitmap.getWidth() > view.getWidth()) {
			imageViewOriginal.setImageBitmap(imageBitmap);
			// if image bmp is more than 75% of view it fills the view
		} else if (imageBitmap.getWidth() > view.getWidth() * 75 / 100) {
			imageViewOriginal.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			imageViewOriginal.getLayoutParams().height = LayoutParams.MATCH_PARENT;

			imageViewOriginal.setImageBitmap(imageBitmap);
		} else if (imageBitmap.getWidth() > view.getWidth() * 50 / 100) {
			imageViewOriginal.setImageBitmap(imageBitmap);
			// else the background gets a tinted drawable
		} else {
			int color = Utilities.getTabletFeedBackground(activity);
			Drawable colorDraw = activity.getResources().getDrawable(
					R.drawable.background_feed_graphic);
			// MULTIPLY tints the graphic with the tablet feed color.
			colorDraw.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			if (Utilities.hasJellyBean()) {

				imageViewOriginal.setBackground(colorDraw);
			} else {
				imageViewOriginal.setBackgroundDrawable(colorDraw);
			}

		}
		imageViewOriginal.invalidate();
	}

	/**
	 * Lays one landscape block into the 4-column grid and returns the index after it. By feedBlock
	 * % 5: pattern 0 puts a 2x2 tile first and then four 1x1 tiles, 1 puts it third, and 4 puts it
	 * second. Pattern 2 is one row of four 1x1 tiles, and 3 is two 2x2 tiles. Every big-tile
	 * pattern covers two full rows, 8 cells. Each slot consumes an index even past the last item;
	 * tabletFill leaves those tiles invisible, which keeps the last block's shape.
	 */
	private int addLandscapeFeedView(Activity activity,
			GridLayout mainLayoutItems, int feedBlock, int index,
			int cellWidth, Object clickListener) {
		int caseFeed = feedBlock % 5;
		int listViewIndex = 0;
		int widthItems = 0;
		int heightItems = 0;
		int xSpec;
		int ySpec;

		switch (caseFeed) {
			case 0:
				for (int i = 0; i < 5; i++) {
					switch (i) {
						case 0:
							widthItems = cellWidth * 2;
							heightItems = cellWidth * 2;
							ySpec = 2;
							xSpec = 2;
							break;
						default:
							widthItems = cellWidth;
							heightItems = cellWidth;
							ySpec = 1;
							xSpec = 1;
							break;
					}
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			case 1:
				for (int i = 0; i < 5; i++) {
					switch (i) {
						case 2:
							widthItems = cellWidth * 2;
							heightItems = cellWidth * 2;
							ySpec = 2;
							xSpec = 2;
							break;
						default:
							widthItems = cellWidth;
							heightItems = cellWidth;
							ySpec = 1;
							xSpec = 1;
							break;
					}
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			case 2:
				for (int i = 0; i < 4; i++) {
					widthItems = cellWidth;
					heightItems = cellWidth;
					ySpec = 1;
					xSpec = 1;
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			case 3:
				for (int i = 0; i < 2; i++) {
					widthItems = cellWidth * 2;
					heightItems = cellWidth * 2;
					ySpec = 2;
					xSpec = 2;
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			case 4:
				for (int i = 0; i < 5; i++) {
					switch (i) {
						case 1:
							widthItems = cellWidth * 2;
							heightItems = cellWidth * 2;
							ySpec = 2;
							xSpec = 2;
							break;
						default:
							widthItems = cellWidth;
							heightItems = cellWidth;
							ySpec = 1;
							xSpec = 1;
							break;
					}
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			default:
				break;
		}
		return index;
	}

	/**
	 * Portrait counterpart for a 3-column grid, by feedBlock % 6. Patterns 0 and 3 put a 2x2 tile
	 * before two 1x1 tiles, 1 puts it between them, and 2, 4 and 5 are a row of three 1x1 tiles.
	 * Big-tile patterns cover 4 + 2 = 6 cells, two full rows. As in landscape, slots past the last
	 * item consume an index and become invisible tiles.
	 */
	private int addPortraitFeedView(Activity activity,
			GridLayout mainLayoutItems, int feedBlock, int index,
			int cellWidth, Object clickListener) {
		int caseFeed = feedBlock % 6;
		int listViewIndex = 0;
		int widthItems = 0;
		int heightItems = 0;
		int xSpec;
		int ySpec;

		switch (caseFeed) {
			case 0:
			case 3:
				for (int i = 0; i < 3; i++) {
					switch (i) {
						case 0:
							widthItems = cellWidth * 2;
							heightItems = cellWidth * 2;
							ySpec = 2;
							xSpec = 2;
							break;
						default:
							widthItems = cellWidth;
							heightItems = cellWidth;
							ySpec = 1;
							xSpec = 1;
							break;
					}

					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}

				break;
			case 1:
				for (int i = 0; i < 3; i++) {
					switch (i) {
						case 1:
							widthItems = cellWidth * 2;
							heightItems = cellWidth * 2;
							ySpec = 2;
							xSpec = 2;
							break;
						default:
							widthItems = cellWidth;
							heightItems = cellWidth;
							ySpec = 1;
							xSpec = 1;
					}
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
			case 2:
			case 4:
			case 5:
				for (int i = 0; i < 3; i++) {
					widthItems = cellWidth;
					heightItems = cellWidth;
					ySpec = 1;
					xSpec = 1;
					listViewIndex = index;
					index++;
					tabletFill(activity, mainLayoutItems, listViewIndex,
							clickListener, widthItems, heightItems, ySpec,
							xSpec);
				}
				break;
		}
		return index;
	}

	/**
	 * Adds one tile to the grid and binds item listViewIndex to it. The tile is always added with
	 * its size and spans; an index past the last item leaves the tile's content invisible, so the
	 * space stays reserved.
	 */
	private void tabletFill(Activity activity, GridLayout grid,
			int listViewIndex, Object clickListener, int widthItems,
			int heightItems, int ySpec, int xSpec) {

		// The FrameLayout wrapper is the grid child that carries the GridLayout params.
		ViewGroup frame = new FrameLayout(this.activity);
		View listItem = activity.getLayoutInflater().inflate(
				R.layout.tablet_grid_feed_item, frame, false);
		frame.addView(listItem);
		GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams();
		itemParams.width = widthItems;
		itemParams.height = heightItems;
		// An UNDEFINED start lets GridLayout place each tile in the next free spot that fits its
		// row and column spans.
		itemParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, ySpec);
		itemParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, xSpec);
		grid.addView(frame, itemParams);
		if (listViewIndex >= this.items.length()) {
			listItem.setVisibility(View.INVISIBLE);
			return;
		}
		JSONObject vObj = this.items.optJSONObject(listViewIndex);
		TextView title = (TextView) listItem.findViewById(R.id.title);
		ImageView image = (ImageView) listItem.findViewById(R.id.image);
		Utilities.setFont(this.activity, null, title, this.activity
				.getString(R.string.jskey_feed_title_style1), false,
				forceBlackFont);
		// Feed tiles always use the feed title and image keys, whatever setJSTitleKeys or
		// setJSImageKey stored.
		title.setText(vObj.optString(
				this.activity.getString(R.string.jskey_feed_title_key1), ""));
		String tempImage = vObj.optString(this.activity
				.getString(R.string.jskey_feed_image_key1), "");
		// setBitmapImageTablet ignores showImage and leaves the tile unchanged for an empty URL.
		setBitmapImageTablet(activity, tempImage, image);
		listItem.setOnTouchListener((OnTouchListener) clickListener);
		listItem.setClickable(true);
		listItem.setOnClickListener((OnClickListener) clickListener);
		listItem.setTag(listViewIndex);

	}

	/**
	 * For up to size items starting at offset, and stopping at the end of the array, runs
	 * setBitmapImage on a new NetworkImageView that is never attached to the screen. Items without
	 * the image key are skipped. A non-object entry makes getJSONObject throw; that is logged and
	 * the loop continues. E.g. offset 10 and size 5 on 12 items touches items 10 and 11.
	 */
	public void prefetch(int offset, int size) {
		for (int i = offset, count = 0; i < items.length() && count < size; i++, count++) {
			try {
				if (items.getJSONObject(i).has(imageJSkey)) {
					NetworkImageView imageView = new NetworkImageView(
							activity);
					setBitmapImage(
							items.optJSONObject(i).optString(imageJSkey, ""), imageView);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the array reference without notifying observers, so a bound AdapterView shows the
	 * change only after notifyDataSetChanged or another refresh.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}

	/**
	 * Overrides the description style and current key; the fallback key descJSkeyOld keeps its
	 * value.
	 */
	public void setJSDescriptionKeys(String descJSstyle, String descJSkey) {
		this.descJSstyle = descJSstyle;
		this.descJSkey = descJSkey;
	}

	/**
	 * Both the current and the fallback title key end up set to titleJSkey, so the title lookup
	 * uses only the given key.
	 */
	public void setJSTitleKeys(String titleJSstyle, String titleJSkey) {
		this.titleJSstyle = titleJSstyle;
		this.titleJSkeyOld = titleJSkey;
		this.titleJSkey = titleJSkeyOld;
	}

	/**
	 * showImage replaces any value setOptions set, and a later prepareLayout call sets it back to
	 * true.
	 */
	public void setJSImageKey(String imgJSkey, boolean imgresizable,
			int imgdefaultsize, boolean showImage) {
		this.imgresizable = imgresizable;
		this.imgdefaultsize = imgdefaultsize;
		this.imageJSkey = imgJSkey;
		this.showImage = showImage;
	}

	/**
	 * Used for items without their own "cell" object; tablets in getView always use these.
	 */
	public void setCellOptions(JSONObject cellOptions) {
		this.cellOptions = cellOptions;
	}

	/**
	 * Builds a horizontally paged phone grid inside the view's
	 * ViewPagerCompatHorizontalScrollView. Items fill columns of nRows cells top to bottom,
	 * columns run left to right, and the page indicator gets one entry per screen of nColumn *
	 * nRows items. The activity must be an ActionBarActivity with a support action bar, whose
	 * height comes off the usable height. Any exception while building items reports FAILED,
	 * otherwise SUCCESS; a null activity does nothing.
	 */
	public void setGridLayout(final Activity activity, View view,
			String style, Object clickListener,
			OnJobCompleteListener onJobCompleteListener) {
		if (activity != null) {
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			prepareLayout(style);

			int actionbarHeight = ((ActionBarActivity) activity)
					.getSupportActionBar().getHeight();

			if (nRows < 1) {
				// no fixed row count: as many rows as fit on the screen
				nRows = (displayMetrics.heightPixels - actionbarHeight) / rowHeight;
			}

			// When the rows don't fit, rowHeight shrinks to share the space. 1752 px usable and 8
			// set rows of 240 px need 1920, so rows become 1752 / 8 = 219 px. With automatic rows,
			// 1752 / 240 gives 7 rows, whose 1680 px fit unchanged.
			if (displayMetrics.heightPixels - actionbarHeight <= rowHeight
					* nRows) {
				rowHeight = (displayMetrics.heightPixels - actionbarHeight)
						/ nRows;
			}

			// layoutWidth turns from a percentage into pixels here: 80 percent of 1080 px is 864
			// px, giving 288 px cells for 3 columns. The next prepareLayout call resets it to the
			// percentage.
			layoutWidth = displayMetrics.widthPixels * layoutWidth / 100;
			int cellWidth = layoutWidth / nColumn;

			LinearLayout scrollContainer = new LinearLayout(activity);

            ViewPagerCompatHorizontalScrollView scroll = (ViewPagerCompatHorizontalScrollView) view
                    .findViewById(R.id.layoutscroll);
			scroll.removeAllViews();

            LinearLayout pageIndicator = (LinearLayout) view.findViewById(R.id.page);
            pageIndicator.removeAllViews();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    layoutWidth, LayoutParams.WRAP_CONTENT);
            // The indicator takes the page alignment rules and is then pinned to the bottom with a
            // 10 px margin.
            setViewLayoutParams(layoutParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = 10;

            pageIndicator.setLayoutParams(layoutParams);

            // Pages are the item count divided by nColumn * nRows, rounded up: 25 items with 3
            // columns of 4 rows give 25 / 12 = 2, plus 1 for the remainder, so 3 pages.
            int count = items.length() % (nColumn * nRows) == 0 ? items.length() / (nColumn * nRows) : items.length() / (nColumn * nRows) + 1;
            scroll.setPageIndicator(pageIndicator, count);

			scrollContainer.setOrientation(LinearLayout.HORIZONTAL);
			scrollContainer.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			scroll.addView(scrollContainer);

			// Scroll height counts every row with both its vertical margins, e.g. 4 * (240 + 10 +
			// 10) = 1040 px.
			int scrollHeight = (rowHeight + cellMarginBottom + cellMarginTop)
					* nRows;

			RelativeLayout.LayoutParams testAdapParams2 = new RelativeLayout.LayoutParams(
					layoutWidth, scrollHeight);
			setViewLayoutParams(testAdapParams2);

			scroll.setLayoutParams(testAdapParams2);

			// items / nRows + 1 columns cover every item, with a spare column when the count
			// divides evenly. 25 items in rows of 4 give 7 columns, the last holding item 24.
			for (int i = 0; i < items.length() / nRows + 1; i++) {
				LinearLayout column = new LinearLayout(activity);
				column.setOrientation(LinearLayout.VERTICAL);
				column.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				scrollContainer.addView(column);
			}
			try {
				for (int i = 0; i < items.length(); i++) {
					int columnNr = i / nRows;
					int lineNr = i % nRows;
					JSONObject item = this.items.getJSONObject(i);

					// the item's own cell options, else the page's
					JSONObject itemCellOptions = cellOptions;
					// Unlike getView, an empty "cell" object also replaces the page options here,
					// and tablets use it too.
					if (item.optJSONObject("cell") != null) {
						itemCellOptions = this.items.getJSONObject(i).optJSONObject(
								"cell");
					}

					LayoutInflater vi = activity.getLayoutInflater();
					View v = vi
							.inflate(
									layout,
									(ViewGroup) scrollContainer
											.getChildAt(columnNr), false);

					setItemView(v, itemCellOptions, columnNr, lineNr, cellWidth,
							rowHeight);

					((ViewGroup) scrollContainer.getChildAt(columnNr))
							.addView(v);
					// The holder is built only to reach the child views for binding; it is not
					// stored on the view.
					ViewHolder holder = new ViewHolder();

					holder.image = (NetworkImageView) v.findViewById(R.id.image);
					holder.title = (TextView) v.findViewById(R.id.title);
					holder.description = (TextView) v.findViewById(R.id.desc);

					if (v.findViewById(R.id.layoutDistance) != null) {
						holder.layoutDistance = (LinearLayout) v
								.findViewById(R.id.layoutDistance);
						if (v.findViewById(R.id.imgDistance) != null)
							holder.imageDistance = (ImageView) v
									.findViewById(R.id.imgDistance);
						if (v.findViewById(R.id.distance) != null)
							holder.distance = (TextView) v
									.findViewById(R.id.distance);
					}

					if (holder.title != null && titleJSstyle != null)
						Utilities.setFont(activity, null, holder.title,
								titleJSstyle, false, forceBlackFont);

					if (holder.description != null && descJSstyle != null)
						Utilities.setFont(activity, null, holder.description,
								descJSstyle, false, forceBlackFont);

					if (holder.distance != null && descJSstyle != null) {
						Utilities.setFont(activity, null, holder.distance,
								descJSstyle, false, forceBlackFont);
					} else
						holder.distance = null;

					try {
						JSONObject itemLayoutOption = item
								.optJSONObject("layoutoption");
						JSONObject pageoption = item
								.optJSONObject("pageoption");
						// A disabled item gets setEnabled(false), and one with disabled false is
						// made clickable. A disabled view does not pass touches to its
						// OnTouchListener or perform clicks, even after the listener setup below.
						if ((pageoption != null)
								&& pageoption.has("disabled")) {
							Boolean isDisabled;
							try {
								isDisabled = pageoption.optBoolean("disabled",
										false);
							} catch (Exception e) {
								isDisabled = false;
							}
							if (isDisabled) {
								v.setEnabled(false);
							} else {
								v.setClickable(true);
								v.setFocusable(true);
							}
						}

						// Shrinks the cell width by the right margin, e.g. 288 - 10 = 278 px. The
						// margins are set after the params are attached, on the same object the
						// view now holds.
						itemParams.width = itemParams.width - cellMarginRight;
						v.findViewById(R.id.layoutitem).setLayoutParams(
								itemParams);
						itemParams.setMargins(cellMarginLeft, cellMarginTop,
								cellMarginRight, cellMarginBottom);

						if (cellBackground != null) {
							try {
								if (Utilities.hasJellyBean())
									v.findViewById(R.id.layoutitem)
											.setBackground(cellBackground);
								else
									v.findViewById(R.id.layoutitem)
											.setBackgroundDrawable(cellBackground);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 0 is fully transparent, clearing any background from the layout.
							v.findViewById(R.id.layoutitem).setBackgroundColor(
									0);
						}

						if (holder.image != null && showImage) {
							if (imgParams != null && holder.image != null) {
								holder.image.setAdjustViewBounds(false);
								holder.image.setLayoutParams(imgParams);
								holder.image.setScaleType(imageScale);
							}
							setBitmapImage(item.optString(imageJSkey, ""),
									holder.image);
						} else if (holder.image != null) {
							holder.image.setVisibility(View.GONE);
						}

						RelativeLayout textContainer = (RelativeLayout) v
								.findViewById(R.id.desctitlecontainer);
						if (textContainer != null) {
							// A 5 px horizontal padding in raw pixels, not converted from dips.
							textContainer.setPadding(5, 0, 5, 0);

							if (textParams != null) {
								textContainer.setLayoutParams(textParams);
							}
							if (textBgColor != 0) {
								for (int i1 = 0; i1 < textContainer
										.getChildCount(); i1++)
									textContainer.getChildAt(i1)
											.setBackgroundColor(textBgColor);
							}
						}

						// Title
						if (holder.title != null) {
							holder.title.setGravity(textGravity);
							String titleString = "";
							if (item.has(titleJSkey)) {
								titleString = item.getString(titleJSkey);
							} else if (item.has(titleJSkeyOld)) {
								titleString = item.getString(titleJSkeyOld);

							}
							// Unlike getView, the title color is applied only when the title is
							// shown.
							if (TextUtils.isEmpty(titleString)
									|| (itemLayoutOption != null && itemLayoutOption
											.has("hideTitle") && itemLayoutOption
											.optBoolean("hideTitle", false))) {
								holder.title.setVisibility(View.GONE);
							} else {
								holder.title.setVisibility(View.VISIBLE);
								holder.title.setText(titleString);
								if (titleColor != 0)
									holder.title.setTextColor(titleColor);
							}
						}

						if (holder.description != null) {
							holder.description.setGravity(textGravity);
							String descString = "";
							if (item.has(descJSkey)) {
								descString = item.getString(descJSkey);
							} else if (item.has(descJSkeyOld)) {
								descString = item.getString(descJSkeyOld);

							}
							if ((TextUtils.isEmpty(descString) && TextUtils
									.isEmpty(item.optString("distance")))
									|| (itemLayoutOption != null
											&& itemLayoutOption
													.has("hideDescription") && itemLayoutOption
												.optBoolean(
														"hideDescription",
														false))) {
								holder.description.setVisibility(View.GONE);
							} else {
								holder.description.setVisibility(View.VISIBLE);
								holder.description.setText(descString);

								if (item.has("distance")
										&& holder.layoutDistance != null) {
									Drawable distanceIcon = activity
											.getResources().getDrawable(
													R.drawable.ic_location);
									distanceIcon.setColorFilter(descColor,
											PorterDuff.Mode.SRC_ATOP);
									holder.imageDistance
											.setImageDrawable(distanceIcon);
									holder.imageDistance.getLayoutParams().height = Utilities
											.getPixelsFromDips(
													activity,
													Utilities.getFontSize(
															activity,
															descJSstyle));
									holder.distance.setText(Utilities
											.getDistanceString(item
													.optDouble("distance")));
									holder.layoutDistance
											.setVisibility(View.VISIBLE);
								}

								// As with the title, the description and distance colors are only
								// set when the description is visible.
								if (descColor != 0) {
									holder.description.setTextColor(descColor);
									if (holder.distance != null)
										holder.distance.setTextColor(descColor);
								}
							}
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Every item is made clickable with the shared listener, which must implement
					// both OnTouchListener and OnClickListener. The tag holds the item's index.
					v.setOnTouchListener((OnTouchListener) clickListener);
					v.setClickable(true);
					v.setOnClickListener((OnClickListener) clickListener);
					v.setTag(i);

				}
			} catch (Exception e) {
				// Any exception, such as a failed listener cast, stops the build with the views
				// added so far still in place and reports FAILED.
				e.printStackTrace();
				onJobCompleteListener
						.callback(AppsBuilderApplication.ABResult.FAILED);
				return;
			}
			onJobCompleteListener
					.callback(AppsBuilderApplication.ABResult.SUCCESS);
		}

	}

	/**
	 * Resolves an image reference to an absolute ASCII URL and hands it to the NetworkImageView
	 * with the application's image loader. A server-relative path gets the server prefix: "/img/my
	 * photo.png" becomes the server URL followed by "/img/my%20photo.png". The view must be a
	 * NetworkImageView, or the cast throws ClassCastException.
	 */
	private void setBitmapImage(String image, ImageView view) {
		if (!showImage) {
			view.setVisibility(View.GONE);
			return;
		}

		// Feeds without an image fall back to the app's feed icon path; other empty references go
		// on unchanged.
		if (isFeeds && TextUtils.isEmpty(image)) {
			image = "/app/icon/" + activity.getString(R.string.feeds_icon);
		}

		if (image.startsWith("/")) {
			image = ((AppsBuilderApplication) activity.getApplication())
					.getServer() + image;
		}

		// Only spaces are escaped by hand. toASCIIString then percent-encodes non-ASCII
		// characters, and URI.create throws IllegalArgumentException for text that still isn't a
		// legal URI.
		image = image.replaceAll(" ", "%20");

		image = URI.create(image).toASCIIString();

		// Made visible again, so a recycled view that was hidden earlier shows the new image.
		view.setVisibility(View.VISIBLE);
		((NetworkImageView) view).setImageUrl(image,
				AppsBuilderApplication.getImageLoader(activity));

	}

    /**
     * Loads the image with Volley's ImageLoader, capped at 2048 by 2048 pixels, and shows it when
     * a bitmap arrives. An empty reference leaves the view untouched, and load errors are ignored.
     * Unlike setBitmapImage, it ignores showImage and does not escape spaces.
     */
    private void setBitmapImageTablet(final Activity activity, String image,
                                      final ImageView imgView) {
        if (TextUtils.isEmpty(image))
            return;

        if (image.startsWith("/")) {
            image = ((AppsBuilderApplication) activity.getApplication())
                    .getServer() + image;
        }

        ImageLoader imageLoader = AppsBuilderApplication
                .getImageLoader(activity);
        imageLoader.get(image, new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Volley can call onResponse immediately with no bitmap when the image is not
                // cached, then again once it is loaded; the null check skips the empty call.
                Bitmap image = response.getBitmap();
                if (image != null) {
                    if (imgView != null) {
                        // From API 16 the bitmap becomes the view's background, stretched to its
                        // bounds, rather than its image.
                        if (Utilities.hasJellyBean()) {
                            imgView.setBackground(new BitmapDrawable(
                                    activity.getResources(), image));
                        } else {
                            imgView.setImageBitmap(image);
                        }
                        imgView.invalidate();
                    }
                }

            }
        }, 2048, 2048);
    }

	/**
	 * Computes one cell's presentation from the item's options and the page options and stores it
	 * in shared fields: itemParams sized widthCell by heightCell, cell margins, background, text
	 * colors, text and image params, gravities and image scale type. A value that no branch
	 * assigns keeps what the previous item left, so callers apply the results right after the
	 * call. The only direct change to the item view is clearing the text container background when
	 * the text is not overlaid.
	 */
	private void setItemView(View item, JSONObject itemOption, int columnNr,
			int lineNr, int widthCell, int heightCell) {
		// Null options become empty objects. layoutOption is replaced in the field itself, so
		// later code sees an empty object.
		if (itemOption == null)
			itemOption = new JSONObject();
		if (layoutOption == null)
			layoutOption = new JSONObject();

		// Lists default to centered cells and grids to top. "center" matches none of the gravity
		// checks below, so it keeps the previous itemParamsGravity.
		String itemValign = itemOption.optString("cell_valign",
				isListView ? "center" : "top");
		// Margins
		JSONArray marginArray = layoutOption.optJSONArray("cell_margin");
		// The full margin array in top, right, bottom, left order, converted from dips; a bad or
		// missing entry zeroes all four. Without the array, the margins keep their earlier values.
		if (marginArray != null) {
			try {
				cellMarginTop = Utilities.getPixelsFromDips(activity,
						(Integer) marginArray.get(0));
				cellMarginRight = Utilities.getPixelsFromDips(activity,
						(Integer) marginArray.get(1));
				cellMarginBottom = Utilities.getPixelsFromDips(activity,
						(Integer) marginArray.get(2));
				cellMarginLeft = Utilities.getPixelsFromDips(activity,
						(Integer) marginArray.get(3));
			} catch (Exception e) {
				cellMarginTop = 0;
				cellMarginRight = 0;
				cellMarginBottom = 0;
				cellMarginLeft = 0;
			}
		}
		itemParams = new RelativeLayout.LayoutParams(widthCell, heightCell);
		if (itemValign.equalsIgnoreCase("bottom"))
			itemParamsGravity = Gravity.BOTTOM;
		else if (itemValign.equalsIgnoreCase("top"))
			itemParamsGravity = Gravity.TOP;
		else if (itemValign.equalsIgnoreCase("middle"))
			itemParamsGravity = Gravity.CENTER_VERTICAL;

		// Background
        if (Utilities.isTablet(activity)) {
            // Tablets take the background from the tablet helper; phones build a flat color below.
            cellBackground = Utilities.getTabletCellBackground(activity, isHome, itemOption);
        } else {
            String cellBgColorString = null;
            double cellBgAlpha = 0;
            // List rows ignore the cell's own color and go straight to the color scheme.
            if (!isListView) {
                cellBgColorString = itemOption.optString("bg_bgcolor", null);
                cellBgAlpha = itemOption.optDouble("bg_bgalpha", 1);
            }

            // "#" counts as no color. Columns are checked before rows, and indices count from 0,
            // so column 1, the second column, reads col_even and column 0 reads col_odd. Row keys
            // are used only when the column key is missing or "#".
            if (cellBgColorString == null || cellBgColorString.equalsIgnoreCase("#")) {
                JSONObject colorschemeOption = layoutOption
                        .optJSONObject("colorscheme");
                if (colorschemeOption != null) {
                    if (columnNr % 2 != 0) {
                        cellBgColorString = colorschemeOption.optString(
                                "col_even_bgcolor", null);
                        cellBgAlpha = colorschemeOption.optDouble(
                                "col_even_bgalpha", 1);
                    } else {
                        cellBgColorString = colorschemeOption.optString(
                                "col_odd_bgcolor", null);
                        cellBgAlpha = colorschemeOption.optDouble(
                                "col_odd_bgalpha", 1);
                    }
                    if (cellBgColorString == null
                            || cellBgColorString.equalsIgnoreCase("#")) {
                        if (lineNr % 2 != 0) {
                            cellBgColorString = colorschemeOption.optString(
                                    "row_even_bgcolor", null);
                            cellBgAlpha = colorschemeOption.optDouble(
                                    "row_even_bgalpha", 1);
                        } else {
                            cellBgColorString = colorschemeOption.optString(
                                    "row_odd_bgcolor", null);
                            cellBgAlpha = colorschemeOption.optDouble(
                                    "row_odd_bgalpha", 1);
                        }
                    }
                }
            }
            // With no color found anywhere, the string passed on is null; the alpha defaults to 1.
            ColorDrawable cellBg = new ColorDrawable(Utilities.getFlatColor(
                    cellBgColorString, cellBgAlpha));

            cellBackground = cellBg;
        }

        String sTextvalign = "middle";
        String sTextAlign = "center";
        Boolean overlay = true;
        String sTextPosition = "bottom";
        // Lists always put the text beside the image, vertically centered; a top or bottom
        // position is turned into right.
        if (isListView) {
            sTextvalign = "middle";
            sTextAlign = itemOption.optString("text_align", "left");
            overlay = false;
            sTextPosition = itemOption.optString("text_position", "right");
            if (sTextPosition.equalsIgnoreCase("top")
                    || sTextPosition.equalsIgnoreCase("bottom"))
                sTextPosition = "right";

        } else {
            sTextvalign = itemOption.optString("text_valign", "middle");
            sTextAlign = itemOption.optString("text_align", "center");
            overlay = itemOption.optBoolean("overlay", false);
            sTextPosition = itemOption.optString("text_position", "bottom");
        }

        if (Utilities.isTablet(activity)) {
            titleColor = Utilities.getTabletTitleColor(activity, isHome, itemOption);
        } else {
            // An explicit text_bgcolor is combined with text_bgalpha, default 0. Without one,
            // textBgColor becomes 0xFFFFFF, which has zero alpha and paints transparent while
            // still being non-zero.
            String txtBg = itemOption.optString("text_bgcolor", "#");
            if (!txtBg.equalsIgnoreCase("#")) {
                double tempBgTextAlpha = itemOption.optDouble("text_bgalpha", 0);
                String tempBgTextColor = itemOption.optString("text_bgcolor",
                        "#FFFFFF");
                int tempBgTextInt = Utilities.getFlatColor(tempBgTextColor,
                        tempBgTextAlpha);
                this.textBgColor = tempBgTextInt;
            } else {
                this.textBgColor = 0xFFFFFF;
            }

            // Colors are only read when title_color is present, and desc_color then defaults to
            // black at alpha 1. Otherwise the no-margin feed layout gets white text, and other
            // layouts keep the previous colors.
            if (itemOption.has("title_color")) {
                double titleAlpha = itemOption.optDouble("title_alpha", 1);
                String titleStringColor = itemOption.optString("title_color",
                        "#000000");
                titleColor = Utilities
                        .getFlatColor(titleStringColor, titleAlpha);
                double descriptionAlpha = itemOption.optDouble("desc_alpha", 1);
                String descriptionStringColor = itemOption.optString(
                        "desc_color", "#000000");
                descColor = Utilities.getFlatColor(descriptionStringColor,
                        descriptionAlpha);
            } else {
                if (layout == R.layout.feed_list_item_no_margin) {
                    this.titleColor = Color.WHITE;
                    this.descColor = Color.WHITE;
                }
            }
        }

		// Text beside or around the image gets a transparent container background.
		if (!overlay) {
			View tempView = item.findViewById(R.id.desctitlecontainer);
			if (tempView != null) {
				tempView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// Text layout
		if (sTextAlign.equalsIgnoreCase("left"))
			textGravity = Gravity.LEFT;
		else if (sTextAlign.equalsIgnoreCase("right"))
			textGravity = Gravity.RIGHT;
		else if (sTextAlign.equalsIgnoreCase("center"))
			textGravity = Gravity.CENTER_HORIZONTAL;

		// Without overlay, top or bottom text spans the cell width. For fill and fill-resize
		// images it is pinned to the cell's top or bottom edge; for other styles, bottom text goes
		// below the image. Left or right text fills the space beside the image, with vertical
		// gravity from text_valign. With overlay, the text wraps its height and sits at the
		// image's top, middle or bottom. An unmatched position leaves textParams from the previous
		// item.
		if (!overlay) {
			if (sTextPosition.equalsIgnoreCase("bottom")
					|| sTextPosition.equalsIgnoreCase("top")) {
				textParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (itemOption.optString("img_style", "fill").equalsIgnoreCase(
						"fill")) {
					if (sTextPosition.equalsIgnoreCase("bottom"))
						textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								R.id.image);
					else if (sTextPosition.equalsIgnoreCase("top"))
						textParams
								.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.image);
				} else if (itemOption.optString("img_style").equalsIgnoreCase(
						"fill-resize")) {
					if (sTextPosition.equalsIgnoreCase("bottom"))
						textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								R.id.image);
					else if (sTextPosition.equalsIgnoreCase("top"))
						textParams
								.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.image);
				} else {
					if (sTextPosition.equalsIgnoreCase("bottom")) {
						textParams.addRule(RelativeLayout.BELOW, R.id.image);
					} else if (sTextPosition.equalsIgnoreCase("top")) {
					}
				}
			}
			if (sTextPosition.equalsIgnoreCase("right")
					|| sTextPosition.equalsIgnoreCase("left")) {
				textParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if (sTextPosition.equalsIgnoreCase("right"))
					textParams.addRule(RelativeLayout.RIGHT_OF, R.id.image);
				else if (sTextPosition.equalsIgnoreCase("left"))
					textParams.addRule(RelativeLayout.LEFT_OF, R.id.image);

				if (sTextvalign.equalsIgnoreCase("top"))
					textParamsGravity = Gravity.TOP;
				else if (sTextvalign.equalsIgnoreCase("middle")) {
					if (isListView)
						textParams
								.addRule(RelativeLayout.CENTER_VERTICAL);
					textParamsGravity = Gravity.CENTER;
				} else if (sTextvalign.equalsIgnoreCase("bottom"))
					textParamsGravity = Gravity.BOTTOM;
			}
		} else {
			textParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (sTextvalign.equalsIgnoreCase("top"))
				textParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
			else if (sTextvalign.equalsIgnoreCase("middle"))
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			else if (sTextvalign.equalsIgnoreCase("bottom"))
				textParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
		}

		// Image
		String imgStyle = "";
		String imgValign = "middle";
		String imgHalign = "center";

		// List images use the default fixed-size style, with left replacing center. Grids default
		// to fill for the no-margin feed layout and to default otherwise.
		if (isListView) {
			imgStyle = "default";
			imgValign = itemOption.optString("img_valign", "top");
			imgHalign = itemOption.optString("img_halign", "left");
			if (imgHalign.equalsIgnoreCase("center"))
				imgHalign = "left";

		} else {
			if (layout == R.layout.feed_list_item_no_margin) {
				imgStyle = itemOption.optString("img_style", "fill");
			} else {
				imgStyle = itemOption.optString("img_style", "default");
			}
			imgValign = itemOption.optString("img_valign", "middle");
			imgHalign = itemOption.optString("img_halign", "center");
		}
		// Uses the item's own overlay flag. With it off, an image on the same side as the text
		// moves to the other side: text right and image right puts the image left.
		if (itemOption.optBoolean("overlay", false) == false) {
			if (imgHalign.equalsIgnoreCase(sTextPosition)) {
				if (imgHalign.equalsIgnoreCase("left"))
					imgHalign = "right";
				else if (imgHalign.equalsIgnoreCase("right"))
					imgHalign = "left";
			}
		}

		int imgWidthVal = Utilities.getPixelsFromDips(activity, 60);
		int imgHeightVal = Utilities.getPixelsFromDips(activity, 60);

		// imgsize is [width, height] in dips, default 60 by 60. Entries are read through toString,
		// so "80" and 80 both work, while 80.5 fails and falls back to 60.
		JSONArray imgSize = itemOption.optJSONArray("imgsize");
		if (imgSize != null) {
			try {
				String imgWidth = imgSize.get(0).toString();
				String imgHeight = imgSize.get(1).toString();
				imgWidthVal = Utilities.getPixelsFromDips(activity,
						Integer.valueOf(imgWidth));
				imgHeightVal = Utilities.getPixelsFromDips(activity,
						Integer.valueOf(imgHeight));
			} catch (Exception e) {
				imgWidthVal = Utilities.getPixelsFromDips(activity, 60);
				imgHeightVal = Utilities.getPixelsFromDips(activity, 60);
			}
		}

		// fill crops the image to cover its area. That area is the whole cell with overlay, the
		// cell minus the text container when the text is above or below, or an imgsize-wide
		// full-height strip beside side text.
		if (imgStyle.equalsIgnoreCase("fill")) {
			if (overlay) {
				imgParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				if (sTextPosition.equalsIgnoreCase("bottom")
						|| sTextPosition.equalsIgnoreCase("top")) {
					imgParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					if (sTextPosition.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.BELOW,
								R.id.desctitlecontainer);
					} else {
						imgParams.addRule(RelativeLayout.ABOVE,
								R.id.desctitlecontainer);
					}
				} else {
					imgParams = new RelativeLayout.LayoutParams(imgWidthVal,
							LayoutParams.MATCH_PARENT);
				}

			}

			imageScale = ImageView.ScaleType.CENTER_CROP;
		} else if (imgStyle.equalsIgnoreCase("fill-resize")) {

			// fill-resize uses the same areas as fill but scales without cropping. It anchors the
			// image at the start for left or top alignment, at the end for right or bottom, and at
			// the center for center or middle. E.g. text at the bottom with the image aligned
			// right gives FIT_END.
			if (overlay) {
				imgParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imageScale = ImageView.ScaleType.FIT_START;
			} else {
				if (sTextPosition.equalsIgnoreCase("top")
						|| sTextPosition.equalsIgnoreCase("bottom")) {
					imgParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					if (sTextPosition.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.BELOW,
								R.id.desctitlecontainer);
					} else {
						imgParams.addRule(RelativeLayout.ABOVE,
								R.id.desctitlecontainer);
					}
				} else {
					imgParams = new RelativeLayout.LayoutParams(imgWidthVal,
							LayoutParams.MATCH_PARENT);
				}

			}

			if (((sTextPosition.equalsIgnoreCase("top") || sTextPosition
					.equalsIgnoreCase("bottom")) && imgHalign
					.equalsIgnoreCase("left"))
					|| ((sTextPosition.equalsIgnoreCase("left") || sTextPosition
							.equalsIgnoreCase("right")) && imgValign
							.equalsIgnoreCase("top"))) {
				imageScale = ImageView.ScaleType.FIT_START;
			} else if (((sTextPosition.equalsIgnoreCase("top") || sTextPosition
					.equalsIgnoreCase("bottom")) && imgHalign
					.equalsIgnoreCase("right"))
					|| ((sTextPosition.equalsIgnoreCase("left") || sTextPosition
							.equalsIgnoreCase("right")) && imgValign
							.equalsIgnoreCase("bottom"))) {
				imageScale = ImageView.ScaleType.FIT_END;
			} else if (((sTextPosition.equalsIgnoreCase("top") || sTextPosition
					.equalsIgnoreCase("bottom")) && imgHalign
					.equalsIgnoreCase("center"))
					|| ((sTextPosition.equalsIgnoreCase("left") || sTextPosition
							.equalsIgnoreCase("right")) && imgValign
							.equalsIgnoreCase("middle"))) {
				imageScale = ImageView.ScaleType.FIT_CENTER;
			}

		} else {
			// Other styles use the imgsize box, placed below the text when the text is on top.
			// Feed lists crop the image to the box; everything else stretches it.
			imgParams = new RelativeLayout.LayoutParams(imgWidthVal,
					imgHeightVal);
			if (overlay == false
					&& (sTextPosition.equalsIgnoreCase("bottom") || sTextPosition
							.equalsIgnoreCase("top"))) {
				if (sTextPosition.equalsIgnoreCase("top"))
					imgParams.addRule(RelativeLayout.BELOW, R.id.desctitlecontainer);
			}

			if (isFeeds && isListView) {
				imageScale = ImageView.ScaleType.CENTER_CROP;
			} else {
				imageScale = ImageView.ScaleType.FIT_XY;
			}

		}

		// Tablet grid images are centered in the cell whatever the alignment options say; tablet
		// list images get no alignment rule here.
		if (isTablet) {
			if (!isListView) {
				imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
		} else {
			// Phones: horizontal alignment applies with overlay, or in grids with the text above
			// or below. Vertical alignment applies with overlay, or in grids with side text. Side
			// text without overlay pins the image to the opposite edge.
			if (overlay == true
					|| ((isListView == false) && (sTextPosition
							.equalsIgnoreCase("top") || sTextPosition
							.equalsIgnoreCase("bottom")))) {
				if (imgHalign.equalsIgnoreCase("left"))
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				else if (imgHalign.equalsIgnoreCase("right"))
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				else if (imgHalign.equalsIgnoreCase("center"))
					imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			if (overlay == true
					|| sTextPosition.equalsIgnoreCase("left")
					|| sTextPosition.equalsIgnoreCase("right")) {
				if (overlay == true || isListView == false) {
					if (imgValign.equalsIgnoreCase("bottom"))
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					else if (imgValign.equalsIgnoreCase("top"))
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					else if (imgValign.equalsIgnoreCase("middle"))
						imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				if (overlay == false) {
					if (sTextPosition.equalsIgnoreCase("left"))
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					else if (sTextPosition.equalsIgnoreCase("right"))
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}

			}
		}
		// Layout align
		itemsContainerParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (itemValign.equalsIgnoreCase("bottom"))
			itemsContainerParams
					.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else if (itemValign.equalsIgnoreCase("top"))
			itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			itemsContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);

	}

	/**
	 * Adds the page alignment rules to a container's params: bottom or top, else vertically
	 * centered. Horizontally it is left, right or center, with no rule for any other value.
	 */
	private void setViewLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		if (sLayoutValign.equalsIgnoreCase("bottom"))
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else if (sLayoutValign.equalsIgnoreCase("top"))
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		if (sLayoutHalign.equalsIgnoreCase("left"))
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		else if (sLayoutHalign.equalsIgnoreCase("right"))
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else if (sLayoutHalign.equalsIgnoreCase("center"))
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	public void setTabletLayout(Activity activity, View view, String style,
			Object clickListener, OnJobCompleteListener onJobCompleteListener,
			boolean isFeed, boolean isHome) {
		// Only the item grid uses style, so it must be non-null there; isHome only reaches that
		// grid's color helpers.
		if (isFeed)
			setFeedGridTabletLayout(activity, view, style, clickListener,
					onJobCompleteListener);
		else
			setGridTabletLayout(activity, view, style, clickListener,
					onJobCompleteListener, isHome);
	}

	/**
	 * Child views looked up once per inflated view and kept in its tag. Any of them can be null
	 * when the layout lacks that view or the matching style is missing.
	 */
	static class ViewHolder {
		NetworkImageView image;
		TextView title;
		TextView description;
		TextView distance;
		LinearLayout layoutDistance;
		ImageView imageDistance;
	}
}
