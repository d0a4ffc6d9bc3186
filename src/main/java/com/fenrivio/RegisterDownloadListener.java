/*
 * Turns a finished async download into a boolean success callback: true only when the downloaded
 * result is the string "1", compared ignoring case.
 */
package com.fenrivio;

final class RegisterDownloadListener implements AppsBuilderApplication.OnAsyncDownloadCompleteListener {
   final AppsBuilderApplication.OnSuccessListener onSuccessListener;

   RegisterDownloadListener(AppsBuilderApplication.OnSuccessListener listener) {
      this.onSuccessListener = listener;
   }

   public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
      String str = data._result;
      // A null result goes to the false branch; with no listener, neither outcome is reported.
      if (str != null && str.equalsIgnoreCase("1")) {
         if (this.onSuccessListener != null) {
            this.onSuccessListener.callback(true);
         }
      } else if (this.onSuccessListener != null) {
         this.onSuccessListener.callback(false);
      }
   }
}
