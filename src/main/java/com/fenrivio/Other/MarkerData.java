/*
 * Holds one map marker: its name, description, position and an icon that is fetched
 * asynchronously. Setting an icon URL, or using the full constructor, queues a Volley ImageRequest
 * through AppsBuilderApplication. The response listener later stores the decoded bitmap, so
 * getIcon returns null until that request succeeds.
 */
package com.fenrivio.Other;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.fenrivio.AppsBuilderApplication;

public class MarkerData {
	private Activity activity;
	private String descrizione, nome, iconUrl;
	private Bitmap icon;
	private double lat, lng;
	private AppsBuilderApplication app;

	public MarkerData(Activity activity) {
		this.activity = activity;
		lat = 0;
		lng = 0;
		nome = null;
		descrizione = null;
		iconUrl = null;
		icon = null;
		// The application context must be an AppsBuilderApplication, or this cast throws
		// ClassCastException; this constructor starts no icon download.
		app = (AppsBuilderApplication) activity.getApplicationContext();
	}

	public MarkerData(Activity activity, float lat, float lng, String nome, String descrizione, String iconUrl) {
		super();
		this.lat = lat;
		this.lng = lng;
		this.nome = nome;
		this.descrizione = descrizione;
		this.iconUrl = iconUrl;
		this.activity = activity;
		app = (AppsBuilderApplication) activity.getApplicationContext();
		setIcon();
	}

	private void setIcon() {
		Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				setIcon(response);
			}
		};
		// Width and height of 0 ask Volley to decode the image at full size; no error listener is
		// given, so a failed download leaves icon null.
		ImageRequest myReq = new ImageRequest(iconUrl, listener, 0, 0, null, null);
		AppsBuilderApplication.addImageRequest(activity, myReq);
	}

	public String getDescrizione() {
		return descrizione;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getNome() {
		return nome;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setIconFromUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		setIcon();
	}

	public void setLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	@Override
	public String toString() {
		return "MarkerData: lat: " + lat + " lng: " + lng + " nome: " + nome + "\n" + "descrizione: " + descrizione + " iconUrl: " + iconUrl;
	}
}
