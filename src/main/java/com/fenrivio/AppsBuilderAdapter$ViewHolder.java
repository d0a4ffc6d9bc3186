package com.fenrivio;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class AppsBuilderAdapter$ViewHolder {
	NetworkImageView image;
	TextView title;
	TextView description;
	TextView distance;
	LinearLayout layoutDistance;
	ImageView imageDistance;
}
