package com.fenrivio;

import android.os.Bundle;

final class AppsBuilderApplication$DownloadData {
	public String _result;
	public Bundle _args;
}
