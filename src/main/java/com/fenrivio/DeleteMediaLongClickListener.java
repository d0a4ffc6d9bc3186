/*
 * A long press deletes the form item's media and returns true, so the press is consumed and no
 * click follows.
 */
package com.fenrivio;

import android.view.View;

class DeleteMediaLongClickListener implements View.OnLongClickListener {
    final FormItem formItem;

    DeleteMediaLongClickListener(FormItem formItem) {
        this.formItem = formItem;
    }

    public boolean onLongClick(View view) {
        this.formItem.deleteMedia();
        return true;
    }

}//class
