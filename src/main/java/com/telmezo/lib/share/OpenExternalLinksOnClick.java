/*
 * Builds click listeners that start an Android activity viewing a URI: a mail address, web page,
 * Twitter profile, Skype call, phone call or SMS. Each static factory formats its input into a URI
 * string and hands it to the private constructor, which stores the action, string and context.
 * onClick then parses the string, starts the activity and logs a warning when no installed
 * activity can handle it.
 */
package com.telmezo.lib.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.slf4j.LoggerFactory;

public class OpenExternalLinksOnClick implements View.OnClickListener {

	public static OpenExternalLinksOnClick openMail (String email, Context context) {
		if (email != null)
			return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, String.format("mailto:%s", email), context);
		else
			return null;
	}
	
	/**
	 * The url is used unchanged, so it must already carry its own scheme for Uri.parse to give a
	 * usable target.
	 */
	public static OpenExternalLinksOnClick openUrl (String url, Context context) {
		if (url != null)
			return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, url, context);
		else
			return null;
	}

	public static OpenExternalLinksOnClick openTwitterUserPage (String username, Context context) {
		if (username != null)
			return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, String.format("http://www.twitter.com/%s", username), context);
		else
			return null;
	}

	public static OpenExternalLinksOnClick openSkypeCall (String username, Context context) {
		if (username != null)
			return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, String.format("skype:%s", username), context);
		else
			return null;
	}
	
	public static OpenExternalLinksOnClick openTelephoneCall (String number, Context context) {
		if (number != null)
			return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, String.format("tel:%s", number), context);
		else
			return null;
	}
	
    public static OpenExternalLinksOnClick openTelephoneSms (String number, Context context) {
        if (number != null)
            return new OpenExternalLinksOnClick(Intent.ACTION_VIEW, String.format("sms:%s", number), context);
        else
            return null;
    }

	private String _action;
	private String _url;
	private Context _context;
	
	private OpenExternalLinksOnClick (String action, String url, Context context) {
		_action = action;
		_url = url;
		_context = context;
	}
	
	@Override
	public void onClick (View view) {
		try {
			Intent intent = new Intent(_action, Uri.parse(_url));
			// With this flag, a reset of the task clears the launched activity and any activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			_context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// Passing the exception after the placeholder argument makes SLF4J log its stack trace
			// along with the url.
			LoggerFactory.getLogger(OpenExternalLinksOnClick.class).warn("Unable to launch intent for {}", _url, e);
		}
	}
}
