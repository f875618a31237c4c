/*
 * Dialog with its own style and layout that does not close on outside touches and shows one line
 * of tip text.
 */
package com.melvolio.launcher.wallpaperstore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.melvolio.launcher.wallpaperstore.R;

public class LoadingDialog extends Dialog {

        TextView tipView;

        public LoadingDialog(Context context) {
            super(context, R.style.loading_dialog);
        }

        /**
         * tipView is only looked up in onCreate, so setTip works only after the dialog has been
         * created, as by show.
         */
        public void setTip(String tip){
            tipView.setText(tip);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loading_dialog);
            setCanceledOnTouchOutside(false);
            tipView = findViewById(R.id.tipTextView);
        }

    }
