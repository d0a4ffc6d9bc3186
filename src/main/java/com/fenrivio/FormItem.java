/*
 * Builds one row of a dynamically described form and later reads the user's answer back out of it.
 * The constructor stores the field description, turns array or hash values into a display list,
 * inflates the title layout and then calls setItem, which picks one builder by type and adds its
 * widget below the title. The builders leave their widgets in shared fields (editText, date,
 * checkBoxes, radioButtons, filePath, imageView, videoView), and getFormItemJson and
 * formItemValidate read those same fields. Media items go through showFileChooser and
 * startChooser, which need setFragment to have been called first; setPath then takes the picked
 * Uri, sets sFilePath and shows a preview.
 */
package com.fenrivio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormItem extends TableRow {
	
	/**
	 * Inflated form_item layout holding the title; setItem adds the input widget into its
	 * form_item_layout child.
	 */
	private View viewItem;	
	Activity activity;
	private String itemName;
	private String itemTitle;
	private String itemValueDefault;
	private JSONObject itemStyleColor;
	private boolean itemRequired;
	/**
	 * Lower-cased in the constructor, so the later plain equals checks against lowercase names
	 * still match a mixed-case type such as "Select".
	 */
	String itemType;
	
	/**
	 * Display strings of the options, filled by setValuesList; its size fixes the length of the
	 * checkbox and radio arrays.
	 */
	private ArrayList itemValuesList;
	
	JSONArray itemArrayValues;
	JSONObject itemHashValues;
	/**
	 * Keys of itemHashValues, sorted once in the constructor; index t here matches index t in
	 * itemValuesList, because setValuesList walks the keys in this same order.
	 */
	List itemHashValuesList;
	/**
	 * Shared by the text, url, number, textarea and hidden builders; getFormItemJson and
	 * formItemValidate read the value from it.
	 */
	private EditText editText;
	
	private ABCheckBox[] checkBoxes;
	private ABRadioButton[] radioButtons;
	Fragment fragment;
	
	int itemIndex;
	/**
	 * For date items this is the format pattern, such as "dd-mm-yyyy", that picks the picker
	 * columns and the text of the initial date.
	 */
	String itemKey;
	TextView date;
	TextView filePath;
	ImageView imageView;
	VideoView videoView;

	/**
	 * Assigned only inside setPath, once a picked file passes the type check; it stays null for a
	 * default value that is only displayed.
	 */
	String sFilePath;
	String pickedDate;
	String pickedTime;
	
	/**
	 * Starts as the raw default in addSelectItem and is what getFormItemJson and formItemValidate
	 * report for select items.
	 */
	String itemSelectValue;

	
	/**
	 * Output Uri for a camera capture, set in showFileChooser for image items and exposed through
	 * getFormItemMediaUri.
	 */
	private Uri mediaUri;
	/**
	 * Kept so setPath can release the previous player before it creates a new one for a newly
	 * picked audio file.
	 */
	private MediaPlayer audioPlayer;
	
	
	/**
	 * Builds the whole row right away. The hash keys are sorted before setValuesList runs, and
	 * setValuesList runs before setItem, because the builders size their arrays from
	 * itemValuesList and index it in key order.
	 */
	@SuppressWarnings("unchecked")
	public FormItem(Activity activity, String type, String title, String name, String value, JSONArray arrValue, JSONObject hashValue, boolean required, JSONObject styleColor, int index, String key) {
		
		super(activity);
		
		this.activity = activity;
		// Locale.ENGLISH keeps the lowercasing the same in every locale, so a type like "TIME"
		// still becomes "time".
		itemType = type.toLowerCase(Locale.ENGLISH);
		itemTitle = title;
		itemName = name;
		
		itemRequired = required;
		itemValueDefault = value;
		
		itemArrayValues = arrValue;
		itemHashValues = hashValue;
		
		itemStyleColor = styleColor;
		
		itemKey = key;
		
		// Hash keys are collected and sorted with HashValuesComparator. The sorted order becomes
		// the display order for checkbox, radio and select items.
		if(itemHashValues != null)
		{
			itemHashValuesList = new ArrayList();
			
			Iterator iter = itemHashValues.keys();
	        while(iter.hasNext())
	        {
	            String s = (String)iter.next();
	            itemHashValuesList.add(s);
	        }
	        
	        Collections.sort(itemHashValuesList, new HashValuesComparator(this));
	        
		}
		
		itemIndex = index;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		viewItem = inflater.inflate(R.layout.form_item, this, false);	
		addView(viewItem);
		
		TextView tv_item_title = (TextView) viewItem.findViewById(R.id.form_item_title);
		tv_item_title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A required field gets an asterisk after its title, so "Email" is shown as "Email*".
		String tmpTitle = (itemRequired) ? itemTitle + "*" : itemTitle;
		tv_item_title.setText(tmpTitle);
		
		// Only select items show the drop-down arrow image from the layout.
		if(itemType.equalsIgnoreCase("select"))
		{
			ImageView imageWithArrow = (ImageView) viewItem.findViewById(R.id.form_item_arrow);
			imageWithArrow.setVisibility(View.VISIBLE);
		}
		
		Utilities.setFont(this.activity, tv_item_title, itemStyleColor, "title");
		
		setValuesList();
		
		setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
			
		setItem();
		
	}
	
	/**
	 * Only calls super and sets no fields. The form methods rely on the state that the full
	 * constructor builds.
	 */
	public FormItem(Context context) {

		super(context);
	}
	
	// Hides the year, month or day column of the picker through reflection
	final DatePickerDialog getCustomDatePicker(Activity context, DatePickerDialog.OnDateSetListener dateCallback, int year,int month, int day,boolean visibleYear, boolean visibleMonth, boolean visibleDay) 
	{
	    DatePickerDialog customPicker =  new DatePickerDialog(context, dateCallback, year, month, day);	
	    customPicker.setTitle("Choose date");
	    try
	    {
	        Class<?> dialogClass = customPicker.getClass();
	        // Looks up the dialog's private mDatePicker field, then hides the inner year, month or
	        // day picker or spinner fields by name. Every exception is swallowed, so when those
	        // fields are not found the dialog still comes back with all columns shown.
	        for (Field datePickerDialogField : dialogClass.getDeclaredFields()){
	        	
	            if (datePickerDialogField.getName().equals("mDatePicker")){
	                datePickerDialogField.setAccessible(true);
	                DatePicker datePicker = (DatePicker) datePickerDialogField.get(customPicker);
	                datePickerDialogField.getType().getDeclaredFields();

	                try{
	                    Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
	                    for (Field datePickerField : datePickerFields){
	              
	                        if (!visibleYear && (datePickerField.getName().equals("mYearPicker") || datePickerField.getName().equals("mYearSpinner"))){               
	                            datePickerField.setAccessible(true);
	                            Object yearPicker = datePickerField.get(datePicker);
	                            ((View) yearPicker).setVisibility(View.GONE);
	                        }
	                        if (!visibleMonth && (datePickerField.getName().equals("mMonthPicker") || datePickerField.getName().equals("mMonthSpinner"))){
	                            datePickerField.setAccessible(true);
	                            Object monthPicker = datePickerField.get(datePicker);
	                            ((View) monthPicker).setVisibility(View.GONE);

	                        }

	                        if (!visibleDay && (datePickerField.getName().equals("mDayPicker") || datePickerField.getName().equals("mDaySpinner"))){
	                        	datePickerField.setAccessible(true);
	                            Object dayPicker = datePickerField.get(datePicker);
	                            ((View) dayPicker).setVisibility(View.GONE);
	                        }

	                    }
	                }catch(Exception ex){
	                }
	            }
	        }		        
	    }
	    catch (Exception ex) {
	    }
	    return customPicker;   
	}
	
	/* ********************************
	 * CHECKBOX 
	 * *******************************/
	
	private View addCheckboxItem()
	{
		// With hash values each checkbox carries the key as its value and shows the hash value as
		// text. With array values the display string is both. The counter i tracks how many slots
		// were filled.
		checkBoxes = new ABCheckBox[itemValuesList.size()];
		int i = 0;
		if(itemHashValues != null)
		{
			for(int t = 0; t<itemHashValuesList.size(); t++)
			{
				String key = (String) itemHashValuesList.get(t);
				
				ABCheckBox cb = new ABCheckBox(this, activity, key); 

				
				String value = itemHashValues.optString(key, "");
				
				
				cb.setText(value);
				cb.setTextColor(Color.BLACK);
				
				
				if(Utilities.hasJellyBean())
				{
					cb.setBackground(getResources().getDrawable(R.drawable.textview_border));
				}
				else
				{
					cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
				}
				cb.setTextSize(18);
				

				checkBoxes[i] = cb;
				
				i++;
			}
		}
		else if(itemArrayValues != null)
		{
			for(int t = 0; t<itemValuesList.size(); t++)
			{
				String value = (String) itemValuesList.get(t);
				ABCheckBox cb = new ABCheckBox(this, activity, value); 
				cb.setText(value);
				cb.setTextColor(Color.BLACK);
				
				if(Utilities.hasJellyBean())
				{
					cb.setBackground(getResources().getDrawable(R.drawable.textview_border));
				}
				else
				{
					cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
				}
				cb.setTextSize(18);
				

				checkBoxes[i] = cb;
				
				i++;
			}
		}
		
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
        
		
		// Only the i boxes actually created are added, each followed by a thin separator line.
		for(int t=0; t<i; t++)
		{
			layout.addView(checkBoxes[t]);
			
			layout.addView(getLineSeparator());
		}
		
		// The default is first parsed as a JSON array of values to check. If it isn't an array,
		// the JSONException path treats the whole default as one value: '["a","b"]' checks a and
		// b, while plain 'a' checks just a.
		List<String> checkedValues = new ArrayList<String>();
		
		try {
			JSONArray tmpArrCB = new JSONArray(itemValueDefault);
			
			for(int z=0; z<tmpArrCB.length(); z++)
			{
				try {
					checkedValues.add(tmpArrCB.getString(z));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
						
			toggleCheckbox(checkedValues);
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			checkedValues.add(itemValueDefault);
			
			toggleCheckbox(checkedValues);
		}
		return layout;
	}
	
	/**
	 * Compares each box's value with the wanted values. toggle flips the current state, so the
	 * break makes sure a value listed twice, like ["a","a"], toggles its box only once.
	 */
	public void toggleCheckbox(List<String> checkedValues)
	{
		for(int t=0; t<checkBoxes.length; t++)
		{
			if(checkedValues != null && checkedValues.size() > 0)
			{
				for(int z=0; z<checkedValues.size(); z++)
				{
					if(checkBoxes[t].getValue().equals(checkedValues.get(z)) )
					{
						checkBoxes[t].toggle();
						break;
					}
				}
			}
		}
	}
	
	/* ********************************
	 * NUMBER ITEM
	 * *******************************/
	private View addNumberItem()
	{
		// TYPE_CLASS_NUMBER gives a numeric keyboard. The text is still read back as a string in
		// getFormItemJson.
		editText = new EditText(activity);
		

		editText.setMaxLines(1);
		editText.setText(itemValueDefault);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		
		// From Jelly Bean on, setBackground is used; older systems get the older
		// setBackgroundDrawable call with the same border drawable.
		if(Utilities.hasJellyBean())
		{
			editText.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		
		editText.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return editText;
	}
	
	/* ********************************
	 * SELECT ITEM
	 * *******************************/
	private View addSelectItem()
	{
		Spinner sp = new Spinner(activity);
		
		if(Utilities.hasJellyBean())
		{
			sp.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			sp.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		
		// A select with no options gets one blank entry, so the spinner always has something to
		// show.
		if(itemValuesList.size() <=0)
		{
			itemValuesList.add("");
		}
		
		sp.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    
		ArrayAdapter dataAdapter = new SpinnerItemAdapter(this, activity, android.R.layout.simple_spinner_item, itemValuesList);
		 
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
				
		// The default is matched first as display text, then as a hash key. The key index can be
		// used as a spinner position because both lists share the sorted key order. Example: with
		// keys sorted ["1","2"] showing ["Red","Blue"], a default of "2" is not display text, so
		// its key index 1 selects Blue.
		int sSelectedPosition = 0;
		
		if(dataAdapter.getPosition(itemValueDefault) != -1)
		{
			sSelectedPosition = dataAdapter.getPosition(itemValueDefault);	 
		}
		else
		{
			if(itemHashValuesList != null && itemHashValuesList.indexOf(itemValueDefault) != -1)
			{
				sSelectedPosition = itemHashValuesList.indexOf(itemValueDefault);
			}
			
		}
		sp.setSelection(sSelectedPosition);
		
		// Holds the raw default, such as the key "2", even when the shown item was found by
		// display text. A blank default leaves it empty, and a required select then fails
		// validation.
		itemSelectValue = itemValueDefault;
		
		// The listener receives the starting position, so it can tell the initial selection apart
		// from the user's choices.
		sp.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, sp, sSelectedPosition));
		
		return sp;
	}
	
	/* ********************************
	 * TEXT AREA ITEM
	 * *******************************/
	private View addTextAreaItem()
	{
		editText = new EditText(activity);
		editText.setMaxLines(3);
		editText.setText(itemValueDefault);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		
		if(Utilities.hasJellyBean())
		{
			editText.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		
		// A text area has a fixed height of 100dp and allows up to three lines.
		editText.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utilities.getPixelsFromDips(activity, 100)));
		
		return editText;
	}
	
	/* ********************************
	 * TEXT ITEM
	 * *******************************/
	private View addTextItem()
	{
		editText = new EditText(activity);
		editText.setMaxLines(1);
		editText.setText(itemValueDefault);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		
		if(Utilities.hasJellyBean())
		{
			editText.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		
		
		editText.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return editText;
	}
	
	/* ********************************
	 * HIDDEN ITEM
	 * *******************************/
	 private View addHiddenItem()
	{
		
		editText = new EditText(activity);
		editText.setText(itemValueDefault);
		// A zero-sized view and a GONE row keep the field off screen. editText still holds the
		// default, so getFormItemJson reports it, and formItemValidate never checks hidden items.
		editText.setLayoutParams(new TableRow.LayoutParams(0,0));
		
		
		setVisibility(View.GONE);
		return editText;
	}
	
	/* ********************************
	 * RADIO ITEM
	 * *******************************/

	private View addRadioItem()
	{
		radioButtons = new ABRadioButton[itemValuesList.size()];
		
		// -1 means no button matched the default.
		int checkedButton = -1;
		
		RadioGroup rg = new RadioGroup(activity);
		rg.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int z = 0;
		if(itemHashValues != null)
		{
			for(int t = 0; t<itemHashValuesList.size(); t++)
			{
				String key = (String) itemHashValuesList.get(t);
				
				ABRadioButton rb = new ABRadioButton(this, activity, key);
				
				rb.setBackground(getResources().getDrawable(R.drawable.radio_button_bg));
				rb.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				String value = itemHashValues.optString(key, "");
				
				// For hash values the default may be either the display value or the key. If more
				// than one button matches, the last one wins.
				if(value.equals(itemValueDefault) || key.equals(itemValueDefault))
					checkedButton = z;
				
				rb.setText(value);
				rb.setTextColor(Color.BLACK);				
				rb.setTextSize(18);			
				rg.addView(rb);
				
				radioButtons[z] = rb;
				
				z++;
			}
		}
		else if(itemArrayValues != null)
		{
			for(int i=0; i<itemValuesList.size(); i++)
			{
				String value = (String) itemValuesList.get(i);
				
				ABRadioButton rb = new ABRadioButton(this, activity, value);
				
				rb.setBackground(getResources().getDrawable(R.drawable.radio_button_bg));
				rb.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
				if(value.equals(itemValueDefault))
					checkedButton = i;
				
				rb.setText(value);
				rb.setTextColor(Color.BLACK);			
				rb.setTextSize(18);
					      
				radioButtons[i] = rb;
				
				rg.addView(rb);

				
			}
		}
		
		// The group holds only radio buttons, so the child index is the same as the index recorded
		// while the buttons were added.
		if(checkedButton != -1)
		{
			ABRadioButton tmpButton = (ABRadioButton) rg.getChildAt(checkedButton);
			tmpButton.toggle();
		}
		
		return rg;
	}
	
	/* ********************************
	 * DATE ITEM
	 * *******************************/
	
	private View addDateItem()
	{
		// An empty pattern falls back to "yyyy-mm-dd".
		if(TextUtils.isEmpty(itemKey))
		{
			itemKey = "yyyy-mm-dd";
		}
		
		boolean showYear, showMonth, showDay;
		// Each column is shown only if its token appears in the pattern. "mm-yyyy" hides the day
		// column, and "yy" also matches inside "yyyy".
		if(itemKey.contains("yy"))
		{
			showYear = true;
		}
		else
		{
			showYear = false;
		}
		
		if(itemKey.contains("mm"))
		{
			showMonth = true;
		}
		else
		{
			showMonth = false;
		}
		
		if(itemKey.contains("dd"))
		{
			showDay = true;
		}
		else
		{
			showDay = false;
		}
		
		date = new TextView(activity);
		Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        // An empty default or "now" is replaced by today's date in the pattern. Calendar.MONTH
        // counts from 0, so 1 is added, and values below 10 get a leading zero: day 5, month index
        // 2 and year%100 of 7 give "05-03-07" for "dd-mm-yy". A pattern not in the list leaves the
        // text blank.
        if(itemValueDefault.length() == 0 || itemValueDefault.equals("now"))
        {
        	String tmpDate = "";
        	
        	
        	if(itemKey.equalsIgnoreCase("yyyy-mm-dd"))
    		{
        		tmpDate = year + "-" + (month+1 > 9 ? "" : "0") + (month+1) + "-" + (day > 9 ? "" : "0") + day;
    		} 
        	else if(itemKey.equalsIgnoreCase("yy-mm-dd"))
    		{
        		tmpDate = (year%100 > 9 ? "" : "0") + (year%100) + "-" + (month+1 > 9 ? "" : "0") + (month+1) + "-" + (day > 9 ? "" : "0") + day;
    		}
        	else if(itemKey.equalsIgnoreCase("dd-mm-yyyy"))
        	{
        		tmpDate =  (day > 9 ? "" : "0") + day + "-" + (month+1 > 9 ? "" : "0") + (month+1) + "-" + year; 
        	}
        	else if(itemKey.equalsIgnoreCase("dd-mm-yy"))
        	{
        		tmpDate = (day > 9 ? "" : "0") + day + "-" + (month+1 > 9 ? "" : "0") + (month+1) + "-" + (year%100 > 9 ? "" : "0") + (year%100);  
        	}
        	else if(itemKey.equalsIgnoreCase("mm-dd-yyyy"))
        	{
        		tmpDate = (month+1 > 9 ? "" : "0") + (month+1) + "-" + (day > 9 ? "" : "0") + day + "-" + year;
        	}
        	else if(itemKey.equalsIgnoreCase("mm-dd-yy"))
        	{
        		tmpDate = (month+1 > 9 ? "" : "0") + (month+1) + "-" + (day > 9 ? "" : "0") + day + "-" + (year%100 > 9 ? "" : "0") + (year%100);  
        	}
        	else if(itemKey.equalsIgnoreCase("mm-dd"))
        	{
        		tmpDate = (month+1 > 9 ? "" : "0") + (month+1) + "-" + (day > 9 ? "" : "0") + day;
        	}
        	else if(itemKey.equalsIgnoreCase("mm-yyyy"))
        	{
        		tmpDate = (month+1 > 9 ? "" : "0") + (month+1) + "-" + year; 
        	}
        	else if(itemKey.equalsIgnoreCase("mm-yy"))
        	{
        		tmpDate = (month+1 > 9 ? "" : "0") + (month+1) + "-" + (year%100 > 9 ? "" : "0") + (year%100);  
        	}
        	
        	date.setText(tmpDate);
        }
        else
        {
        	date.setText(itemValueDefault);
        }
				
		// The picker opens on today's values, not on values parsed from the text shown.
		date.setOnClickListener(new CustomDatePickerClickListener(this, year, month, day, showYear, showMonth, showDay));
		
		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		
		if(Utilities.hasJellyBean())
		{
			date.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		date.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		return date;
	}
	
	/* ********************************
	 * DATE TIME ITEM
	 * *******************************/
	private View addDateTimeItem()
	{
		date = new TextView(activity);
		Calendar c = Calendar.getInstance();
		
		final int hour = c.get(Calendar.HOUR_OF_DAY); 		
        final int minute = c.get(Calendar.MINUTE);
        
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        if(itemValueDefault.length() == 0 || itemValueDefault.equals("now"))
        {
        	// Here the date parts are not zero-padded, but the time is: month index 2, day 5, hour
        	// 9 and minute 7 give "<year>/3/5 09:07". pickedDate and pickedTime are set only in
        	// this branch.
        	pickedDate = year + "/" + (month+1) + "/" + day;
		
        	pickedTime = (hour > 9 ? "" : "0") + hour;
        	pickedTime += ":" + (minute > 9 ? "" : "0") + minute;
        	
        	date.setText(pickedDate + " " + pickedTime);
        }
        else
        {
        	date.setText(itemValueDefault);
        }
		
		// The listener is given today's hour, minute and date to start the pickers.
		date.setOnClickListener(new DateTimeClickListener(this, hour, minute, year, month, day));
		
		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		
		if(Utilities.hasJellyBean())
		{
			date.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		date.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		return date;
	}


	/* ********************************
	 * TIME ITEM
	 * *******************************/
	private View addTimeItem()
	{
		date = new TextView(activity);
		Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		
		if(itemValueDefault.length() == 0 || itemValueDefault.equals("now"))
        {
			// 24-hour HH:mm built from HOUR_OF_DAY, for example hour 9 and minute 7 give "09:07".
			date.setText("" + (hour > 9 ? "" : "0") + hour + ":" + (minute > 9 ? "" : "0") + minute);
        }
        else
        {
        	date.setText(itemValueDefault);
        }
		// A minimum width of five ems keeps the field tappable while it is empty.
		date.setMinEms(5);
		date.setOnClickListener(new TimeClickListener(this, hour, minute));
		
		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		
		if(Utilities.hasJellyBean())
		{
			date.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		date.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return date;
	}
	
	
	private View addImageItem()
	{
		LinearLayout layout = prepareMediaView();
		
		// The default is only shown as text. sFilePath stays null until setPath accepts a file, so
		// getFormItemJson reports null for it and a required image item fails validation.
		if(itemValueDefault != null && itemValueDefault.length() >0)
		{
			filePath.setText(itemValueDefault);
		}
		else
		{
			filePath.setText("No image chosen");
		}
		
		return layout;
	}
	
	private View addVideoItem()
	{
		LinearLayout layout = prepareMediaView();
		
		if(itemValueDefault != null && itemValueDefault.length() >0)
		{
			filePath.setText(itemValueDefault);
		}
		else
		{
			filePath.setText("No video chosen");
		}
		
		// The video view starts hidden and sits under the file name. setPath puts a thumbnail in
		// imageView and attaches the video to this view.
		videoView = new VideoView(activity);
		videoView.setLayoutParams(new TableRow.LayoutParams(Utilities.getPixelsFromDips(activity, 180), Utilities.getPixelsFromDips(activity, 120)));
		videoView.setVisibility(View.GONE);
		videoView.setOnLongClickListener(new DeleteMediaLongClickListener(this));
		layout.addView(videoView);
		
		return layout;
		
	}
	
	/**
	 * Builds the shared layout for image, video and audio items: a preview ImageView above a
	 * one-line file name. A tap on either one opens the chooser, and a long press asks to delete
	 * the media.
	 */
	private LinearLayout prepareMediaView()
	{
				
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		filePath = new TextView(activity);
		filePath.setMaxLines(1);
		filePath.setHorizontallyScrolling(true);
		filePath.setGravity(Gravity.CENTER_VERTICAL);
		filePath.setOnClickListener(new ShowFileChooserClickListener(this));
		filePath.setOnLongClickListener(new DeleteMediaLongClickListener(this));
		
		if(Utilities.hasJellyBean())
		{
			filePath.setBackground(getResources().getDrawable(R.drawable.textview_border));
		}
		else
		{
			filePath.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_border));
		}
		filePath.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		filePath.setTextColor(Color.BLACK);
		filePath.setTextSize(18);
		
		imageView = new ImageView(activity);
		imageView.setLayoutParams(new TableRow.LayoutParams(Utilities.getPixelsFromDips(activity, 180), Utilities.getPixelsFromDips(activity, 120)));
		imageView.setOnClickListener(new ShowFileChooserClickListener(this));
		imageView.setOnLongClickListener(new DeleteMediaLongClickListener(this));
		
		layout.addView(imageView);
		
		layout.addView(filePath);
		
		return layout;
	}
	
	private View addAudioItem()
	{
		LinearLayout layout = prepareMediaView();
		
		if(itemValueDefault != null && itemValueDefault.length() >0)
		{
			filePath.setText(itemValueDefault);
		}
		else
		{
			filePath.setText("No audio chosen");
		}
				
		return layout;
	}
	
	private View getLineSeparator()
	{
		View v = new View(activity);
		// Height of one pixel, with margins of 15dp left, 20dp right and 3dp below.
		TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		params.setMargins(Utilities.getPixelsFromDips(activity,15), 0, Utilities.getPixelsFromDips(activity,20), Utilities.getPixelsFromDips(activity,3));
		v.setLayoutParams(params);

		v.setBackgroundColor(Color.LTGRAY);
		return v;
	}
	
	private void setValuesList()
	{
		try
		{
			itemValuesList = new ArrayList();
			
			if(itemArrayValues != null)
			{
				// Array values are used only when there are exactly three, read as min, max and
				// step. Any other length leaves the list empty.
				if(itemArrayValues.length() == 3)
				{
					String sMin = itemArrayValues.get(0).toString();
					String sMax = itemArrayValues.get(1).toString();
					String sStep = itemArrayValues.get(2).toString();
					
					// If any of the three contains a decimal mark, the range is stepped as
					// doubles: [0.5, 1.5, 0.5] gives "0.5", "1.0", "1.5". Otherwise integers are
					// used: [1, 5, 2] gives "1", "3", "5".
					if(sStep.contains(".") || sStep.contains(",") || sMin.contains(".") || sMin.contains(",") || sMax.contains(".") || sMax.contains(","))
					{
						double dMin = Double.parseDouble(sMin);
						double dMax = Double.parseDouble(sMax);
						double dStep = Double.parseDouble(sStep);
						
						for(double i=dMin; i<=dMax; i+=dStep)
						{
								
							
							itemValuesList.add(String.valueOf(i));
						}
					}
					else
					{
						int iMin = Integer.parseInt(sMin);
						int iMax = Integer.parseInt(sMax);
						int iStep = Integer.parseInt(sStep);
						
						for(int i=iMin; i<=iMax; i+=iStep)
						{
							itemValuesList.add(String.valueOf(i));
						}
					}
				}
			}
			else if(itemHashValues != null)
			{
				// Hash values are listed in sorted key order, which keeps each index aligned with
				// itemHashValuesList.
				for(int t = 0; t<itemHashValuesList.size(); t++)
				{
					String key = (String) itemHashValuesList.get(t);
					
					String value = itemHashValues.optString(key, "");
					
					itemValuesList.add(value);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
	}

	private void setItem()
	{
		// Each type matches one builder. An unknown type leaves this null, so the row shows only
		// its title.
		View tmpView = null;
		
		// "url" items use the plain text builder.
		if(itemType.equalsIgnoreCase("text") || itemType.equalsIgnoreCase("url"))
		{			
			tmpView = addTextItem();			
		}
		if(itemType.equals("number"))
		{			
			tmpView = addNumberItem();			
		}
		if(itemType.equalsIgnoreCase("textarea"))
		{			
			tmpView = addTextAreaItem();			
		}
		if(itemType.equalsIgnoreCase("date"))
		{
			tmpView = addDateItem();
		}
		if(itemType.equalsIgnoreCase("hidden"))
		{			
			tmpView = addHiddenItem();
		}
		
		if(itemType.equalsIgnoreCase("datetime"))
		{
			tmpView = addDateTimeItem();
		}
		
		if(itemType.equalsIgnoreCase("time"))
		{
			tmpView = addTimeItem();
		}
		
		if(itemType.equalsIgnoreCase("checkbox"))
		{
			tmpView = addCheckboxItem();
		}
		
		if(itemType.equalsIgnoreCase("radio"))
		{
			tmpView = addRadioItem();
		}
		
		if(itemType.equalsIgnoreCase("select"))
		{
			tmpView = addSelectItem();
		}
		
		if(itemType.equalsIgnoreCase("image"))
		{
			tmpView = addImageItem();
		}
		
		if(itemType.equalsIgnoreCase("video"))
		{
			tmpView = addVideoItem();
			
		}
		
		if(itemType.equalsIgnoreCase("audio"))
		{
			tmpView = addAudioItem();
		}
		
	
		if(tmpView != null)
		{
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    
			LinearLayout ll = (LinearLayout) viewItem.findViewById(R.id.form_item_layout);
			ll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The widget width is the screen width minus 100 pixels, so a 1080-pixel-wide display
			// gives 980. The builders set LayoutParams before this, so getLayoutParams is not null
			// here.
			tmpView.getLayoutParams().width = metrics.widthPixels-100;
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			
							
			ll.addView(tmpView);			
			
		
		}		
	}		
	
    /**
     * When formatPathUri is true, the Uri's own path is used and the extension check is skipped.
     * Otherwise the path is resolved through getUriPath and must end in an allowed extension, or
     * an alert reopens the chooser.
     */
    public void setPath(final Uri uri, boolean formatPathUri)
	{
		
		String path = null;
		if(formatPathUri)
		{
			
			path = uri.getPath();
		}
		else
		{
			path = getUriPath(uri);
		}
		
		// An image whose file path could not be resolved is decoded from the content stream and
		// inserted into the media store, which gives it a file path.
		if (path == null && itemType.equalsIgnoreCase("image"))
		{ 
			InputStream is = null;
			if (uri.getAuthority() != null) {
				try { 
					is = activity.getContentResolver().openInputStream(uri); 
					Bitmap bmp = BitmapFactory.decodeStream(is);           
									
					path = writeToTempImageAndGetPathUri(activity, bmp);
				} catch (FileNotFoundException e) { 
					e.printStackTrace(); 
				} 
				finally { 
					try { 
						if (is != null) {
							is.close(); 
						}
					} catch (IOException e) { 
						e.printStackTrace(); 
					} 
				} 
			}
		}
		
		
		// Matching is a suffix test on the lowercased path. ".3gp" is in both the video and the
		// audio lists.
		String[] allowedImageExt = { ".jpg", ".png", ".gif", ".jpeg", ".bmp", ".tiff", ".tif" };			
		String[] allowedVideoExt = { ".3gp", ".3gpp", ".3g2", ".3gpp2", ".mp4", ".avi", ".mpg", ".mpeg", ".h246", ".mkv", ".flv", ".mov" };
		String[] allowedAudioExt = { ".3gp", ".m4a", ".m4b", ".m4p", ".mp3",".mp2", ".wav", ".aif", ".aiff", ".aifc", ".mpa", ".mid", ".rmi",
			    ".ra", ".ram", ".kar", ".midi"};
		
		if(path != null)
		{
			
			if(this.itemType.equalsIgnoreCase("image"))
			{
				boolean bFilenameOK = false;
				
				if(!formatPathUri)
				{
					for (int i = 0; i < allowedImageExt.length; i++) { 
						if (path.toLowerCase().endsWith(allowedImageExt[i])) { 
						    bFilenameOK = true; 
				           break; 
					 	} 
					} 
				}
				else
				{
					bFilenameOK = true; 
				}
				
				if (bFilenameOK)
				{
					
					sFilePath = path;	
					
					// Only the last path segment is shown, so "/sdcard/DCIM/a.jpg" shows as
					// "a.jpg".
					String[] strImagePath = path.split("/");		
		    	
					String tmpPath = strImagePath[strImagePath.length-1];
		    	
					filePath.setText(tmpPath);	
						
		     					   
					InputStream input = null;
					Bitmap bitmapThumbNail = null;
					try {
						// The preview bitmap is read from the Uri, not from the resolved path.
						input = activity.getContentResolver().openInputStream(uri);
						bitmapThumbNail = BitmapFactory.decodeStream(input);
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    				   
					
					// The preview is scaled to 180x120dp. The full bitmap is recycled only after
					// the resized copy exists.
					Bitmap resized = Utilities.resizeBitmap(bitmapThumbNail, Utilities.getPixelsFromDips(activity,180), Utilities.getPixelsFromDips(activity,120));
					if(bitmapThumbNail != null)
					{
						bitmapThumbNail.recycle();
						bitmapThumbNail = null;
					}
					
					imageView.setImageBitmap(resized);
					      
				}
				else if(!formatPathUri)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	            	alert.setTitle("No image file found");
	            	alert.setMessage("Please choose an image file");
	            	alert.setPositiveButton("Ok", new ShowFileChooserDialogListener(this));
	            	alert.show();
				}
			}
			else if(this.itemType.equalsIgnoreCase("video"))
			{
				
				boolean bFilenameOK = false;
				
				if(!formatPathUri)
				{
					for (int i = 0; i < allowedVideoExt.length; i++) { 
						if (path.toLowerCase().endsWith(allowedVideoExt[i])) { 
							 		bFilenameOK = true; 
					           break; 
						 	} 
						}
					
				}
				else
				{
					bFilenameOK = true;
				}
				
								
				
				if (bFilenameOK)
				{
					sFilePath = path;	
					
					String[] strVideoPath = null;
					if(formatPathUri)
					{						
						// When the path comes straight from the Uri, the displayed name is taken
						// from the default value instead.
						strVideoPath = itemValueDefault.split("/");
					}
					else
					{						
						strVideoPath = path.split("/");
					}
					
					String tmpPath = strVideoPath[strVideoPath.length-1];
		    		
		    		filePath.setText(tmpPath);	
		    		
		    		// The first three segments of the Uri path are dropped and the rest is
		    		// appended to the external storage directory. Splitting "/a/b/c/d.mp4" gives
		    		// ["", "a", "b", "c", "d.mp4"], so "/c/d.mp4" is kept. This Uri is used only
		    		// for the media-store id lookup in the else branch.
		    		String[] sTmpUri = uri.getPath().split("/");
			    	
			        String sFileName = "";
			        
			        for(int z=3; z<sTmpUri.length; z++)
			        {
			        	sFileName += "/" + sTmpUri[z];
			        }
			        Uri tmpUri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + sFileName);
					
					Bitmap bitmapThumbNail = null;
					
		    		// ThumbnailUtils reads the file path directly. Otherwise the thumbnail is
		    		// fetched by media-store id, which is 0 when no row matched.
		    		if(Utilities.hasFroyo() && !formatPathUri)
		    		{
		    			bitmapThumbNail = ThumbnailUtils.createVideoThumbnail(path, android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
		    			 
		    		}
		    		else{
		    			
		    			long id = getIdFromUriPath(tmpUri);
		    			
		    			bitmapThumbNail = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, (BitmapFactory.Options)null);
		    		}
					
		    		Bitmap resized = Utilities.resizeBitmap(bitmapThumbNail, Utilities.getPixelsFromDips(activity,80), Utilities.getPixelsFromDips(activity,150));
							   			
					if(bitmapThumbNail != null)
					{
						bitmapThumbNail.recycle();
						bitmapThumbNail = null;
					}
								
					imageView.setImageBitmap(resized);
					imageView.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.GONE);
					
					  
					 // The video is attached to the hidden VideoView, and a tap on the thumbnail
					 // is handed to PlayVideoClickListener together with the controller.
					 videoView.setVideoURI(uri);
					 MediaController mc = new MediaController(activity);
					 mc.setMediaPlayer(videoView);	
					 
					 mc.setAnchorView(videoView);
					 videoView.setMediaController(mc);
					 
					 imageView.setOnClickListener(new PlayVideoClickListener(this, mc));	
			      
				}
				else if(!formatPathUri)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	            	alert.setTitle("No video file found");
	            	alert.setMessage("Please choose a video file");
	            	alert.setPositiveButton("Ok", new ShowFileChooserDialogListener(this));
	            	alert.show();
					
				}
			}
			else if(this.itemType.equalsIgnoreCase("audio"))
			{
				boolean bFilenameOK = false;
				
				if(!formatPathUri)
				{
					for (int i = 0; i < allowedAudioExt.length; i++) { 
						  if (path.toLowerCase().endsWith(allowedAudioExt[i])) { 
							 		bFilenameOK = true; 
					           break; 
						 	} 
						}
				}
				else
				{
					bFilenameOK = true;
				}
				
						
				
				if (bFilenameOK)
				{
					sFilePath = path;	
					
					String[] strAudioPath = null;
					if(formatPathUri)
					{						
						strAudioPath = itemValueDefault.split("/");
					}
					else
					{						
						strAudioPath = path.split("/");
					}
					
					String tmpPath = strAudioPath[strAudioPath.length-1];

					filePath.setText(tmpPath);
							
										
					// The previous player is released first, so this item holds at most one
					// MediaPlayer.
					if (audioPlayer != null)
					{
						audioPlayer.release();
					}
					MediaPlayer mp = new MediaPlayer();
					audioPlayer = mp;
					File file = new File(sFilePath);
			        
					try { 
						// prepare runs synchronously. If it fails, the error is printed and the
						// player is still wired to the play button.
						mp.setDataSource(file.getAbsolutePath());
			            mp.prepare(); 
			        } catch (Exception e) {
			        	e.printStackTrace();  
			        	          
			        }
					
					mp.setOnCompletionListener(new AudioCompletionListener(this));
					
					imageView.setImageResource(android.R.drawable.ic_media_play);
					imageView.setOnClickListener(new PlayPauseAudioClickListener(this, mp));
					
				}
				else if(!formatPathUri)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	            	alert.setTitle("No audio file found");
	            	alert.setMessage("Please choose an audio file");
	            	alert.setPositiveButton("Ok", new ShowFileChooserDialogListener(this));
	            	alert.show();
				}
			}
			
			
		}	
	
	}
    
    @SuppressLint("NewApi")
	private String getUriPath(Uri uriImage)
    { 

           String filePath = null;

           try{

               // Before KitKat, or for file Uris, a content Uri is resolved by reading the first
               // column of its own row and keeping the text after the last colon as an id, so
               // "image:42" gives "42". That id is then looked up in the external Files table to
               // read the DATA path.
               if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT || "file".equalsIgnoreCase(uriImage.getScheme())){

                   if ("content".equalsIgnoreCase(uriImage.getScheme())) {

                       Cursor mcursor = activity.getContentResolver().query(uriImage, null, null, null, null);
                       mcursor.moveToFirst();
                       String document_id = mcursor.getString(0);
                       document_id = document_id.substring(document_id.lastIndexOf(":")+1);                                  
                       mcursor.close();                                  
                       mcursor = activity.getContentResolver().query(
                               MediaStore.Files.getContentUri("external")
                               , null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
                       mcursor.moveToFirst();
                       String path2 = mcursor.getString(mcursor.getColumnIndex(MediaStore.Images.Media.DATA));
                       mcursor.close();

                      return path2;  
                   }
                   else if ("file".equalsIgnoreCase(uriImage.getScheme())) {
                       
                       return uriImage.getPath();
                   }


               }
               else {
                   // On newer systems the document id is split at its colon, and the second part
                   // is looked up by _ID in the external Files table.
                   String[] proj = { MediaStore.Images.Media.DATA };
                   String wholeID = DocumentsContract.getDocumentId(uriImage);
                   // Split at colon, use second item in the array
                   String id = wholeID.split(":")[1];
                   Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), proj, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
                   int columnIndex = cursor.getColumnIndex(proj[0]);
                   
                   cursor.moveToFirst();
                   String filecol = cursor.getString(columnIndex);
                   filePath = filecol.toString();

                   cursor.close();



                   }
               }

               catch(NullPointerException e)
                               {
                 e.printStackTrace();
               }
               catch (Exception e1) {e1.printStackTrace();}
         
               return filePath;

    }
	
	private long getIdFromUriPath(Uri uriPath)
	{
		Cursor cursor;
		long retId = 0;
		ContentResolver cr = activity.getContentResolver();
		String[] projection = new String[]{
		        MediaStore.Video.Media._ID
		};
		
		// Matches the video row whose DATA column equals the given path. Without a match the id
		// stays 0.
		cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + " = ? ", new String[]{uriPath.getPath()}, null);  
		if(cursor.moveToNext())
		{
			retId = cursor.getInt(0);
			cursor.close();
		}
		else
		{
			cursor.close();
		}
				
		return retId;

	}
	
	final void showFileChooser(int resultCode)
	{
		// Captured media is kept under the app folder, named by the app_folder string, on external
		// storage.
		final String mediaDirPath = Environment.getExternalStorageDirectory()+ "/" + activity.getString(R.string.app_folder) + "/";

		final List<Intent> cameraIntents = new ArrayList<Intent>();
		
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);	
        
    	if(itemType.equals("image"))
		{    	    	
	        // FILE
	        i.setType("image/*");
	     // CAMERA
	        File imageDir = new File(mediaDirPath+"images");
			if(!imageDir.exists())
			{
				imageDir.mkdirs();
			}
	        // The timestamp makes each capture a new file. mediaUri keeps its location, because
	        // the camera writes to EXTRA_OUTPUT instead of returning a content Uri.
	        final File capturedImageFile = new File(imageDir, "Captured_" + System.currentTimeMillis() + ".jpg");
	        mediaUri = Uri.fromFile(capturedImageFile);
	        
	        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
	    	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
	        cameraIntents.add(captureIntent );
	        
	        // The camera capture intent is offered next to the content picker through
	        // EXTRA_INITIAL_INTENTS.
	        startChooser(i, "Choose a file to upload", cameraIntents, resultCode);
		}
		else if(itemType.equals("video"))
		{
		  	i.setType("video/*");
        	startChooser(i, "Choose a file to upload", cameraIntents, resultCode);
		}
		else if(itemType.equals("audio"))
		{
			i.setType("audio/*");
			
			// Audio first asks whether to pick an existing file or record a new one.
			// AudioSourceDialogListener receives the prepared intent and request code.
			new AlertDialog.Builder(activity)
	           .setSingleChoiceItems (new String[ ]{"Choose an existing audio file","Record new audio file"}, -1, 
	             new AudioSourceDialogListener(this, i, resultCode)).show();
	
		}
		
	}

	public Uri getFormItemMediaUri() {
		return mediaUri;
	}


    final void startChooser(Intent intent, String title, List<Intent> cameraIntents, int resultCode)
	{
		try {
			
			
			Intent chooserIntent = Intent.createChooser(intent, title);	
			
			//Add the camera options.
			//as extra
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
						
	        // The chooser is started from the fragment set by setFragment, with resultCode used as
	        // the request code, so the result arrives in that fragment's onActivityResult.
	        fragment.startActivityForResult(chooserIntent, resultCode);
	    

		} catch (ActivityNotFoundException ex) {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	        String message = "File manager not found. Please Install a file manager and try again";
	        String caption = "OK";
	        com.fenrivio.Other.MessageBar.OnMessageClickListener tagString = null;
			
			app.getAbMessageBar(activity,true).show(message, caption, -1, tagString);
			
		}
	}
    
    final void deleteMedia()
	{
    	// Only asks for confirmation. ClearMediaDialogListener does the removal when the user taps
    	// Ok.
    	AlertDialog.Builder alert =  new AlertDialog.Builder(this.getContext());
    	
    	alert.setTitle("Do you want remove the file?");
    	alert.setPositiveButton("Ok", new ClearMediaDialogListener(this));
    	alert.setNegativeButton("Cancel", null);
		alert.show();
    	
	}
	
	@SuppressLint("NewApi")
	public String getFormItemFilePath()
    {
    	return sFilePath;    	
    }
	
	public String getFormItemName()
	{
		return itemName;		
	}
	
	public String getFormItemMultimediaName()
	{
		// Returns the last segment of sFilePath, or "" when no file has been accepted.
		String strFinalName = "";
		if(sFilePath != null)
		{    	  
			String[] strImagePath = sFilePath.split("/");
			strFinalName = strImagePath[strImagePath.length-1];   	
		}
    
		return strFinalName;
	}
	
	public String getFormItemTitle()
    {
    	return itemTitle;    	
    }
	
	public String getFormItemType()
    {
    	return itemType;    	
    }
	
	public void setFragment(Fragment f)
	{
		fragment = f;
	}
	
	public JSONObject getFormItemJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			// Each type adds one entry under itemName. The types compared here are lowercase,
			// which matches the lowercased itemType.
			if(itemType.equals("text") || itemType.equals("url") || itemType.equals("number") || itemType.equals("textarea") || itemType.equals("hidden"))
			{
				json.put(itemName, editText.getText());
			}
			if(itemType.equals("image") || itemType.equals("video") || itemType.equals("audio"))
			{
				json.put(itemName, sFilePath);
			}
			if(itemType.equals("date") || itemType.equals("datetime") || itemType.equals("time"))
			{
				json.put(itemName, date.getText());
			}
			if(itemType.equals("checkbox"))
			{
				JSONArray jsonArray = new JSONArray();
						
				for(int i=0; i< checkBoxes.length; i++)
				{
					if(checkBoxes[i].isChecked())
					{
						jsonArray.put(checkBoxes[i].getValue());
					}
				}
				json.put(itemName, jsonArray);
			}
			if(itemType.equals("radio"))
			{
				
				// The empty string stays when no radio button is checked. Otherwise the checked
				// button's value replaces it.
				json.put(itemName, "");
				for(int i=0; i< radioButtons.length; i++)
				{
					if(radioButtons[i].isChecked())
					{
						json.put(itemName, radioButtons[i].value);
					}
				}
				
				
			}
			if(itemType.equals("select"))
			{
				json.put(itemName, itemSelectValue);
			}
		}
		catch(Exception ex)
		{
			json = null;
		
		}	
		
				
		return json;
	}

	public boolean formItemValidate()
	{
		// Items that are not required always pass. Hidden items are never checked, even when
		// required.
		boolean tmpFillItem = true;
		
		if(itemRequired)
		{
			if(itemType.equals("text") || itemType.equals("url") || itemType.equals("number") || itemType.equals("textarea"))
			{
				if(editText.getText()== null || editText.getText().length()<=0)
				{
					tmpFillItem = false;
				}
				
			}
			else if(itemType.equals("image") || itemType.equals("video") || itemType.equals("audio"))
			{
				if(sFilePath == null || sFilePath.length() <= 0)
				{
					tmpFillItem = false;
				}
			}
			else if(itemType.equals("date") || itemType.equals("datetime") || itemType.equals("time"))
			{
				if(date.getText()== null || date.getText().length()<=0)
				{
					tmpFillItem = false;
				}
			}
			else if(itemType.equals("checkbox"))
			{
				int i=0;
				// The loop stops at the first checked box. Reaching the end of the array means
				// none is checked.
				for(i=0; i<checkBoxes.length; i++)
				{
					if(checkBoxes[i].isChecked())
					{
						break;
					}					
				}
				if (i >= checkBoxes.length)
				    tmpFillItem = false;
				
			}
			else if(itemType.equals("radio"))
			{
				
				int i=0;
				for(i=0; i<radioButtons.length; i++)
				{
					if(radioButtons[i].isChecked())
					{
						break;
					}					
				}
				if (i >= radioButtons.length)
				    tmpFillItem = false;
			}
			else if(itemType.equals("select"))
			{
				// A blank or null selection fails, which includes the blank entry added for a
				// select with no options.
				if(itemSelectValue == null || itemSelectValue.length() <=0)
				{
					tmpFillItem = false;
				}
			}
		}
		
		return tmpFillItem;
		
	}
	
	public String writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(); 
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);    
		// insertImage stores the bitmap in the media store and returns its content Uri as a
		// string. The two queries below repeat getUriPath's lookup (id after the last colon, then
		// the DATA column) to turn that Uri into a file path.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		  
		Cursor cursor = activity.getContentResolver().query(Uri.parse(path), null, null, null, null);
		cursor.moveToFirst();
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":")+1);
		cursor.close();

		cursor = activity.getContentResolver().query( 
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
		cursor.moveToFirst();
		String path2 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		
		return path2;    
	}

}
