/*
 * Maps an HTTP-style status code and a response body to an AlertDialog, with a title and message
 * from string resources or from the body. The dialog is created here but not shown, so the caller
 * has to show it.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.pelnonix.android.ypmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorDialogs {
    
    public static AlertDialog createDialog(Context context, int statusCode, String responseText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();

        switch (statusCode) {
            case 400: // bad request
                dialog.setTitle(R.string.status_400_title);
                dialog.setMessage(responseText);
                break;
            case 401: // unauthorized
                dialog.setTitle(R.string.status_401_title);
                dialog.setMessage(responseText);
                break;
            case 404: // not found
                // Matched without regard to case; this replaces the body with the no-internet
                // message.
                if (responseText != null && responseText.equalsIgnoreCase("no internet connection")) {
                    dialog.setMessage(context.getResources().getString(R.string.status_404_body_nointernet));
                }
                else {
                    // Only a body that starts with "{" is parsed as JSON; its "message" value is
                    // shown, or "" when that key is missing.
                    if (responseText != null && responseText.indexOf("{") == 0) {
                        // try to extract the message
                        try {
                            JSONObject jsonObj = new JSONObject(responseText);
                            dialog.setMessage(jsonObj.optString("message"));
                        }
                        catch (JSONException e) {
                            dialog.setMessage(responseText);
                        }
                    }
                    else {
                        dialog.setMessage(responseText);
                    }
                }
                break;
            case 418: // no options
                dialog.setTitle(R.string.status_418_title_no_options);
                dialog.setMessage(context.getResources().getString(R.string.status_418_body_no_options));
                break;
            case 419:
                dialog.setTitle(R.string.status_419_title);
                dialog.setMessage(context.getResources().getString(R.string.status_419_body));
                break;
            case 500: // server error
                dialog.setTitle(R.string.status_500_title);
                dialog.setMessage(context.getResources().getString(R.string.status_500_body));
                break;
            // Any code not listed above, including 403 or 503, gets the generic title and body.
            default: // other
                dialog.setTitle(R.string.status_default_title);
                dialog.setMessage(context.getResources().getString(R.string.status_default_body));
                break;
        }

        return dialog;
    }
}
